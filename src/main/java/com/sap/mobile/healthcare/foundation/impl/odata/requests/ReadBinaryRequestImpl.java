/*
 * Fetches a binary resource with an HTTP GET and returns its bytes and Content-Type as a Blob
 * response, reusing a cached response when one is stored under the request URI. execute drives the
 * flow in order: cacheLookup, then handleReadBinaryRequest, then a single CSRF handshake and
 * resend when the server starts one, then a status check and handleReadBinaryResponse, and finally
 * cacheResponse with a max age taken from a response header. The target URI is either appended to
 * the inherited resource path, when it is relative, or used as given, when it is absolute.
 * getRequestUri resolves it the same way for sending, for the cache lookup and for cache storage,
 * so all three agree.
 */
package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.BlobImpl;
import com.sap.mobile.healthcare.foundation.impl.CSRFProtectionProtocolHandler;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.requests.ReadBinaryRequest;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Implementation class of a request which retrieves binary data.
 *
 */
public class ReadBinaryRequestImpl extends ODataRequest<Blob> implements ReadBinaryRequest {
    
    private static final long serialVersionUID = -9120679426528263605L;
    
    private static final SAPLogger logger   = SAPLogger.getCategoryLogger (ReadBinaryRequestImpl.class);
    
    /**
     * URI passed to the public constructor, kept exactly as given; it is null only after the
     * protected constructor, and then getRequestUri defers wholly to the superclass.
     */
    private String binaryUri;
    
    /**
     * Constructor which leaves the binary URI unset.
     * @param schema
     * @param serviceDocument
     * @param serviceRootUri
     * @param applicationID
     */
    protected ReadBinaryRequestImpl (Schema schema, ServiceDocument serviceDocument, String serviceRootUri,
            String applicationID) {
        // binaryUri stays null, so the request path is whatever the superclass builds from its own
        // resource URI.
        super (schema, serviceDocument, serviceRootUri, applicationID);
    }
    
    /**
     * Constructor which initializes this request to be an OData binary request to the
     * provided URI.
     * @param schema
     * @param serviceDocument
     * @param serviceRootUri
     * @param applicationID
     * @param uri - the uri of the binary resource to retrieve or the "Media Link Entry". Either an absolute or
     * relative URI. It is assumed the resource is located under the service root.
     */
    public ReadBinaryRequestImpl (Schema schema, ServiceDocument serviceDocument, String serviceRootUri,
            String applicationID, String uri) {
        super (schema, serviceDocument, serviceRootUri, applicationID);
        // Rejecting null here keeps binaryUri non-null for every request built through this
        // constructor, so getRequestUri takes its null branch only after the protected
        // constructor.
        if (uri == null) {
            throw new IllegalArgumentException ("Uri must not be null.");
        }
        
        this.binaryUri = uri;
        
        // Only a URI that isRelativeURI reports as relative is appended to the inherited resource
        // path; an absolute one leaves that path untouched and is later parsed as a URL on its
        // own.
        if (isRelativeURI (this.binaryUri)) {
            this.resourceUri.append (this.binaryUri);
        }
    }
    
    
    /*
     * Override super method since binary request might instead use a media link entry or any URI.
     * @see com.sap.mobile.healthcare.foundation.impl.odata.requests.ODataRequest#getRequestUri()
     */
    @Override
    public URI getRequestUri () throws URISyntaxException, MalformedURLException {
        // Three cases: with no binaryUri or a relative one, the superclass URI is used, and for a
        // relative one it already contains the segment the constructor appended; an absolute one
        // is parsed with java.net.URL and converted, so text that URL cannot parse raises
        // MalformedURLException. Because cacheLookup and cacheResponse key on this result too,
        // cache keys match the URI actually requested.
        return (this.binaryUri == null ? super.getRequestUri () : (isRelativeURI (this.binaryUri) ? super
                .getRequestUri () : new URL (this.binaryUri).toURI ()));
    }
    
