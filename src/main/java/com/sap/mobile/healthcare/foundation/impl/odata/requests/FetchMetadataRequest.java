package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import org.apache.http.ParseException;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Implements the concrete <code>FetchMetadataRequest</code>, which retrieves the OData Metadata schema from the Backend
 * and the parses it.
 *
 */
public class FetchMetadataRequest extends BaseRequest<Schema> {

	private static final long serialVersionUID = 2432453038062371349L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(FetchMetadataRequest.class);
	
	/**
	 * The spnego parameter is sent as a query option on the metadata request, with "disabled" as
	 * its value.
	 */
	private final String SPNEGO_URI_PARAM = "spnego"; //the SPNEGO parameter to add
	private final String DISABLED = "disabled"; //the value to set for SPNEGO (disables it)
 
	/**
	 * Constructs a new instance of this request for the metadata document of the given service.
	 * @param backendUri root URI of the OData service
	 * @param clientId the client ID for the client on the Backend.
	 */
	public	FetchMetadataRequest(String backendUri, String clientId) {	
		super(backendUri, clientId);

		resourceUri.append("/").append("$metadata");
		// The query option is set once here, so every metadata request from this instance carries
		// spnego=disabled.
		queryOptions.put(SPNEGO_URI_PARAM, DISABLED);
	}
	
	
	/**
	 * Executes the request to the OData Backend.
	 * Will check whether the Metadata Schema is cached locally and use the cached alternative if it is.
	 * In case it is not cached, the Backend is queried, parsed and the schema is added to the local cache afterwards so that subsequent calls
	 * will be able to use the result from the cache.
	 * @param context the Request Context containing required data for executing the request (for instance HTTP client, authentication info., cache, etc.).
	 * @return the fetched and parsed Metadata Schema in a {@link Response} object.  
	 * @throws BackendConnectionException in case there is a connection problem or the executed HTTP request returned a bad response code (400+)
	 * @throws DataFormatException in case there was a problem parsing the response. 
	 */
	@Override
	public Response<Schema> execute(RequestContext context) throws DataFormatException, AuthenticationException,
			BackendConnectionException {
		
			try {
				Cache cache = context.getCache();
				HttpClient httpClient = context.getHttpClient();
				HttpContext httpContext = context.getHttpContext();
				
				String metadataDocumentString;
				ResponseImpl<Schema> impl;

				// The cache holds the raw XML, not the parsed Schema, so a cache hit still parses
				// the document again.
				Response<String> cachedResponse = cacheLookup(cache);
				if(cachedResponse == null) {
					//not in cache -> retrieve
					URI requestUri = getRequestUri();
					HttpGet httpget = new HttpGet(requestUri);	
					logger.info("Fetching Metadata Document: " + httpget.getRequestLine());
					HttpResponse httpResponse = httpClient.execute(httpget, httpContext); //pull the Document
					HttpEntity entity = httpResponse.getEntity();

					logger.info("------------------------------------------------------------");
					logger.info("Response status line: " + httpResponse.getStatusLine().toString());		
					logger.info("------------------------------------------------------------");
					
					// The status is checked before the body is read, so an error response is never
					// cached or parsed.
					checkHttpResponseCode(httpResponse);
					
					if (entity == null) {
						//there was no content in the response, thus nothing to further process
						logger.error("There is NO content in the response!");
						throw new BackendConnectionException("Error! Metadata Document (Entity) from Server is null.");
					}
					else {
						logger.info("There is content in the response.");
						logger.info("Response content length: " + entity.getContentLength());
						// EntityUtils.toString reads the whole body and consumes the entity, so it
						// cannot be read a second time.
						metadataDocumentString = EntityUtils.toString(entity); //read in as string
						logger.info("Response Contents: " + metadataDocumentString);
						if (metadataDocumentString == null) {
							throw new BackendConnectionException("Error! Metadata Document from Server is null.");
						}
						else {
							//add response to cache
							ResponseImpl<String> stringResponse = new ResponseImpl<String>();
							stringResponse.setData(metadataDocumentString);
							// The XML is cached before parsing, so a document that fails to parse
							// stays in the cache and fails again on later calls.
							cacheResponse(cache, stringResponse); //response of request, just before parsing
							
							ResponseImpl<Schema> response = parseMetadataDocument(metadataDocumentString);
							impl = response;
						}
					}
				}
				else {
					metadataDocumentString = cachedResponse.getData();
					ResponseImpl<Schema> metadataResponse = parseMetadataDocument(metadataDocumentString);
					impl = metadataResponse;
				}
				return impl;
			}
			catch (ClientProtocolException e) {
				throw new BackendConnectionException("Error! Client Protocol Exception received from HTTP client. See enclosed exception.", e);
			}
			catch (IOException e) {
				throw new BackendConnectionException("Error! IOException received from HTTP client. See enclosed exception.", e);
			}
			catch (URISyntaxException e) {
				throw new BackendConnectionException("Error! URI Syntax exception received. Check your request URIs. See enclosed exception", e);
			}
			catch (ParseException e) {
				throw new DataFormatException("Error! Received ParseException while trying to parse OData. See enclosed exception.", e);
			}
	}
	
	
	/**
	 * Parses the Metadata OData document from the given String argument for this object.
	 * 
	 * @param metadataDocumentStr The Metadata document as string.
	 * @return the parsed Document in form of a {@link Schema} instance wrapped in a {@link Response} object.
	 */
	private ResponseImpl<Schema> parseMetadataDocument(String metadataDocumentStr) {
		ResponseImpl<Schema> response = new ResponseImpl<>();
		
		ODataParser parser = new ODataParser();
		StringReader metadataReader = new StringReader(metadataDocumentStr);
		Schema schema = parser.parseSchema(metadataReader);
		response.setData(schema);
		
		return response;
	}


