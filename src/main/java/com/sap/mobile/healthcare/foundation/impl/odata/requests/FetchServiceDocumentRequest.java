/*
 * Fetches an OData service document and returns it parsed, trying the context's cache first under
 * a fixed key. On a cache miss it sends an HTTP GET to the request URI and checks the status. It
 * then stores the raw text in the cache with no expiry and parses it. Both paths parse from the
 * raw string, so a cache hit still re-parses the document on every call. The constructor appends a
 * slash to resourceUri and adds a query option turning SPNEGO off. Transport and URI failures
 * become BackendConnectionException, and HttpCore parse failures become DataFormatException.
 */
package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Request for fetching the service document from an OData service. 
 */
public class FetchServiceDocumentRequest extends BaseRequest<ServiceDocument>
{
    private static final long serialVersionUID    = -5531783929514663180L;
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(FetchServiceDocumentRequest.class);
    
    /**
     * Used as the lookup key, the store key and the entry type, so cacheLookup only finds what
     * cacheResponse wrote if all three stay the same string.
     */
    private static final String CACHE_ENTRY_SERVICE_DOCUMENT_ID	= "serviceDocument";
    
    /**
     * Query parameter to be passed to disable the SPNEGO authentication
     */
    private final String SPNEGO_URI_PARAM = "spnego";
    /**
     * Paired with SPNEGO_URI_PARAM in the constructor to form the query option spnego=disabled.
     */
    private final String DISABLED = "disabled";
    
    @Override
    public Response<ServiceDocument> execute(RequestContext ctx) throws DataFormatException, BackendConnectionException, AuthenticationException
    {
        ResponseImpl<ServiceDocument> response = null;
        
        try
        {
        	Cache cache = ctx.getCache();
            HttpClient httpClient = ctx.getHttpClient();
            HttpContext httpContext = ctx.getHttpContext();
            
            // Null when the context has no cache, no entry exists for the key, or the entry has no
            // content; each of these falls through to the network fetch.
            Response<String> cachedResponse = cacheLookup(cache); 
            
            if (cachedResponse != null)
            {
            	String serviceDocumentString = cachedResponse.getData();
            	// Only the raw text is cached, not the parsed ServiceDocument, so each hit builds
            	// a new parser and document.
            	response = parseServiceDocument(serviceDocumentString);
            }
            else
            {
		        URI requestUri = this.getRequestUri();
		        
		        HttpGet httpget = new HttpGet(requestUri);
		        
		        logger.info("Fetching Service Document: " + httpget.getRequestLine());
		        
		        // Fetch the service document
		        HttpResponse httpResponse = httpClient.execute(httpget, httpContext);
		        HttpEntity entity = httpResponse.getEntity();
		        
		
		        logger.info("------------------------------------------------------------");
		        logger.info("Response status line: " + httpResponse.getStatusLine().toString());
		        logger.info("------------------------------------------------------------");
		        
		        // Check the response code
		        checkHttpResponseCode(httpResponse);
		        
		        if (entity == null)
		        {
		        	logger.error("There is NO content in the response!");
		        	throw new BackendConnectionException("Error! Service Document (Entity) from Server is null.");
		        }
		        else
		        {
		        	logger.info("There is content in the response.");
		            logger.info("Response content length: " + entity.getContentLength());
		
		            // HttpCore's EntityUtils decodes with the charset from the entity's content
		            // type, or ISO-8859-1 when none is given, and consumes the entity stream.
		            String responseDocument = EntityUtils.toString(entity);
		            
		            // Print the response document as text
		            if (logger.isLoggable(Level.FINE))
		            {
		            	// The level check skips building a log string that may hold the whole
		            	// service document.
		            	logger.debug("Response Contents: " + responseDocument);
		            }
		            
		            if (responseDocument == null)
		            {
		                throw new BackendConnectionException("Error! Service Document from Server is null.");
		            }
		            
		            ResponseImpl<String> stringResponse = new ResponseImpl<String>();
		            stringResponse.setData(responseDocument);

		            // The text is cached before it is parsed, so a document the parser cannot
		            // handle is still stored and is served from the cache on later calls.
		            cacheResponse(cache, stringResponse);
		            
		            response = parseServiceDocument(responseDocument);
		        }
            }
        }
        catch (ClientProtocolException e)
        {
            throw new BackendConnectionException("Error! Client Protocol Exception received from HTTP client. See enclosed exception.", e);
        }
        catch (IOException e)
        {
            throw new BackendConnectionException("Error! IOException received from HTTP client. See enclosed exception.", e);
        } 
        catch (URISyntaxException e)
        {
            throw new BackendConnectionException("Error! URI Syntax exception received. Check your request URIs. See enclosed exception", e);
        } 
        catch (ParseException e)
        {
        	// This catches HttpCore's ParseException, which EntityUtils.toString can throw while
        	// reading entity headers, and reports it as a data format error.
        	throw new DataFormatException("Error! Received ParseException while trying to parse OData. See enclosed exception.", e);
		}
        
        // Every branch above either assigns response or throws, so a normal return always carries
        // a parsed document.
        return response;
    }
    
    private ResponseImpl<ServiceDocument> parseServiceDocument(String responseDocument)
    {
    	ResponseImpl<ServiceDocument> response = new ResponseImpl<ServiceDocument>();
    	
    	ODataParser parser = new ODataParser();
        
        StringReader serviceDocumentReader = new StringReader(responseDocument);
        // A new ODataParser is created per call, so no parser state carries over between requests.
        ServiceDocument serviceDocument = parser.parseServiceDocument(serviceDocumentReader);
        response.setData(serviceDocument);
        
        return response;
    }

    @SuppressWarnings("unchecked")
    private Response<String> cacheLookup(Cache cache) throws URISyntaxException
	{
        Response<String> response = null;

        if (cache != null)
        {
	        CacheEntry cacheEntry = cache.getEntry(CACHE_ENTRY_SERVICE_DOCUMENT_ID);
	        
	        // check if cache entry exists
	        if (cacheEntry != null)
	        {
	        	// The cast assumes the content was written by cacheResponse, which stores a
	        	// Response<String> under this same key.
	        	response = (Response<String>) cacheEntry.getContent();
	        	
	        	if (response != null)
	        	{
	            	if (logger.isLoggable(Level.FINE))
	            	{
	            		logger.debug("Found request in cache for Service Document.");
	            	}
	        	}
	        }
        }
        
        return response;
	}
	
    private void cacheResponse(Cache cache, Response<String> response) 
    {
        if (cache != null)
        {
		    //add the response to the cache
		    CacheEntry cacheEntry = cache.createEntry();
		    // The whole Response wrapper is stored, not just the string, which is why cacheLookup
		    // reads it back as a Response.
		    cacheEntry.setContent(response);
		    cacheEntry.setExpTime(-1); //never expire
		    cacheEntry.setType(CACHE_ENTRY_SERVICE_DOCUMENT_ID);
		    cache.addEntry(CACHE_ENTRY_SERVICE_DOCUMENT_ID, cacheEntry);
        }
	}
    /**
     * Constructs a new request for fetching a service document from the given URI.
     * 
     * @param backendUri URI for the service document.
     * @param clientId ID of the requesting client
     */
    public FetchServiceDocumentRequest(String backendUri, String clientId)
    {
    	// The base class receives the backend URI and client id before this class adds its own
    	// path and query changes.
    	super(backendUri, clientId);
    	
    	// The trailing slash and the spnego option are added once per instance, at construction,
    	// before any call to execute.
    	resourceUri.append("/");
    	queryOptions.put(SPNEGO_URI_PARAM, DISABLED);
    }
}
