/*
 * Builds and runs a call to an OData function import. The constructor resolves the function from
 * the schema's first entity container and appends its name to the inherited resourceUri; the
 * fluent p* and query-option setters store values in the inherited queryOptions. execute picks a
 * GET or POST path from the function import's declared HTTP method. Both paths first ask the
 * context's cache for a response keyed by the request-URI string; on a miss they send the request,
 * run the CSRF handshake and one retry when the handler asks for it, parse the XML reply into
 * DataEntry objects and cache the result.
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
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.DataEntryConverter;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.FunctionImport;
import com.sap.mobile.healthcare.odata.metadata.HTTPMethod;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.utils.ODataTypeParser;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * An OData Request which calls a function import declared in the
 * metadata of the service.
 *
 */
public class FunctionRequestImpl extends ODataRequest<List<DataEntry>> 
		implements FunctionRequest {

	/**
	 * Constructor
	 * @param schema The schema for the Service
	 * @param serviceDocument The service document for the Service
	 * @param serviceUri The root URL for the Service
	 * @param clientId The client id
	 * @param functionName The name of the function import to call
	 */
	public FunctionRequestImpl(Schema schema, ServiceDocument serviceDocument, 
			String serviceUri, String clientId, String functionName)  {
		super(schema, serviceDocument, serviceUri, clientId);
		Collection<EntityContainer> containers = schema.getEntityContainers();
		// Metadata without entity containers can hold no function imports, so construction fails
		// at once with IllegalArgumentException instead of leaving functionImport null.
		if (containers == null || containers.isEmpty()) {
			throw new IllegalArgumentException("Trying to call a function which"
					+ " is not declared in metadata document. No entity" + 
					" containers found.");
		}
		// Only the first container yielded by the collection's iterator is searched, so a function
		// declared only in another container is reported as not found.
		EntityContainer container = containers.iterator().next();
		functionImport = container.getFunctionImport(functionName);
		if (functionImport == null) {
			throw new IllegalArgumentException("Trying to call a function which"
					+ " is not declared in metadata document. Function not" + 
					" found.");
		}
		// The path gets "/" plus the name as stored in the metadata. For example, function import
		// GetVitals makes the resource path end in "/GetVitals".
		resourceUri.append("/").append(functionImport.getName());
	}
	
	private static final long serialVersionUID = -5220822793468220215L;
	private static final SAPLogger logger = 
			SAPLogger.getCategoryLogger(FunctionRequestImpl.class);
	
	/**
	 * Assigned only in the constructor and never null once construction succeeds. Its HTTP method,
	 * return type and collection flag drive execute, handleResponse and cacheResponse.
	 */
	private FunctionImport functionImport;

	
	/**
	 * Each p* setter turns its value into OData literal text through the matching ODataTypeParser
	 * escape method. It stores that text under the parameter name in queryOptions and returns this
	 * for chaining.
	 */
	@Override
	public FunctionRequest pBoolean(String parameterName, Boolean value) {
		String strValue = ODataTypeParser.escapeBoolean(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pByte(String parameterName, Short value) {
		String strValue = ODataTypeParser.escapeByte(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pDateTime(String parameterName, Date value) {
		String strValue = ODataTypeParser.escapeDateTime(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pDateTimeOffset(String parameterName, Date value) {
		String strValue = ODataTypeParser.escapeDateTimeOffset(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	/**
	 * Takes a Long, so only whole-number values can be passed through this decimal setter.
	 */
	@Override
	public FunctionRequest pDecimal(String parameterName, Long value) {
		String strValue = ODataTypeParser.escapeDecimal(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pDouble(String parameterName, Double value) {
		String strValue = ODataTypeParser.escapeDouble(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pGuid(String parameterName, String value) {
		String strValue = ODataTypeParser.escapeGuid(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pInt16(String parameterName, Short value) {
		String strValue = ODataTypeParser.escapeInt16(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pInt32(String parameterName, Integer value) {
		String strValue = ODataTypeParser.escapeInt32(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pInt64(String parameterName, Long value) {
		String strValue = ODataTypeParser.escapeInt64(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pSByte(String parameterName, Byte value) {
		String strValue = ODataTypeParser.escapeSByte(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pSingle(String parameterName, Float value) {
		String strValue = ODataTypeParser.escapeSingle(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pString(String parameterName, String value) {
		String strValue = ODataTypeParser.escapeString(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pTime(String parameterName, Date value) {
		String strValue = ODataTypeParser.escapeTime(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	@Override
	public FunctionRequest pBinary(String parameterName, byte[] value) {
		String strValue = ODataTypeParser.escapeBinary(value);
		queryOptions.put(parameterName, strValue);
		return this;
	}

	/**
	 * Stores the escaped null literal, so the parameter has an explicit entry in queryOptions
	 * rather than being absent.
	 */
	@Override
	public FunctionRequest pNull(String parameterName) {
		String strValue = ODataTypeParser.escapeNull();
		queryOptions.put(parameterName, strValue);
		return this;
	}
	
	/**
	 * The system query options are stored exactly as given, without escaping, under their
	 * $-prefixed keys. These setters return this same object typed as ReadEntriesRequest.
	 */
	@Override
	public ReadEntriesRequest expand(String expandExpression) {
		queryOptions.put(EXPAND, expandExpression);
		return this;
	}

	@Override
	public ReadEntriesRequest filter(String filterExpression) {
		queryOptions.put(FILTER, filterExpression);
		return this;
	}

	@Override
	public ReadEntriesRequest orderBy(String orderByExpression) {
		queryOptions.put(ORDER_BY, orderByExpression);
		return this;
	}

	@Override
	public ReadEntriesRequest select(String selectExpression) {
		queryOptions.put(SELECT, selectExpression);
		return this;
	}

	/**
	 * top and skip store the int as decimal text; for example, top(25) puts "25" under "$top".
	 */
	@Override
	public ReadEntriesRequest top(int top) {
		queryOptions.put(TOP, Integer.toString(top));
		return this;
	}

	@Override
	public ReadEntriesRequest skip(int skip) {
		queryOptions.put(SKIP, Integer.toString(skip));
		return this;
	}

	
	/**
	 * Runs the call and maps the low-level HTTP, URI and parse exceptions onto the three checked
	 * exception types this method declares.
	 */
	@Override
	public Response<List<DataEntry>> execute(RequestContext context)
			throws DataFormatException, BackendConnectionException,
			AuthenticationException {
		try {
			HTTPMethod functionRequestMethod = functionImport.getHttpMethod();
			Response<List<DataEntry>> response;
			// The function import's declared HTTP method chooses the transport. Any method other
			// than POST or GET is reported as a DataFormatException before a request is sent.
			switch (functionRequestMethod) {
			case POST: {
				response = sendPostFunctionRequest(context);
				break;
			}
			case GET: {
				response = sendGetFunctionRequest(context);
				break;
			}
			default: {
				throw new DataFormatException("Unsupported HTTP Function"
						+ " Method. Only POST and GET are supported.");
			}
			}
			
			return response;
		} catch (ClientProtocolException cpEx) {
			throw new BackendConnectionException("Error! Client Protocol " + 
					"Exception received from HTTP client. See enclosed " + 
					"exception.", cpEx);
		} catch (IOException ioEx) {
			throw new BackendConnectionException("Error! IOException received "
					+ "from HTTP client. See enclosed exception.", ioEx);
		} catch (URISyntaxException uriEx) {
			throw new BackendConnectionException("Error! URI Syntax exception " + 
					"received. Check your request URIs. See enclosed" + 
					" exception", uriEx);
		} catch (ParseException pEx) {
			// HttpCore's ParseException is unchecked, so it can come from anywhere in the call
			// chain. It is reported as a data format problem rather than a connection problem.
			throw new DataFormatException("Error! Received ParseException " + 
					"while trying to parse OData. See enclosed exception.", pEx);
		}
	}
	
	private Response<List<DataEntry>> sendGetFunctionRequest(
			RequestContext context)
			throws URISyntaxException, ClientProtocolException, IOException, 
			BackendConnectionException, AuthenticationException, 
			DataFormatException, ParseException  {
		Cache cache = context.getCache();
		
		// A non-null cached response is returned as is, which skips the network call, the CSRF
		// check and the cache write.
		Response<List<DataEntry>> response = cacheLookup(cache);
		
		if (response == null) {
			CSRFProtectionProtocolHandler csrfProtocolHandler = 
					context.getCsrfProtocolHandler();
			// Null when no token is known; handleGetRequest then sends the request without a token
			// header.
			Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
			HttpResponse httpResponse = handleGetRequest(context, 
					csrfTokenHeader);
			// Only the first response is tested for CSRF initiation. The retried response goes
			// straight to the status check, so there is at most one retry.
			boolean csrfProtectionInitiated = csrfProtocolHandler.
					isCSRFInitiation(httpResponse);
			if (csrfProtectionInitiated) {
				// The rejected response's body is consumed before the handshake, so that response
				// is fully read before the same client sends further requests.
				CSRFProtectionProtocolHandler.consumeBody(httpResponse);
				// need to handle csrf procedure
				try {
					csrfProtocolHandler.handleCSRFProtectionHandshake();
					csrfTokenHeader = csrfProtocolHandler.
							getCSRFTokenHeader();
				} catch (CSRFProtectionException e) {
					logger.error("Error! The CSRF handshake failed. See" + 
							" exception stack trace.", e);
					// A handshake failure is logged and rethrown wrapped in
					// BackendConnectionException, so callers of execute never receive
					// CSRFProtectionException.
					throw new BackendConnectionException(e);
				}
				// and try again
				httpResponse = handleGetRequest(context, csrfTokenHeader);
			}
			// The status check runs after the optional retry, so it judges the final response.
			checkHttpResponseCode(httpResponse);
			
			response = handleResponse(httpResponse);
			Header cacheControlHeader = 
					httpResponse.getFirstHeader("x-sap-memr-cache-control");
			// The value comes from the x-sap-memr-cache-control header through the inherited
			// getMaxAgeFromHeader and becomes the cache entry's expiry value.
			long maxAge = getMaxAgeFromHeader(cacheControlHeader);
			logger.info("Response: Cache Control Max Age: " + maxAge);
			// Responses are cached even when their data is null because the body was empty.
			cacheResponse(cache, response, maxAge);
		}
		return response;
	}
	
	/**
	 * Follows the same cache, CSRF-retry and caching flow as sendGetFunctionRequest. It differs
	 * only in sending through handlePostRequest.
	 */
	private Response<List<DataEntry>> sendPostFunctionRequest(
			RequestContext context)
			throws URISyntaxException, ClientProtocolException, IOException, 
			BackendConnectionException, AuthenticationException, 
			DataFormatException, ParseException {
		Cache cache = context.getCache();
		
		// Uses the same request-URI string as the GET path for its cache key, so a POST function
		// call can also be answered from the cache.
		Response<List<DataEntry>> response = cacheLookup(cache);
		
		if (response == null) {
			CSRFProtectionProtocolHandler csrfProtocolHandler = 
					context.getCsrfProtocolHandler();
			Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
			HttpResponse httpResponse = handlePostRequest(context, 
					csrfTokenHeader);
			boolean csrfProtectionInitiated = csrfProtocolHandler
					.isCSRFInitiation(httpResponse);
			if (csrfProtectionInitiated) {
				CSRFProtectionProtocolHandler.consumeBody(httpResponse);
				// need to handle csrf procedure
				try {
					csrfProtocolHandler.handleCSRFProtectionHandshake();
					csrfTokenHeader = csrfProtocolHandler
							.getCSRFTokenHeader();
				} catch (CSRFProtectionException e) {
					logger.error("Error! The CSRF handshake failed." + 
							" See exception stack trace.", e);
					throw new BackendConnectionException(e);
				}
				// and try again
				httpResponse = handlePostRequest(context, csrfTokenHeader);
			}
			checkHttpResponseCode(httpResponse);
			
			response = handleResponse(httpResponse);
			Header cacheControlHeader = 
					httpResponse.getFirstHeader("x-sap-memr-cache-control");
			long maxAge = getMaxAgeFromHeader(cacheControlHeader);
			logger.info("Response: Cache Control Max Age: " + maxAge);
			cacheResponse(cache, response, maxAge);
		}
		return response;
	}
	
	/**
	 * Builds a new HttpGet on every call, so the retry after a CSRF handshake carries the
	 * refreshed token header.
	 */
	private HttpResponse handleGetRequest(RequestContext context, 
			Header csrfTokenHeader) throws ClientProtocolException, 
			IOException, URISyntaxException {
		HttpClient httpClient = context.getHttpClient();
		HttpContext httpContext = context.getHttpContext();
		URI requestUri = getRequestUri();
		HttpGet httpGet = new HttpGet(requestUri);
		// Each request gets X-Requested-With and an Accept list of Atom and XML types. This
		// matches the XML-only content-type check in handleResponse.
		Header xRequestedHeader = new BasicHeader("X-Requested-With", 
				"XMLHttpRequest");
		httpGet.setHeader(xRequestedHeader);
		Header acceptHeader = new BasicHeader("accept", 
				"application/atom+xml, application/atomsvc+xml, " + 
				"application/xml");
		httpGet.setHeader(acceptHeader);
		// A null token header means no CSRF token is sent at all.
		if (csrfTokenHeader != null) {
			httpGet.setHeader(csrfTokenHeader);
		}
		
		logger.info("Sending HTTP GET request: " + 
				httpGet.getRequestLine());
		
		// Runs with the context's HttpContext, so state kept there is shared by all requests made
		// through the same RequestContext.
		HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);
		
		return httpResponse;
	}
	
	private Response<List<DataEntry>> handleResponse(HttpResponse httpResponse)
			throws ClientProtocolException, IOException, DataFormatException, 
			AuthenticationException, BackendConnectionException, ParseException {
		HttpEntity responseContents = httpResponse.getEntity();
		
		// The header value is used here only for logging, with "unknown" as the placeholder. The
		// later content check tests the header object itself.
		Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
		
		String contentType;
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		} else {
			contentType = "unknown";
		}
		
		// HttpEntity reports a negative length when the length is unknown; a chunked body, for
		// example, gives -1, which is logged and stored as it is.
		long responseSize;
		if (responseContents != null) {
			responseSize = responseContents.getContentLength();
		} else {
			responseSize = 0;
		}
		
		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:    " + 
				httpResponse.getStatusLine().toString());
		logger.info("Response Mime Type:      " + contentType);
		logger.info("Response Content Length: " + responseSize);
		logger.info("Response Content:        " + responseContents);
		logger.info("------------------------------------------------------------");
			
		ResponseImpl<List<DataEntry>> response;
		// Any non-zero length takes the parse path, including -1. Only an exact 0 or a missing
		// entity produces a response whose data is null.
		if (responseContents != null && 
				responseContents.getContentLength() != 0) {
			logger.info("There is content in the response.");
			logger.info("Response content length: " + 
					responseContents.getContentLength());
			
			if (responseContents.getContentLength() < 0) {
				logger.warn("Warning! Response content length is unknown!" + 
						" Response might be chunked.");
			}
			
			// With a body but no Content-Type the format cannot be verified, so the call fails
			// instead of attempting to parse.
			if (contentTypeHeader == null) {
				throw new ClientProtocolException("Error! Server returned" + 
						" response without content-type header. " + 
						"Cannot verify content type.");
			}
			
			String contentType1 = contentTypeHeader.getValue();
			// This is a substring test. "application/atom+xml;charset=utf-8" passes, while
			// "application/json" leads to a DataFormatException.
			boolean contentTypeIsXML = contentType1.contains("xml") || 
					contentType1.contains("XML") ? true : false;
			if (!contentTypeIsXML) {
				throw new DataFormatException("Error! The server returned a " + 
						"response to a request which expected OData / XML as" + 
						" response but response did not contain XML as " + 
						"content type.");
			}
			
			// The function's declared return type name tells DataEntryConverter which type to
			// build from the XML stream.
			String returnTypeString = functionImport.getReturnType().
					getFullyQualifiedName();
			boolean functionReturnsCollection = 
					functionImport.returnsCollection();
			response = new ResponseImpl<List<DataEntry>>();
			// A collection-returning function yields the converter's list directly. A single
			// result is wrapped in a one-element list, so the data always has type
			// List<DataEntry>.
			if (functionReturnsCollection) {
				List<DataEntry> returnedEntries = DataEntryConverter.
						getDataEntries(this.schema, this.serviceDocument, 
								responseContents.getContent(), 
								returnTypeString);
				response.setData(returnedEntries);
			} else {
				DataEntry returnedEntry = DataEntryConverter.
						getDataEntry(this.schema, this.serviceDocument, 
								responseContents.getContent(), 
								returnTypeString);
				List<DataEntry> returnedEntries = new ArrayList<DataEntry>();
				returnedEntries.add(returnedEntry);
				response.setData(returnedEntries);
			}
			// The recorded length is the header value, so it can be -1 even though data was
			// parsed.
			response.setContentLength(responseSize);
		} else {
			logger.warn("There is NO content in the response!");
			response = new ResponseImpl<List<DataEntry>>();
			response.setData(null);
			response.setContentLength(responseSize);
		}
		
		return response;
	}
	
	/**
	 * Mirrors handleGetRequest with HttpPost. No request entity is set, only the same three
	 * headers.
	 */
	private HttpResponse handlePostRequest(RequestContext context, 
			Header csrfTokenHeader) throws ClientProtocolException, 
			IOException, URISyntaxException {
		HttpClient httpClient = context.getHttpClient();
		HttpContext httpContext = context.getHttpContext();
		
		URI requestUri = getRequestUri();
		
		HttpPost httpPost = new HttpPost(requestUri);

		Header xRequestedHeader = new BasicHeader("X-Requested-With", 
				"XMLHttpRequest");
		httpPost.setHeader(xRequestedHeader);
		Header acceptHeader = new BasicHeader("accept", 
				"application/atom+xml, application/atomsvc+xml, " + 
		"application/xml");
		httpPost.setHeader(acceptHeader);
		if (csrfTokenHeader != null) {
			httpPost.setHeader(csrfTokenHeader);
		}
		
		logger.info("Sending HTTP POST request: " + 
				httpPost.getRequestLine());
		
		HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
		
		return httpResponse;
	}

	/**
	 * Returns null on any miss: no cache in the context, no entry for the URI string, or an entry
	 * without content.
	 */
	private Response<List<DataEntry>> cacheLookup(Cache cache)
			throws URISyntaxException, MalformedURLException {
		if (cache == null) {
			return null;
		}
		
		CacheEntry cacheEntry = cache.getEntry(getRequestUri().toString());

		if (cacheEntry != null) {
			// The cast assumes the entry holds a Response<List<DataEntry>>, which is what
			// cacheResponse stores under this key.
			@SuppressWarnings("unchecked")
			Response<List<DataEntry>> cachedResponse =
					(Response<List<DataEntry>>) cacheEntry.getContent();
			if (cachedResponse != null) {
				// The level guard avoids building the request-URI string a second time when FINE
				// logging is off.
				if (logger.isLoggable(Level.FINE)) {
					logger.debug("Found request in cache for URI: " + 
							getRequestUri().toString());
				}
				return cachedResponse;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Does nothing when the context has no cache. Otherwise it stores an entry holding the
	 * response, the max age as expiry value and the function's return type name, keyed by the
	 * request-URI string.
	 */
	private void cacheResponse(Cache cache, Response<List<DataEntry>> response,
			long maxAge)
			throws URISyntaxException, MalformedURLException {
		if (cache != null) {
			CacheEntry cacheEntry = cache.createEntry();
			cacheEntry.setContent(response);
			cacheEntry.setExpTime(maxAge);
			cacheEntry.setType(functionImport.getReturnType()
					.getFullyQualifiedName());
			cache.addEntry(getRequestUri().toString(), cacheEntry);
		}
	}

	/**
	 * Appends a key segment and a navigation property to the path built so far. For example,
	 * entryId "'P1'" with "Visits" adds "('P1')/Visits" after the function name. entryId is
	 * inserted as given, so any quoting the key needs must be done by the caller.
	 */
	@Override
	public ReadEntriesRequest navigate(String entryId,
			String navigationPropertyName) {
		resourceUri.append("(").append(entryId).append(")").append("/").
				append(navigationPropertyName);
		return this;
	}
}