    /**
     * A cache hit is returned as is, with no network call. On a miss the GET is sent, resent once
     * after a CSRF handshake if the first reply starts one, status-checked, turned into a Blob
     * response and stored. Transport and URI failures are rewrapped as BackendConnectionException.
     */
    @Override
    public Response<Blob> execute (RequestContext context) throws DataFormatException, BackendConnectionException,
            AuthenticationException {
        
        try {
            
            Response<Blob> response;
            
            // see if the cache has it
            Cache cache = context.getCache ();
            // A null result covers three cases: no cache configured, no entry for this URI, or an
            // entry without content; all three are treated as a miss.
            response = this.cacheLookup (cache);
            
            if (response == null) { // cache miss
                
                HttpResponse httpResponse;
                
                // see if we need to fetch a token for CSRF
                
                CSRFProtectionProtocolHandler csrfProtocolHandler = context.getCsrfProtocolHandler ();
                Header csrfToken = csrfProtocolHandler.getCSRFTokenHeader (); // returns null if a new token needs to be
                                                                              // fetched
                
                // Execute and process query
                
                // Create an HTTP Request
                httpResponse = this.handleReadBinaryRequest (context, csrfToken);
                
                // Only one handshake and resend is attempted; if the second reply is again an
                // initiation, it goes on to checkHttpResponseCode like any other response.
                if (csrfProtocolHandler.isCSRFInitiation (httpResponse)) {
                    // The rejected reply's body is drained before the handshake and the resend go
                    // out through the same HTTP client.
                    CSRFProtectionProtocolHandler.consumeBody(httpResponse);
                    
                    try {
                        csrfProtocolHandler.handleCSRFProtectionHandshake ();
                        
                        // Reread after the handshake so the resend carries the newly obtained
                        // token instead of the earlier, possibly null, one.
                        csrfToken = csrfProtocolHandler.getCSRFTokenHeader ();
                        
                    } catch (CSRFProtectionException e) {
                        logger.error ("Error! The CSRF handshake failed. See exception stack trace.", e);
                        // A failed handshake reaches the caller as a connection error, not as the
                        // internal CSRF exception type.
                        throw new BackendConnectionException (e);
                    }
                    
                    httpResponse = this.handleReadBinaryRequest (context, csrfToken);
                }
                // The status is checked before the body is processed, so an error response never
                // reaches handleReadBinaryResponse or the cache.
                checkHttpResponseCode (httpResponse);
                ResponseImpl<Blob> readResponse = this.handleReadBinaryResponse (httpResponse);
                
                
                // The max age comes from this custom header, not the standard Cache-Control; how a
                // missing header is handled is left to getMaxAgeFromHeader.
                Header cacheControlHeader = httpResponse.getFirstHeader ("x-sap-memr-cache-control");
                
                long maxAge = super.getMaxAgeFromHeader (cacheControlHeader);
                
                logger.info ("Response: Cache Control Max Age: " + maxAge);
                
                // A response with null data (empty body) is stored too, so a later call for the
                // same URI gets that empty response from the cache.
                this.cacheResponse (cache, readResponse, maxAge);
                response = readResponse;
                
            }

            return response;
            
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it must be caught first;
            // swapping these two catch blocks would not compile.
            throw new BackendConnectionException (
                    "Error! Client Protocol Exception received from HTTP client. See enclosed exception.", e);
        } catch (IOException e) {
            throw new BackendConnectionException (
                    "Error! IOException received from HTTP client. See enclosed exception.", e);
        } catch (URISyntaxException e) {
            throw new BackendConnectionException (
                    "Error! URI Syntax exception received. Check your request URIs. See enclosed exception", e);
        }
        
    }
    
    private HttpResponse handleReadBinaryRequest (RequestContext context, Header csrfToken)
            throws ClientProtocolException, IOException, URISyntaxException {
        HttpClient httpClient = context.getHttpClient ();
        HttpContext httpContext = context.getHttpContext ();
        
        // Create an HTTP Request
        URI requestUri = this.getRequestUri ();
        // The GET is built from getRequestUri on every call, so the CSRF resend targets exactly
        // the same URI as the first attempt.
        HttpGet httpGet = new HttpGet (requestUri);
        
        // setHeader replaces any header of the same name; unlike the entries request, no Accept
        // header is set here.
        Header httpHeader = new BasicHeader ("X-Requested-With", "XMLHttpRequest");
        httpGet.setHeader (httpHeader);
        
        // A null token is simply left off the request, which is the case when the handler reports
        // that a new token has to be fetched.
        if (csrfToken != null) {
            httpGet.setHeader (csrfToken);
        }
        
        logger.info ("Sending HTTP GET request: " + httpGet.getRequestLine ());
        
        HttpResponse httpResponse = httpClient.execute (httpGet, httpContext);
        
        return httpResponse;
        
    }
    
