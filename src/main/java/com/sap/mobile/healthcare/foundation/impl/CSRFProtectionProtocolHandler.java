package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * This class contains the methods necessary to handle the HTTP calls necessary 
 * in order to initiate a CSRF Protection Handshake.
 * 
 *
 */
public class CSRFProtectionProtocolHandler {
	
	/** 
	 * Logger
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(
			CSRFProtectionProtocolHandler.class);
	
	/**
	 * The constant for the HTTP Header key that stores information on the CSRF Protection.
	 */
	private static final String HTTP_CSRF_TOKEN_HEADER = "X-CSRF-Token";
	
	/**
	 * The constant for the HTTP Header value that indicates CSRF Protection.
	 */
	private static final String HTTP_CSRF_TOKEN_HEADER_VALUE_REQUIRED = "Required";
	
	/**
	 * The constant for the HTTP Header value to indicate that a new CSRF Token is to be 
	 * fetched from the backend.
	 */
	private static final String HTTP_CSRF_TOKEN_HEADER_VALUE_FETCH = "Fetch";
	
	/**
	 * The HTTPClient that is to be used to communicate with the backend.
	 */
	private HttpClient client;
	
	/**
	 * The URI of the call this CSRF Protection related request is being used in combination with.
	 */
	private String tokenRequestUri;
	
	/** 
	 * The CSRF Protection Token that is to be used to identify this application and help prevent
	 * CSRF.
	 */
	private String csrfToken;
	
	/**
	 * The HTTP Context to be used in combination with all HTTP interactions in the CSRF
	 * Protection handshake.
	 */
	private HttpContext httpContext;
	
	/**
	 * The Constructor for this CSRFProtectionProtocolHandler.
	 * 
	 * @param client The HTTPClient that is to be used in submission of requests to the backend.
	 * @param context The HTTP Context used for the requests of the CSRF Protection handshake.
	 * @param tokenRequestUri The URI where the request for the CSRF Protection Token is to be 
	 * 			send. This is necessary as the response of that is most likely not the request 
	 * 			with which the CSRF Protection handshake was initiated.
	 */
	public CSRFProtectionProtocolHandler(
			final HttpClient client, 
			final HttpContext context,
			final String tokenRequestUri) {
		
		if (client == null) {
			throw new IllegalArgumentException("Error! HttpClient instance may not be null.");
		}
		
		if (tokenRequestUri == null) {
			throw new IllegalArgumentException("Error! CSRF Token request URI instance " + 
					"may not be null.");
		}
		
		if (context == null) {
			throw new IllegalArgumentException("Error! HttpContext instance may not be null.");
		}
		
		this.client = client;
		this.tokenRequestUri = tokenRequestUri;
		this.httpContext = context;
	}
	
	/**
	 * This method checks for the first header named "X-CSRF-Token" and returns true, if the
	 * response status is 403 and this header is set and has a value of "Required". Otherwise
	 * this method returns false.
	 * 
	 * @param httpResponse The HTTP Response to inspect.
	 * 
	 * @return Returns true, if the status is 403 and for the first header named "X-CSRF-Token"
	 * 			the value "Required" is set, false otherwise.
	 */
	public boolean isCSRFInitiation(final HttpResponse httpResponse) {
		boolean isInitiation = false;
		
		StatusLine responseStatusLine = httpResponse.getStatusLine();
		
		// Only a 403 can start a handshake; any other status returns false without looking at
		// headers.
		if (responseStatusLine.getStatusCode() != HttpStatus.SC_FORBIDDEN) {
			
			logger.debug("Response status code is NOT 403. This is no CSRF counter measure " + 
					"initiation. Returning false.");
			
			return isInitiation;
		}
		
		// Only the first X-CSRF-Token header is considered; further headers with the same name are
		// ignored.
		Header csrfTokenHeader = httpResponse.getFirstHeader(HTTP_CSRF_TOKEN_HEADER);
		
		if (csrfTokenHeader == null) {
			logger.debug("CSRF Token Header is not present. This is no CSRF counter measure " + 
					"initiation. Returning false.");
			return isInitiation;
		}
		
		String csrfTokenHeaderValue = csrfTokenHeader.getValue();
		
		// The comparison ignores case, so "required" or "REQUIRED" also count, and a header with a
		// null value returns false rather than throwing.
		if (!HTTP_CSRF_TOKEN_HEADER_VALUE_REQUIRED.equalsIgnoreCase(csrfTokenHeaderValue)) {
			logger.debug("CSRF Token Header Value is not \"Required\". This is no CSRF " + 
					"counter measure initiation. Returning false.");
			
			return isInitiation;
		}
		
		isInitiation = true;
		
		return isInitiation;
	}
	
