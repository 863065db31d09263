/*
 * Shared base for OData requests: it holds the backend address, client ID, a resource path that
 * subclasses append to and ordered query options, and turns them into the request URI. Subclasses
 * fill resourceUri and queryOptions before getRequestUri is called, and each call rebuilds the URL
 * from their current contents. After sending, a subclass passes the HTTP response to
 * checkHttpResponseCode, which maps status 400 and above to exceptions. It attaches a BackendError
 * parsed from an XML error body and converted by convertBackendError. getMaxAgeFromHeader turns a
 * cache-control style header into an absolute expiry time in milliseconds.
 */
package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendErrorException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendErrorException.BackendError;
import com.sap.mobile.healthcare.foundation.exceptions.BackendErrorException.BackendError.ErrorDetail;
import com.sap.mobile.healthcare.foundation.exceptions.BackendErrorException.BackendError.InnerError;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.requests.Request;
import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.ODataErrorDetail;
import com.sap.mobile.healthcare.odata.ODataInnerError;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public abstract class BaseRequest<T> implements Request {

	private static final long serialVersionUID = -9021201597002755944L;
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(BaseRequest.class);
	
	/**
	 * Stored with at most one trailing slash removed, so a resource path that starts with a slash
	 * joins without doubling it.
	 */
	protected String backendUri;
	protected String clientId;
	/**
	 * Path appended directly after backendUri; subclasses append to it, usually starting with a
	 * slash.
	 */
	protected StringBuilder resourceUri;
	/**
	 * Insertion order is kept, so options appear in the query string in the order they were put,
	 * and sap-client always follows them.
	 */
	protected Map<String, String> queryOptions;
	
	protected final static String CONTENT_TYPE_APPLICATION_XML = "application/xml";
	protected static final String HEADER_SAP_MEMR_CACHE_CONTROL = "x-sap-memr-cache-control";
	protected static final String HEADER_ELEMENT_MAX_AGE = "max-age";
	protected static final String HEADER_CONTENT_TYPE = "Content-Type";
	
	protected static final String SAP_CLIENT_EQUALS = "sap-client=";
	protected static final String Q_MARK = "?";
	protected static final String BRACKET_OPEN = "(";
	protected static final String BRACKET_CLOSE = ")";
	protected static final String AMPERSAND = "&";
	protected static final String EQUALS = "=";
	protected static final String SINGLE_QUOTE = "'";
	protected static final String SLASH = "/";

	public BaseRequest(String backendUri, String clientId) {

		if (backendUri == null) {
			throw new IllegalArgumentException("Backend URI must not be null.");
		}

		if (clientId == null) {
			throw new IllegalArgumentException("Client ID must not be null.");
		}

		/*
		 * Strip trailing slash if necessary
		 */
		if (backendUri.endsWith(SLASH)) {
			this.backendUri = backendUri.substring(0, backendUri.length() - 1);
		} else {
			this.backendUri = backendUri;
		}
		
		this.clientId = clientId;
		this.resourceUri = new StringBuilder();
		this.queryOptions = new LinkedHashMap<String, String>();
	}
	
	/**
	 * Rebuilt on every call from the current fields, so later changes to resourceUri or
	 * queryOptions show up in the result.
	 */
	public URI getRequestUri() throws URISyntaxException, MalformedURLException {
		
		URL requestUrl = buildURL();
		URI uri = requestUrl.toURI();
		
		return uri;
	}

	/**
	 * Returns normally for any status below 400. The 401 and 403 checks must stay ahead of the
	 * generic 400–499 range; otherwise those codes would surface as BackendConnectionException
	 * instead of AuthenticationException. Each error branch reads the body through
	 * parseBackendError before throwing and attaches the parsed error, which may be null.
	 */
	protected void checkHttpResponseCode(HttpResponse httpResponse)
			throws AuthenticationException, BackendConnectionException,
			URISyntaxException, MalformedURLException {

		// Computed first so every exception message names the URI; building it can itself throw
		// URISyntaxException or MalformedURLException.
		String requestUri = getRequestUri().toString();
		StatusLine responseStatusLine = httpResponse.getStatusLine();
		int responseCode = responseStatusLine.getStatusCode();

		// Unauthorized.
		if (responseCode == HttpStatus.SC_UNAUTHORIZED) {

			BackendError error = parseBackendError(httpResponse);
			if (error != null) {
				logger.error("Server Error detected.");
				logger.error(error.toString());
			}

			throw new AuthenticationException(
					"Error! Authentication failed. Server responded with 'Unauthorised (401)' response for URI "
							+ requestUri
							+ ". Check your credentials and make sure you have a valid server account.",
					error);
		}

		// Forbidden
		if (responseCode == HttpStatus.SC_FORBIDDEN) {

			BackendError error = parseBackendError(httpResponse);
			if (error != null) {
				logger.error("Server Error detected.");
				logger.error(error.toString());
			}

			throw new AuthenticationException(
					"Error! Authorization failed. Server responded with 'Forbidden (403)' response for URI "
							+ requestUri
							+ ". Check your credentials and make sure you have a valid server account. Then contact your administrator.",
					error);
		}

		// Other client errors
		if (responseCode >= HttpStatus.SC_BAD_REQUEST
				&& responseCode < HttpStatus.SC_INTERNAL_SERVER_ERROR) {

			BackendError error = parseBackendError(httpResponse);
			if (error != null) {
				logger.error("Server Error detected.");
				logger.error(error.toString());
			}

			throw new BackendConnectionException(
					"Error! The server indicated a client error for URI "
							+ requestUri + ". Response status line was: "
							+ responseStatusLine.toString(), error);
		}

		// Server errors
		if (responseCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {

			BackendError error = parseBackendError(httpResponse);
			if (error != null) {
				logger.error("Server Error detected.");
				logger.error(error.toString());
			}

			throw new BackendConnectionException(
					"Error! The server indicated a server error for URI "
							+ requestUri + ". Response status line was: "
							+ responseStatusLine.toString(), error);
		}
	}

	/**
	 * Returns null unless the Content-Type header equals "application/xml" exactly; a value with
	 * parameters such as "application/xml; charset=utf-8" fails the equals check. Reading the
	 * entity content consumes it. IllegalStateException and IOException from reading are logged
	 * and also yield null.
	 */
	public BackendErrorException.BackendError parseBackendError(
			HttpResponse response) {

		BackendError e = null;

		try {
			Header contentTypeHeader = response
					.getFirstHeader(HEADER_CONTENT_TYPE);

			String mimeType = null;
			if (contentTypeHeader != null) {
				mimeType = contentTypeHeader.getValue();
			}

			if (mimeType != null && mimeType.equals(CONTENT_TYPE_APPLICATION_XML)) {

				ODataParser parser = new ODataParser();
				ODataError error = parser.parseODataError(response.getEntity().getContent());
				e = convertBackendError(error);
			}
		} catch (IllegalStateException ex) {
			logger.error("Could not parse OData Error XML from server.", ex);
		} catch (IOException ex) {
			logger.error("Could not parse OData Error XML from server.", ex);
		}

		return e;
	}

	/**
	 * Extract a max age expiry time from a response header (if present)
	 */
	protected long getMaxAgeFromHeader(Header memRcCacheControlHeader) {
		// The result stays -1 when the header is absent, has no max-age element, or max-age is -1.
		// Otherwise it is now plus max-age seconds in milliseconds, e.g. max-age=60 gives
		// currentTimeMillis() + 60000. Only the first max-age element counts, and a non-numeric
		// value makes the Long constructor throw NumberFormatException.
		long expiryTime = -1;
		if (memRcCacheControlHeader != null) {
			HeaderElement[] values = memRcCacheControlHeader.getElements();
			if (values.length > 0) {
				for (HeaderElement value : values) {
					if (value.getName().equals(HEADER_ELEMENT_MAX_AGE)) {
						Long maxAge = new Long(value.getValue());
						if (maxAge != -1) {
							expiryTime = System.currentTimeMillis() + (1000 * maxAge);
						}
						break;
					}
				}
			}
		}
		return expiryTime;
	}

	protected final boolean isRelativeURI(String uri) {
		boolean result = false;

		if (uri.startsWith(SLASH)) {
			result = true;
		}

		return result;
	}

	/**
	 * Re-assembles the URL through the multi-argument URI constructor, which percent-encodes
	 * characters illegal in each component, such as spaces in the path. The URL's user-info goes
	 * in the second argument, and a port of -1 from a URL without one means no port.
	 */
	protected final URI escapeURI(URL requestUrl) throws URISyntaxException {

		String scheme = requestUrl.getProtocol();
		String authority = requestUrl.getUserInfo();
		String host = requestUrl.getHost();
		int port = requestUrl.getPort();
		String path = requestUrl.getPath();
		String query = requestUrl.getQuery();
		String fragment = requestUrl.getRef();

		URI uri = new URI(scheme, authority, host, port, path, query, fragment);
		return uri;
	}

	/**
	 * Concatenates backendUri and resourceUri, then a query of key=value pairs joined by & that
	 * always ends with sap-client. Example: options {$format=json} and client "100" give
	 * "$format=json&sap-client=100".
	 */
	private final URL buildURL() throws MalformedURLException,
			URISyntaxException {

		StringBuilder requestUrl = new StringBuilder();

		requestUrl.append(backendUri);
		requestUrl.append(resourceUri.toString());

		StringBuilder queryString = new StringBuilder();

		Set<Map.Entry<String, String>> queryOptionsEntries = queryOptions.entrySet();
		Iterator<Map.Entry<String, String>> entryIt = queryOptionsEntries.iterator();
		while (entryIt.hasNext()) {
			Map.Entry<String, String> entry = entryIt.next();
			String key = entry.getKey();
			String value = entry.getValue();
			queryString.append(key).append(EQUALS).append(value).append(AMPERSAND);
		}
		queryString.append(SAP_CLIENT_EQUALS).append(clientId);
		String intermediate = queryString.toString();

		// Passing the string as the query component makes toString prefix it with "?" and
		// percent-encode characters illegal in a query, while legal ones such as &, = and $ stay
		// unchanged; a space becomes %20.
		URI queryStringEscaper = new URI(null, null, null, intermediate, null);
		String escapedQueryString = queryStringEscaper.toString();

		requestUrl.append(escapedQueryString);

		URL url = new URL(requestUrl.toString());

		return url;
	}

	/**
	 * Maps the parser's error model into BackendError. Null input gives null, and a missing inner
	 * error gives a null InnerError. A null or empty detail list gives an InnerError with the
	 * transaction ID and null details. Otherwise each detail's code, message and severity are
	 * copied in their original order.
	 */
	private BackendError convertBackendError(ODataError odataError) {

		BackendError e = null;

		if (odataError != null) {

			ODataInnerError innerODataError = odataError.getInnerError();
			if (innerODataError == null) {

				e = new BackendError(odataError.getErrorCode(),
						odataError.getErrorMessage(), null);

			} else {

				List<ODataErrorDetail> oDataErrorDetails = innerODataError
						.getErrorDetails();
				if (oDataErrorDetails == null || oDataErrorDetails.isEmpty()) {

					InnerError innerError = new InnerError(
							innerODataError.getTransactionId(), null);

					e = new BackendError(odataError.getErrorCode(),
							odataError.getErrorMessage(), innerError);

				} else {

					List<ErrorDetail> errorDetails = new ArrayList<ErrorDetail>(
							oDataErrorDetails.size());

					for (ODataErrorDetail oDataErrorDetail : oDataErrorDetails) {

						String code = oDataErrorDetail.getCode();
						String message = oDataErrorDetail.getMessage();
						String severity = oDataErrorDetail.getSeverity();

						ErrorDetail errorDetail = new ErrorDetail(code,
								message, severity);
						errorDetails.add(errorDetail);
					}

					InnerError innerError = new InnerError(
							innerODataError.getTransactionId(), errorDetails);

					e = new BackendError(odataError.getErrorCode(),
							odataError.getErrorMessage(), innerError);
				}
			}
		}

		return e;
	}
	
	/**
	 * Subclasses send the request and build the typed Response, translating URI and I/O failures
	 * into the declared exceptions.
	 */
	public abstract Response<T> execute(RequestContext requestContext)
			throws DataFormatException, BackendConnectionException,
			AuthenticationException;
}
