/*
 * Reads OData entries, either from a named entity set or by following an association link, and
 * parses the XML reply into DataEntry objects using the metadata of the target entity type. The
 * constructors fix the resource path and targetEntityType; the fluent query-option methods and
 * navigate then refine the request before execute is called. execute follows a fixed path: cache
 * lookup by request URI, a GET with an XML Accept header, one CSRF handshake and resend if the
 * server starts one, a status check, parsing, and caching with a max age read from a response
 * header. navigate changes both the path and targetEntityType, so it has to run before execute for
 * the cache key and the parsing type to match.
 */
package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.CSRFProtectionProtocolHandler;
import com.sap.mobile.healthcare.foundation.impl.DataEntryImpl;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.DataEntryConverter;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Implementation class of a request which retrieves entries from an EntitySet.
 * 
 * @see ReadEntriesRequest
 *
 */
public class ReadEntriesRequestImpl extends ODataRequest<List<DataEntry>> implements ReadEntriesRequest {
    
    private static final long serialVersionUID = -8807719788210598037L;
    
    private static final SAPLogger logger   = SAPLogger.getCategoryLogger (ReadEntriesRequestImpl.class);
    
    /**
     * Entity type whose fully qualified name drives parsing and is stored as the cache entry's
     * type; each constructor sets it or throws, and each navigate call replaces it with the type
     * at the end of the association.
     */
    private EntityType              targetEntityType;
    
    /**
     * Constructor which initializes this request to be an OData Read Entries Request - read entries from a collection.
     * @param schema
     * @param serviceDocument
     * @param serviceRootUri
     * @param applicationID
     * @param collection
     */
    public ReadEntriesRequestImpl (Schema schema, ServiceDocument serviceDocument, String serviceRootUri,
            String applicationID, String collection) {
        super (schema, serviceDocument, serviceRootUri, applicationID);
        // Null is rejected before the schema lookup, and the name must also resolve to an entity
        // type or the constructor throws, so a constructed request never has a null
        // targetEntityType.
        if (collection == null) {
            throw new IllegalArgumentException ("Collection name must not be null.");
        }
        EntityType collectionEntriesType = schema.getEntitySetEntriesType (collection);
        
        if (collectionEntriesType == null) {
            throw new IllegalArgumentException (
                    "No entity type (metadata) found for given collection. Possibly the collection is incorrect.");
        }
        
        // For a collection "Patients" the resource path gains "/Patients".
        this.resourceUri.append ("/").append (collection);
        this.targetEntityType = collectionEntriesType;
    }
    
    /**
     * Constructor which initializes this request to be an OData Read Entries Request - read linked entries from an
     * association.
     * @param schema
     * @param serviceDocument
     * @param serviceRootUri
     * @param applicationID
     * @param association - must be of type {@link DataEntryImpl.AssociationImpl}.
     */
    public ReadEntriesRequestImpl (Schema schema, ServiceDocument serviceDocument, String serviceRootUri,
            String applicationID, DataEntry.Association association) {
        super (schema, serviceDocument, serviceRootUri, applicationID);
        if (association == null) {
            throw new IllegalArgumentException ("Association must not be null.");
        }
        
        // Only AssociationImpl exposes the target type name and href read below, so any other
        // implementation is refused.
        if (!(association instanceof DataEntryImpl.AssociationImpl)) {
            throw new IllegalArgumentException ("Unsupported Association implementation.");
        }
        
        DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl) association;
        
        String targetEntityTypeString = associationImpl.getTargeEntityType ();
        String associationHref = associationImpl.getHref ();
        
        // The association's target type is looked up by name, and its href, not a collection name,
        // becomes the path segment.
        EntityType collectionEntriesType = schema.getEntityType (targetEntityTypeString);
        
        if (collectionEntriesType == null) {
            throw new IllegalArgumentException (
                    "No target entity type info (metadata) found for given association. Possibly the association is incorrect.");
        }
        
