package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import org.apache.http.ParseException;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Key;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.CSRFProtectionProtocolHandler;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.DataEntryConverter;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.ODataEntryConverter;
import com.sap.mobile.healthcare.foundation.requests.ReadEntryRequest;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.utils.ODataTypeParser;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Implementation class for ReadEntryRequest. Represents a request that reads
 * an OData entry from a collection.
 */

public class ReadEntryRequestImpl extends ODataRequest<DataEntry> implements ReadEntryRequest {

	private static final long serialVersionUID = 7921706036188624372L;
	
	/**
	 * Logger for the class.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ReadEntryRequestImpl.class);
	
	/**
	 * Set once by whichever constructor runs and never reassigned; handleReadResponse and
	 * cacheResponse dereference it, so both constructors must assign it before returning.
	 */
	private EntityType targetEntityType = null;

	/**
	 * Creates a ReadEntryRequest which reads a singular entry from a backend service.
	 * 
	 * @param schema the metadata Schema of the service
	 * @param serviceDocument the metadata Service Document of the service
	 * @param backendUri the base URI of the service
	 * @param clientId the identifier of the client
	 * @param collection the collection from which to read the entry
	 * @param key the key of the entry
	 */
	public ReadEntryRequestImpl(final Schema schema,
			final ServiceDocument serviceDocument, final String backendUri,
			final String clientId, final String collection, final Key key) {
		
		super(schema, serviceDocument, backendUri, clientId);
		
		// check parameters
		if (collection == null) {
			throw new IllegalArgumentException("Collection name must not be null.");
		}
		if (key == null) {
			throw new IllegalArgumentException("Entry key must not be null.");
		}
		
		/*
		 *  Get EntityType (metadata) of results of the collection to be used
		 *  for building the key predicate.
		 */
		
		// get entity type for collection;  may be null
		EntityType collectionEntriesType = schema.getEntitySetEntriesType(collection);
		// Reject an unknown collection here rather than at execute time, because the key predicate
		// and later parsing both need this entity type.
		if (collectionEntriesType == null) {
			throw new IllegalArgumentException("No entity type (metadata) found " +
					"for collection. Possibly the collection is incorrect.");
		}
		
		// remember target entity type for later
		this.targetEntityType = collectionEntriesType;
		
		/*
		 *  Append entry address.
		 */
		
		// get key predicate
		String keyPredicate = ODataEntryConverter.getKeyPredicate(
				key, collectionEntriesType, schema, serviceDocument);
						
		// The key predicate carries its own brackets, so nothing is put between the collection
		// name and the predicate.
		this.resourceUri
			.append("/")
			.append(collection)
			.append(keyPredicate);
		
	}

	/**
	 * Creates a ReadEntryRequest which reads a singular entry from a backend service.
	 * 
	 * @param schema the metadata Schema of the service
	 * @param serviceDocument the metadata Service Document of the service
	 * @param backendUri the base URI of the service
	 * @param clientId the identifier of the client
	 * @param collection the collection from which to read the entry
	 * @param key the key of the entry
	 */
	public ReadEntryRequestImpl(final Schema schema,
			final ServiceDocument serviceDocument, final String backendUri,
			final String clientId, final String collection, final String key) {
		
		super(schema, serviceDocument, backendUri, clientId);
		
		// check parameters
		if (collection == null) {
			throw new IllegalArgumentException("Collection name must not be null.");
		}
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}
		
		/*
		 * Get EntityType (metadata) of results of the collection.
		 */
		// get entity type for collection;  may be null
		EntityType collectionEntriesType = schema.getEntitySetEntriesType(collection);
		if (collectionEntriesType == null) {
			throw new IllegalArgumentException("No entity type (metadata) found " +
					"for collection. Possibly the collection is incorrect.");
		}
		
		// remember target entity type for later
		this.targetEntityType = collectionEntriesType;
		
		/*
		 * Append entry address.
		 */
		// properly escape string
		String escapedKey = ODataTypeParser.escapeString(key);
								