	/**
	 * Reads a response's body to its end, if it has one, so that its pooled connection is freed.
	 */
	public static void consumeBody(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			entity.consumeContent();
		}
	}

	/**
	 * This method executes a CSRF Protection handshake. The result of a successfully completed
	 * CSRF Handshake is a CSRF Protection token that may and must be used for all further
	 * interactions with the system. Thus, after performing a successful handshake, the instance
	 * of this class allows retrieving the token via {@link #getCSRFProtectionToken()} and
	 * CSRF protection headers via {@link #getCSRFTokenHeader()}.
	 * 
	 * 
	 * @throws ClientProtocolException In the event of a problem with the HTTP protocol.
	 * @throws IOException In case of a problem or the connection was aborted.
	 * @throws CSRFProtectionException In case of a problem with the CSRF Protection handshake.
	 */
	public void handleCSRFProtectionHandshake() 
			throws ClientProtocolException, IOException, CSRFProtectionException {
		
		// The token is fetched from the configured token URI, not from the request that received
		// the 403, since that response usually does not carry a token.
		HttpGet httpGet = new HttpGet(tokenRequestUri);
		
		// Sending "Fetch" asks the backend to issue a new token in the response header of the same
		// name.
		httpGet.setHeader(HTTP_CSRF_TOKEN_HEADER, HTTP_CSRF_TOKEN_HEADER_VALUE_FETCH);
		
		logger.info("Sending HTTP GET Request (CSRF Handshake): " + httpGet.getRequestLine());
		
		// The shared context is passed so that session state such as cookies set here stays with
		// later requests; a token may be bound to that session.
		HttpResponse httpResponse = this.client.execute(httpGet, this.httpContext);
		// The token travels in a header, so the body is only read to free the connection.
		consumeBody(httpResponse);
		
		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line (CSRF Handshake):  " + 
				httpResponse.getStatusLine().toString());
		logger.info("------------------------------------------------------------");
		
		StatusLine responseStatusLine = httpResponse.getStatusLine();
		
		int responseStatusCode = responseStatusLine.getStatusCode();
		
		// Any status other than 200, including other 2xx codes, counts as a failed handshake.
		if (responseStatusCode != HttpStatus.SC_OK) {
			logger.error("The CSRF Protection handshake failed with HTTP Status Code: " 
					+ responseStatusCode);
			throw new CSRFProtectionException("The CSRF Protection handshake failed " + 
					"with HTTP Status Code: "  + responseStatusCode);
		}
		
		Header csrfTokenHeader = httpResponse.getFirstHeader(HTTP_CSRF_TOKEN_HEADER);
		
		if (csrfTokenHeader == null) {
			logger.error("The CSRF Protection handshake failed. The header containing the token " +
					"was not set.");
			
			throw new CSRFProtectionException("The CSRF Protection handshake failed. " + 
					"The header containing the token " +
					"was not set.");
		}
		
		// The token is stored before validation, so after a failed empty-token check the field may
		// hold an empty string instead of the previous token.
		this.csrfToken = csrfTokenHeader.getValue();
		
		// An empty value is rejected as well as a missing one, because a blank header cannot
		// authorize later requests.
		if (this.csrfToken == null || this.csrfToken.isEmpty()) {
			logger.error("The CSRF Protection handshake failed. The token was not " +
					"set.");
			throw new CSRFProtectionException("The CSRF Protection handshake failed. " + 
					"The token was not set.");
		}
	}
	
	/**
	 * Returns the CSRF Protection Token (that should be) set as the value for the header "X-CSRF-Token" 
	 * (available via {@link #getCSRFTokenHeader()}.
	 * 
	 * @return The String-representation of the Token that was received from the backend.
	 */
	public String getCSRFProtectionToken() {
		
		return this.csrfToken;
	}
	
	/**
	 * Returns the HTTP Header for the CSRF protection mechanism for the current request. This
	 * requires in advance a successful execution of a {@link #handleCSRFProtectionHandshake()}
	 * to work with.
	 * 
	 * @return The CSRF Protection Token header, or null if no token has been received yet.
	 */
	public Header getCSRFTokenHeader() {
		// Returns null until a handshake has stored a token; an empty token left behind by a
		// failed handshake still produces a header.
		if (this.csrfToken == null) {
			return null;
		}
		
		// A new header object is built on each call from the current token.
		return new BasicHeader(HTTP_CSRF_TOKEN_HEADER, csrfToken);
	}
}