        // The href is appended after a slash exactly as stored in the association, with no
        // encoding.
        this.resourceUri.append ("/").append (associationHref);
        this.targetEntityType = collectionEntriesType;
    }
    
    /**
     * Each option method stores its value under the matching OData system query option key and
     * returns this, so calls can be chained; values are stored as given, with no validation here.
     */
    @Override
    public ReadEntriesRequest expand (String expandExpression) {
        
        this.queryOptions.put ("$expand", expandExpression);
        return this;
    }
    
    @Override
    public ReadEntriesRequest filter (String filterExpression) {
        queryOptions.put ("$filter", filterExpression);
        return this;
    }
    
    @Override
    public ReadEntriesRequest orderBy (String orderByExpression) {
        queryOptions.put ("$orderby", orderByExpression);
        return this;
    }
    
    @Override
    public ReadEntriesRequest select (String selectExpression) {
        queryOptions.put ("$select", selectExpression);
        return this;
    }
    
    @Override
    public ReadEntriesRequest top (int top) {
        // The integer is stored as its decimal string, so top(10) stores "10"; there is no range
        // check, so top(-1) stores "-1", and skip behaves the same way.
        queryOptions.put ("$top", Integer.toString (top));
        return this;
    }
    
    @Override
    public ReadEntriesRequest skip (int skip) {
        queryOptions.put ("$skip", Integer.toString (skip));
        return this;
    }
    
    /**
     * A cache hit is returned as is, with no network call. On a miss the GET is sent, resent once
     * after a CSRF handshake if the first reply starts one, status-checked, parsed and cached.
     * Transport and URI errors become BackendConnectionException, and parse errors become
     * DataFormatException.
     */
    @Override
    public Response<List<DataEntry>> execute (RequestContext context) throws DataFormatException,
            BackendConnectionException, AuthenticationException {
        
        try {
            
            Response<List<DataEntry>> response;
            
            // see if the cache has it
            Cache cache = context.getCache ();
            // Null means no cache, no entry for the current request URI, or an entry without
            // content; any of these leads to a fresh request.
            response = this.cacheLookup (cache);
            
            if (response == null) { // cache miss
                
                HttpResponse httpResponse;
                
                // see if we need to fetch a token for CSRF
                
                CSRFProtectionProtocolHandler csrfProtocolHandler = context.getCsrfProtocolHandler ();
                Header csrfToken = csrfProtocolHandler.getCSRFTokenHeader (); // returns null if a new token needs to be
                                                                              // fetched
                
                // Execute and process query
                
                // Create an HTTP Request
                httpResponse = this.handleReadRequest (context, csrfToken);
                
                // Only one handshake and resend happen; a second initiation reply goes on to the
                // status check like any other response.
                if (csrfProtocolHandler.isCSRFInitiation (httpResponse)) {
                    // Drains the first reply's body before the handshake and the resend use the
                    // same client.
                    CSRFProtectionProtocolHandler.consumeBody(httpResponse);
                    
                    try {
                        csrfProtocolHandler.handleCSRFProtectionHandshake ();
                        
                        // Reread so the resend carries the token obtained by the handshake, not
                        // the earlier, possibly null, one.
                        csrfToken = csrfProtocolHandler.getCSRFTokenHeader ();
                        
                    } catch (CSRFProtectionException e) {
                        logger.error ("Error! The CSRF handshake failed. See exception stack trace.", e);
                        throw new BackendConnectionException (e);
                    }
                    
                    httpResponse = this.handleReadRequest (context, csrfToken);
                }
                // Error statuses are dealt with here, before parsing, so they are never parsed or
                // cached.
                checkHttpResponseCode (httpResponse);
                response = this.handleReadResponse (httpResponse);
                
                
                // The max age is read from this custom response header, not from the standard
                // Cache-Control header.
                Header cacheControlHeader = httpResponse.getFirstHeader ("x-sap-memr-cache-control");
                
                long maxAge = super.getMaxAgeFromHeader (cacheControlHeader);
                
                logger.info ("Response: Cache Control Max Age: " + maxAge);
                
                // A response with null data (empty body) is cached too, so repeated calls for the
                // same URI return it from the cache.
                this.cacheResponse (cache, response, maxAge);
                
            }

            return response;
            
            
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException and must be caught first, since the
            // reverse order would not compile; this also catches the missing Content-Type case
            // thrown by handleReadResponse, which the caller then sees as a
            // BackendConnectionException.
            throw new BackendConnectionException (
                    "Error! Client Protocol Exception received from HTTP client. See enclosed exception.", e);
        } catch (IOException e) {
            throw new BackendConnectionException (
                    "Error! IOException received from HTTP client. See enclosed exception.", e);
        } catch (URISyntaxException e) {
            throw new BackendConnectionException (
                    "Error! URI Syntax exception received. Check your request URIs. See enclosed exception", e);
        } catch (ParseException e) {
            // org.apache.http.ParseException is unchecked, so it is mapped here to the checked
            // DataFormatException that this method declares.
            throw new DataFormatException (
                    "Error! Received ParseException while trying to parse OData. See enclosed exception.", e);
        }
    }
    
    private HttpResponse handleReadRequest (RequestContext context, Header csrfToken)
            throws ClientProtocolException, IOException, URISyntaxException {
        HttpClient httpClient = context.getHttpClient ();
        HttpContext httpContext = context.getHttpContext ();
        
        // Create an HTTP Request
        URI requestUri = this.getRequestUri ();
        HttpGet httpGet = new HttpGet (requestUri);
        
        Header httpHeader = new BasicHeader ("X-Requested-With", "XMLHttpRequest");
        httpGet.setHeader (httpHeader);
        // Asks for Atom or plain XML, which matches the XML-only content type check in
        // handleReadResponse; header names are case-insensitive in HTTP, so lowercase "accept" is
        // fine.
        Header acceptHeader = new BasicHeader ("accept",
                "application/atom+xml, application/atomsvc+xml, application/xml");
        httpGet.setHeader (acceptHeader);
        if (csrfToken != null) {
            httpGet.setHeader (csrfToken);
        }
        
        logger.info ("Sending HTTP GET request: " + httpGet.getRequestLine ());
        
        HttpResponse httpResponse = httpClient.execute (httpGet, httpContext);
        
        return httpResponse;
        
    }
    
    private Response<List<DataEntry>> handleReadResponse (HttpResponse httpResponse)
            throws ClientProtocolException, IOException, DataFormatException, AuthenticationException,
            BackendConnectionException, ParseException {
        
        // process the result into an object
        HttpEntity responseContents = httpResponse.getEntity ();
        Header contentTypeHeader = httpResponse.getFirstHeader ("Content-Type");
        
        String contentType;
        
        if (contentTypeHeader != null) {
            contentType = contentTypeHeader.getValue ();
        } else {
            contentType = "unknown";
        }
        
        long responseSize;
        
        if (responseContents != null) {
            responseSize = responseContents.getContentLength ();
        } else {
            responseSize = 0;
        }
        
        logger.info ("------------------------- Response -------------------------");
        logger.info ("Response status line:    " + httpResponse.getStatusLine ().toString ());
        logger.info ("Response Mime Type:      " + contentType);
        logger.info ("Response Content Length: " + responseSize);
        logger.info ("Response Content:        " + responseContents);
        logger.info ("------------------------------------------------------------");
        
        // no content?
        ResponseImpl<List<DataEntry>> response;
        // Only a missing entity or a declared length of 0 counts as empty, which gives null data
        // rather than an empty list; a length of -1 (unknown, for example chunked) goes on to
        // parsing.
        if (responseContents == null || responseContents.getContentLength () == 0L) {
            
            logger.warn ("There is NO content in the response!");
            response = new ResponseImpl<List<DataEntry>> ();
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
            
            
            // handling of XML case
            
            if (contentTypeHeader == null) {
                // A non-empty reply without Content-Type is rejected before any parsing is
                // attempted.
                throw new ClientProtocolException (
                        "Error! Server returned response without content-type header. Cannot verify content type.");
            }
            String contentType1 = contentTypeHeader.getValue ();
            
            // This is a plain substring test on the whole header value:
            // "application/atom+xml;type=feed" passes and "application/json" fails, and mixed case
            // such as "Xml" matches neither check.
            boolean contentTypeIsXML = contentType1.contains ("xml") || contentType1.contains ("XML");
            
            if (!contentTypeIsXML) {
                throw new DataFormatException (
                        "Error! The server returned a response to a request which expected OData / XML as response but response did not contain XML as content type.");
            }
            
            // Entries are parsed against the fully qualified name of the target type, which
            // navigate moves to the type at the end of the association.
            List<DataEntry> returnedEntries = DataEntryConverter.getDataEntries (this.schema, this.serviceDocument,
                    responseContents.getContent (), targetEntityType.getFullyQualifiedName ());
            
            // responseSize is stored as declared, so a chunked reply records -1 however many
            // entries were parsed.
            response = new ResponseImpl<List<DataEntry>> ();
            response.setData (returnedEntries);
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
    private Response<List<DataEntry>> cacheLookup (Cache cache) throws URISyntaxException, MalformedURLException {
        // The key is the string form of getRequestUri, so it includes any path segments that
        // navigate appended before the call.
        Response<List<DataEntry>> response = null;
        
        if (cache == null) {
            response = null;
        } else {
            CacheEntry entry = cache.getEntry (this.getRequestUri ().toString ());
            
            if (entry == null) {
                response = null;
            } else {
                
                // The cast is unchecked and relies on the entry under this URI having been written
                // by cacheResponse.
                response = (Response<List<DataEntry>>) entry.getContent ();
                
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
        
        return response;
        
    }
    
    /**
     * Caches the response object if a cache is available.
     * @param cache
     * @param response
     * @param maxAge
     * @throws URISyntaxException
     * @throws MalformedURLException
     */
    private void cacheResponse (Cache cache, Response<List<DataEntry>> response, long maxAge)
            throws URISyntaxException, MalformedURLException {
        if (cache != null) {
            CacheEntry cacheEntry = cache.createEntry ();
            cacheEntry.setContent (response);
            cacheEntry.setExpTime (maxAge);
            // The entry's type is the target entity type's fully qualified name, and unlike the
            // binary request, no size hint is set here.
            cacheEntry.setType (this.targetEntityType.getFullyQualifiedName ());
            cache.addEntry (this.getRequestUri ().toString (), cacheEntry);
        }
    }
    
    @Override
    public ReadEntriesRequest navigate (String id, String association) {
        // The id is placed inside parentheses as given, with no quoting, so string keys must
        // arrive already quoted; the call appends to the path each time and the entity type used
        // for parsing becomes the association's target type.
        this.resourceUri.append ("(").append (id).append (")").append ("/").append (association);
        // The new type is resolved from the current targetEntityType, so chained calls walk the
        // associations one hop at a time; the named navigation property has to exist on the
        // current type.
        this.targetEntityType = this.schema.getNavigationProperty (this.targetEntityType, association).getToRole ().getType ();
        return this;
    }
    
}