    private ResponseImpl<Blob> handleReadBinaryResponse (HttpResponse httpResponse)
            throws ClientProtocolException, IOException, DataFormatException, AuthenticationException,
            BackendConnectionException {
        
        // process the result into an object
        HttpEntity responseContents = httpResponse.getEntity ();
        // Only the first Content-Type header is used; it feeds both the log line and, in the
        // content branch, the Blob's MIME type.
        Header contentTypeHeader = httpResponse.getFirstHeader ("Content-Type");
        
        String contentType;
        
        if (contentTypeHeader != null) {
            contentType = contentTypeHeader.getValue ();
        } else {
            // "unknown" is used only for logging; the Blob's MIME type is read from the header
            // separately and stays null when the header is missing.
            contentType = "unknown";
        }
        
        long responseSize;
        
        if (responseContents != null) {
            // HttpEntity reports a negative length, typically -1, when the length is not known, as
            // with chunked transfer; that value is logged and later stored as the response's
            // content length unchanged.
            responseSize = responseContents.getContentLength ();
        } else {
            responseSize = 0L;
        }
        
        logger.info ("------------------------- Response -------------------------");
        logger.info ("Response status line:    " + httpResponse.getStatusLine ().toString ());
        logger.info ("Response Mime Type:      " + contentType);
        logger.info ("Response Content Length: " + responseSize);
        logger.info ("Response Content:        " + responseContents);
        logger.info ("------------------------------------------------------------");
        
        // no content?
        ResponseImpl<Blob> response;
        // Only a missing entity or a declared length of exactly 0 counts as empty; a length of -1
        // goes to the content branch and is read in full, so a chunked body is not dropped.
        if (responseContents == null || responseContents.getContentLength () == 0L) {
            
            logger.warn ("There is NO content in the response!");
            response = new ResponseImpl<Blob> ();
            response.setData (null);
            response.setContentLength (responseSize);
            
        }
        
        // response has content
        else {
            
            logger.info ("There is content in the response.");
            
            logger.info ("Response content length: " + responseContents.getContentLength ());
            
            if (responseContents.getContentLength () < 0) {
                logger.warn ("Warning! Response content length is unknown! Response might be chunked.");
            }
            
            
            // handling of binary case
            logger.debug ("Processing Binary Data (RAW) from HTTP response");
            
            // Reads the whole entity into memory: a response declaring 1024 bytes gives a
            // 1024-byte array, and one declaring -1 gives as many bytes as the stream delivers.
            byte[] binaryData = EntityUtils.toByteArray (responseContents);
            
            String mimeType = null;
            if (contentTypeHeader != null) {
                mimeType = contentTypeHeader.getValue ();
            } else {
                logger.warn ("Server responded to binary request without content-type header. Cannot set mime type.");
            }
            
            BlobImpl blob = new BlobImpl ();
            blob.setBinaryData (binaryData);
            // mimeType can be null here; the Blob is still returned with its bytes.
            blob.setMimeType (mimeType);
            response = new ResponseImpl<Blob> ();
            response.setData (blob);
            // responseSize is stored, not binaryData.length, so a chunked response records -1 even
            // though all its bytes were read.
            response.setContentLength (responseSize);
        }
        
        return response;
        
    }
    
    /**
     * Looks up cache for the query. Returns null on cache miss or the response if this request was found in the cache.
     * @param cache
     * @return - null for cache miss. Is never null on a cache hit.
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    private Response<Blob> cacheLookup (Cache cache) throws URISyntaxException, MalformedURLException {
        // Every branch without a usable entry ends in null; the key is the string form of
        // getRequestUri, the same key cacheResponse writes under.
        ResponseImpl<?> response = null;
        
        if (cache == null) {
            response = null;
        } else {
            CacheEntry entry = cache.getEntry (getRequestUri ().toString ());
            
            if (entry == null) {
                response = null;
            } else {
                
                // The cast relies on the entry under this URI having been written by cacheResponse
                // as a ResponseImpl.
                response = (ResponseImpl<?>) entry.getContent ();
                
                if (response == null) { // cache miss
                    response = null;
                } else {
                    // The level check avoids building the URI string when FINE logging is off.
                    if (logger.isLoggable (Level.FINE)) {
                        logger.debug ("Found request in cache for URI: " + this.getRequestUri ().toString ());
                    }
                }
            }
        }
        
        return (ResponseImpl<Blob>) response;
        
    }
    
    /**
     * Caches the response object if a cache is available.
     * @param cache
     * @param response
     * @param maxAge
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    private void cacheResponse (Cache cache, ResponseImpl<Blob> response, long maxAge) throws URISyntaxException,
            MalformedURLException {
        if (cache != null) {
            // The entry is filled in completely before addEntry stores it under the request URI
            // string.
            CacheEntry cacheEntry = cache.createEntry ();
            cacheEntry.setContent (response);
            // maxAge is passed on exactly as getMaxAgeFromHeader returned it.
            cacheEntry.setExpTime (maxAge);
            
            Blob data = response.getData ();
            // A type is set only when there is a Blob that has a MIME type; an empty response, or
            // one without Content-Type, is cached with no type.
            if (data != null) {
                String mimeType = response.getData ().getMimeType ();
                if (mimeType != null) {
                    cacheEntry.setType (mimeType);
                }
            }
            // The size hint is the declared content length, so it is 0 for an empty response and
            // can be negative when the length was unknown.
            cacheEntry.setSizeHint (response.getContentLength ());
            cache.addEntry (this.getRequestUri ().toString (), cacheEntry);
        }
    }
}