		// A string key is escaped but not checked against the entity type's key properties, so a
		// wrong key only fails at the backend.
		this.resourceUri
			.append("/")
			.append(collection)
			.append("(")
			.append(escapedKey)
			.append(")");
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.requests.ReadRequest#expand(java.lang.String)
	 */
	@Override
	public ReadEntryRequest expand(final String expandExpression) {
		// A second call replaces the earlier $expand value rather than adding to it.
		this.queryOptions.put("$expand", expandExpression);
		return this;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.requests.ReadRequest#select(java.lang.String)
	 */
	@Override
	public ReadEntryRequest select(final String selectExpression) {
		this.queryOptions.put("$select", selectExpression);
		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.requests.Request#execute(com.sap.mobile.healthcare.foundation.impl.RequestContext)
	 */
	@Override
	public Response<DataEntry> execute(
			final RequestContext context) throws DataFormatException,
			BackendConnectionException, AuthenticationException {

		try {
			
			// get caching information from context
			Cache cache = context.getCache();

			/*
			 * Check if response is in cache and return it.
			 */
			Response<DataEntry> responseData = this.cacheLookup(cache);
			
			// A cached response skips the network entirely, including the CSRF handling below;
			// null means a miss or no cache.
			if (responseData == null) {
				CSRFProtectionProtocolHandler csrfProtocolHandler = context.getCsrfProtocolHandler();
				
				// get CSRF token for request; can be null
				Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
				
				/*
				 * Handle the read request and its response.
				 */
				HttpResponse response = this.handleReadRequest(context, csrfTokenHeader);
				
				/*
				 * Check for a required CSRF handshake by inspecting the response. If the CSRF
				 * handshake is required, trigger it, get the CSRF token and issue another
				 * read request with that token.
				 */
				boolean csrfProtectionInitiated = csrfProtocolHandler.isCSRFInitiation(response);
				// The retry happens at most once; if the second response again asks for CSRF, it
				// falls through to checkHttpResponseCode.
				if (csrfProtectionInitiated) {
					CSRFProtectionProtocolHandler.consumeBody(response);
					// trigger CSRF handshake
					try {
						// trigger handshake and get token from context
						csrfProtocolHandler.handleCSRFProtectionHandshake();
						
						// re-get token
						csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
					} catch (CSRFProtectionException e) {
						// A handshake failure is reported as a connection error so callers see
						// only the declared exception types.
						logger.error("Error! The CSRF handshake failed. See exception stack trace.", e);
						throw new BackendConnectionException(e);
					}
					
					// handle (re-)request (and response) with CSRF token
					response = this.handleReadRequest(context, csrfTokenHeader);
				}
				
				// check if the response code is correct
				this.checkHttpResponseCode(response);
										
				/*
				 * Handle response of the read request.
				 */
				// hold on to response returned from this call
				responseData = this.handleReadResponse(response);
				
				/*
				 * insert response in cache
				 */
				Header cacheControlHeader =
					response.getFirstHeader("x-sap-memr-cache-control");
				
				// The value comes from the x-sap-memr-cache-control header and may be absent, in
				// which case getMaxAgeFromHeader decides the fallback.
				long maxAge = this.getMaxAgeFromHeader(cacheControlHeader);
				
				logger.info("Response: Cache Control Max Age: " + (maxAge));
				
				// cache response
				this.cacheResponse(cache, responseData, maxAge);				
			}
						
			// This is either the cached object or the freshly built one; a fresh one has already
			// been stored in the cache, so both paths return a shared instance.
			return responseData;
		} catch (ClientProtocolException e) {
			throw new BackendConnectionException("Error! Client Protocol Exception received " +
					"from HTTP client. See enclosed exception.", e);
		} catch (IOException e) {
			throw new BackendConnectionException("Error! IOException received " +
					"from HTTP client. See enclosed exception.", e);
		} catch (URISyntaxException e) {
			throw new BackendConnectionException("Error! URI Syntax exception received. " +
					"Check your request URIs. See enclosed exception", e);
		} catch (ParseException e) {
			throw new DataFormatException("Error! Received ParseException while trying to " +
					"parse OData. See enclosed exception.", e);
		}
	}
	
	/**
	 * Handles the actual retrieval of an entry via HTTP GET.
	 * 
	 * @param context the context that contains all information to handle the HTTP request
	 * @param csrfTokenHeader the CSRF header for the request; set to null if no token is available
	 * @return the HTTP response returned for this request
	 * @throws ClientProtocolException HTTP exception from the client
	 * @throws IOException IO error from the HTTP client
	 * @throws URISyntaxException the URI of this request is malformed
	 */
	private HttpResponse handleReadRequest(final RequestContext context,
			final Header csrfTokenHeader) throws ClientProtocolException, IOException,
					URISyntaxException {
		// get HTTP client from context
		HttpClient httpClient = context.getHttpClient();
		// get HTTP context from context
		HttpContext httpContext = context.getHttpContext();
		
		// create GET request in context of the client
		URI requestUri = this.getRequestUri();
		HttpGet httpGet = new HttpGet(requestUri);
		
		// add various headers for request
		// HTTP header for X-Requested-With
		Header xRequestedHeader = new BasicHeader("X-Requested-With", "XMLHttpRequest");
		httpGet.setHeader(xRequestedHeader);
		
		// Only XML content types are requested, which matches the XML-only check in
		// handleReadResponse.
		Header acceptHeader = new BasicHeader("accept", "application/atom+xml, application/atomsvc+xml, application/xml");
		httpGet.setHeader(acceptHeader);
		
		// set CSRF HTTP header; is null, if no token is available
		if (csrfTokenHeader != null) {
			// setHeader replaces any header of the same name, so a retried request carries only
			// the new token.
			httpGet.setHeader(csrfTokenHeader);
		}			

		logger.info("Sending HTTP GET request: " + httpGet.getRequestLine());
		
		// send request through client
		HttpResponse response = httpClient.execute(httpGet, httpContext);
		return response;
	}
	
	/**
	 * Handles the actual response of the client repository to a GET request.
	 * @param response the HTTP response returned from the backend
	 * @return the data entry returned from the backend
	 * @throws ClientProtocolException HTTP problem on client side
	 * @throws IOException IO problem during communication
	 * @throws DataFormatException the data passed back from the data cannot be parsed to XML
	 * @throws AuthenticationException problem because of authentication
	 * @throws BackendConnectionException problem with handling the connection
	 */
	private Response<DataEntry> handleReadResponse(HttpResponse response) throws ClientProtocolException, IOException,
				DataFormatException, AuthenticationException, BackendConnectionException, ParseException {
		HttpEntity responseContents = response.getEntity();
		ResponseImpl<DataEntry> returnedResponse;

		// get mime type
		Header mimeTypeHeader = response.getFirstHeader("Content-Type");
		String mimeType;
		if (mimeTypeHeader != null) {
			mimeType = mimeTypeHeader.getValue();
		} else {
			mimeType = "unknown";
		}
		
		// get content length
		long contentLength;
		if (responseContents != null) {
			// This may be -1 when the length is unknown, for example with chunked transfer; that
			// value is logged and stored as is.
			contentLength = responseContents.getContentLength();
		} else {
			contentLength = 0;
		}
		
		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:    " + response.getStatusLine().toString());
		logger.info("Response Mime Type:      " + mimeType);
		logger.info("Response Content Length: " + contentLength);
		// This logs the entity object's toString, not the body, so the stream is not consumed
		// before parsing.
		logger.info("Response Content:        " + responseContents);
		logger.info("------------------------------------------------------------");
		
		// does the response contain data?
		if (responseContents == null || responseContents.getContentLength() == 0) {
			logger.warn("There is NO content in the response!");
			
			// in case of no contents, just return response with no data
			ResponseImpl<DataEntry> r = new ResponseImpl<DataEntry>();
			r.setData(null);
			r.setContentLength(contentLength);
			returnedResponse = r;
		} else {
			logger.info("There is content in the response.");
			logger.info("Response content length: "
					+ responseContents.getContentLength());
			// if the response is chunked, give warning and hope for the best
			if (responseContents.getContentLength() < 0) {
				logger.warn("Warning! Response content length is unknown! Response might be chunked.");
			}
			
			// Check if response type is indeed XML since we only consume XML.
			if (mimeTypeHeader == null) {
				// When there is a body but no Content-Type, the request fails, because the XML
				// check below cannot be made.
				throw new ClientProtocolException("Error! Server returned response without content-type " + 
								"header. Cannot verify content type.");
			}
			
			// get value of content type header
			String mimeTypeHeaderValue = mimeTypeHeader.getValue();
			
			// consider this upper case / lower case problems via contains contained text
			boolean isXml;
			// A substring match, so for example "application/atom+xml; charset=utf-8" passes;
			// mixed case such as "Xml" does not.
			if (mimeTypeHeaderValue.contains("xml") || mimeTypeHeaderValue.contains("XML")) {
				isXml = true;
			} else {
				isXml = false;
			}

			if (isXml) {
				// The body is parsed against the collection's entity type that the constructor
				// stored.
				DataEntry returnedEntry =
					DataEntryConverter.getDataEntry(this.schema,
							this.serviceDocument,
							responseContents.getContent(),
							this.targetEntityType.getFullyQualifiedName());
				
				ResponseImpl<DataEntry> r = new ResponseImpl<DataEntry>();
				r.setData(returnedEntry);
				r.setContentLength(contentLength);
				returnedResponse = r;
			} else {
				throw new DataFormatException("Error! The server returned a response to a request " +
						"which expected OData / XML as response but response did not contain XML " +
						"as content type.");
			}
		}
		
		return returnedResponse;
	}
	
	/**
	 * Checks the cache for an entry with the same request URI. The actual data response
	 * is returned and null if none could be retrieved.
	 * 
	 * @param cache the cache from the request context
	 * @return the data response from the cache or null if there is none
	 * @throws URISyntaxException in case getting request URI yields a URI syntax exception
	 * @throws MalformedURLException in case getting request URI yields a malformed URL
	 */
	@SuppressWarnings("unchecked")
	private Response<DataEntry> cacheLookup(final Cache cache) throws URISyntaxException, MalformedURLException {
		// A null cache disables caching; cacheResponse makes the same check, so the request works
		// without one.
		if (cache == null) {
			return null;
		} else {
			// check cache
			CacheEntry cacheEntry =
				cache.getEntry(this.getRequestUri().toString());
			
			if (cacheEntry == null) {
				return null;
			} else {
				// get response from cache
				Response<DataEntry> cacheEntryContent = (Response<DataEntry>) cacheEntry.getContent();
				if (cacheEntryContent == null) {
					return null;
				} else {
					if (logger.isLoggable(Level.FINE)) {
						logger.debug("Found request in cache for URI: " + this.getRequestUri().toString());
					}
					return cacheEntryContent;
				}
			}
		}
	}
	
	/**
	 * Caches a response in the cache of the current request context.
	 * @param cache the cache
	 * @param response the response to cache
	 * @param maxAge the maximum age of a cached response 
	 * @throws URISyntaxException in case getting request URI yields a URI syntax exception
	 * @throws MalformedURLException in case getting request URI yields a malformed URL
	 */
	private void cacheResponse(final Cache cache, final Response<DataEntry> response,
			final long maxAge) throws URISyntaxException, MalformedURLException {
		if (cache != null) {
			// create new cache entry
			CacheEntry cacheEntry = cache.createEntry();
					
			// set content of cache entry
			cacheEntry.setContent(response);
					
			// set expiration time of cached entry
			cacheEntry.setExpTime(maxAge);
					
			// set type of cache entry
			String dataType = this.targetEntityType.getFullyQualifiedName();
			// The type is the entity type's fully qualified name, which lets cache users group
			// entries by entity type.
			cacheEntry.setType(dataType);
					
			// add to cache with key of request URI
			cache.addEntry(this.getRequestUri().toString(), cacheEntry);
		}	
	}

}