	/**
	 * The identifier / key for entries in the cache, which holds Metadata XML Documents.
	 */
	private static final String CACHE_ENTRY_METADATA_ID = "metadataDocument";
	
	/**
	 * Checks whether the Metadata Document is available from the given cache and returns it, if one was found in the cache.
	 * @param cache the cache to look in, may be null.
	 * @return a Metadata Document {@link String} wrapped in a Response object if one was found, or <code>null</code> if nothing was in the cache.
	 * @throws URISyntaxException declared for the cache lookup
	 */
	@SuppressWarnings("unchecked")
	private Response<String> cacheLookup(Cache cache) throws URISyntaxException {
		Response<String> result;
		
		if(cache == null)
			result = null; //cannot lookup anything if no cache was supplied
		else {
			// All metadata documents share one fixed cache key, so one cache can hold only a
			// single service's metadata.
			CacheEntry entry = cache.getEntry(CACHE_ENTRY_METADATA_ID);
			if(entry == null) {
				//there is no such response cached
				result = null;
			}
			else {
				//found entry in cache, thus try to cast it and return
				Response<String> possibleResponse = (Response<String>) entry.getContent();
				if(possibleResponse == null) {
					result = null;
				}
				else {
					result = possibleResponse;
					
					if(logger.isLoggable(Level.FINE))
						logger.debug("Found request in cache for Metadata Document.");
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds the {@link Response} from the Metadata Document retrieval to the given {@link Cache}.
	 * @param cache Cache to add the Document to
	 * @param response {@link Response} obtained from Metadata document retrieval.
	 */
	private void cacheResponse(Cache cache, Response<String> response) {
		if(cache != null) {
			CacheEntry cacheEntry = cache.createEntry();
			cacheEntry.setContent(response);
			// An expiration time of -1 is passed unchanged; what it means is decided by the cache.
			cacheEntry.setExpTime(-1);
			cacheEntry.setType(CACHE_ENTRY_METADATA_ID);
			// addEntry uses the same fixed key as the lookup, so a later fetch stores its document
			// under the key read back by cacheLookup.
			cache.addEntry(CACHE_ENTRY_METADATA_ID, cacheEntry);
		}
	}
}
