/*
 * Uploads one binary blob with an HTTP POST to a binary URI that is either a path under the
 * backend or a full URL. execute first sends the request with any stored CSRF token. If the server
 * answers with a CSRF initiation, it discards that reply, runs the handshake and sends the same
 * POST once more with the new token. The final response goes through the base class status check
 * and becomes a Void Response that carries only the content length. setData and setBase64Encode
 * change the blob and the body encoding used by later sends.
 */
package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import android.util.Base64;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.CSRFProtectionProtocolHandler;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.requests.CreateBinaryRequest;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

public class CreateBinaryRequestImpl extends ODataRequest<Void> implements CreateBinaryRequest {

	private static final long serialVersionUID = 70477393337333824L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(CreateBinaryRequestImpl.class);

	private Blob binary;
	private String binaryUri;
	/**
	 * When true the body is sent as Base64 text; by default raw bytes are sent.
	 */
	private boolean base64Encode = false;
	
	/**
	 * A relative binaryUri (leading slash) is appended to resourceUri, so the base builder adds
	 * the backend address and sap-client. An absolute one is left out of resourceUri and used
	 * as-is by getRequestUri.
	 */
	public CreateBinaryRequestImpl(
			Schema schema,
			ServiceDocument serviceDocument,
			String backendUri,
			String clientId,
			Blob binary,
			String binaryUri) {

		super(schema, serviceDocument, backendUri, clientId);

		if (binary == null) {
			throw new IllegalArgumentException("Binary must not be null.");
		}
		
		if (binaryUri == null) {
			throw new IllegalArgumentException("Binary URI must not be null.");
		}
		
		this.binary = binary;
		this.binaryUri = binaryUri;
		
		if (isRelativeURI(binaryUri)) {
			resourceUri.append(binaryUri);
		}
	}

	@Override
	public void setData(Blob binary) {
		if (binary == null) {
			throw new IllegalArgumentException("Binary must not be null.");
		}
		this.binary = binary;
	}

	/**
	 * Absolute binary URIs bypass the base builder, so no sap-client parameter or query options
	 * are added. The string goes through URL.toURI, which throws URISyntaxException for characters
	 * illegal in a URI, such as spaces.
	 */
	@Override
	public URI getRequestUri() throws URISyntaxException, MalformedURLException {
		URI requestUri;
		if (isRelativeURI(binaryUri)) {
			requestUri = super.getRequestUri();
		} else {
			URL unescapedUri = new URL(binaryUri);
			requestUri = unescapedUri.toURI();
		}
		return requestUri;
	}
	
	@Override
	public void setBase64Encode(boolean encode) {
		this.base64Encode = encode;
	}

	@Override
	public Response<Void> execute(RequestContext requestContext)
			throws DataFormatException, BackendConnectionException,
			AuthenticationException {

		try {
			CSRFProtectionProtocolHandler csrfProtocolHandler = requestContext
					.getCsrfProtocolHandler();

			// Get any CSRF protection token headers we may have received earlier.
			Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();

			// The first send carries no token header when getCSRFTokenHeader returns null.
			HttpResponse httpResponse = handleCreateBinaryRequest(requestContext,
					csrfTokenHeader);

			boolean csrfProtectionInitiated = csrfProtocolHandler
					.isCSRFInitiation(httpResponse);

			if (csrfProtectionInitiated) {
				// The first reply is discarded; only the retried response is status-checked and
				// returned.
				CSRFProtectionProtocolHandler.consumeBody(httpResponse);
				// The server has initiated CSRF protection handshake. Perform
				// handshake.
				try {
					csrfProtocolHandler.handleCSRFProtectionHandshake();
					csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
				} catch (CSRFProtectionException e) {
					logger.error("Error! The CSRF handshake failed. See exception stack trace.", e);
					throw new BackendConnectionException(e);
				}

				// Re-send request, now including the 'legitimation'.
				httpResponse = handleCreateBinaryRequest(requestContext,
						csrfTokenHeader);
			}

			// The finally block consumes the body whether the status check throws or the response
			// is built. On error statuses the body may already have been read by
			// parseBackendError.
			try {
				checkHttpResponseCode(httpResponse);
				return handleCreateBinaryResponse(httpResponse);
			} finally {
				CSRFProtectionProtocolHandler.consumeBody(httpResponse);
			}

		} catch (ClientProtocolException e) {
			// Must stay before the IOException catch, because ClientProtocolException is a
			// subclass of IOException.
			throw new BackendConnectionException(
					"Error! Client Protocol Exception received from HTTP client. See enclosed exception.",
					e);
		} catch (IOException e) {
			// MalformedURLException from URI building or from checkHttpResponseCode is an
			// IOException, so it also ends up here.
			throw new BackendConnectionException(
					"Error! IOException received from HTTP client. See enclosed exception.",
					e);
		} catch (URISyntaxException e) {
			throw new BackendConnectionException(
					"Error! URI Syntax exception received. Check your request URIs. See enclosed exception",
					e);
		}
	}

	/**
	 * Validates the blob on every send, the CSRF retry included, throwing DataFormatException for
	 * a null mime type or null data.
	 */
	private HttpResponse handleCreateBinaryRequest(
			RequestContext requestContext, Header csrfTokenHeader)
			throws DataFormatException, ClientProtocolException, IOException,
			URISyntaxException {
		
		String mimeType = binary.getMimeType();
		if (mimeType == null) {
			throw new DataFormatException("No mime type set for binary upload.");
		}
		
		byte[] binaryData = binary.getBinaryData();
		if (binaryData == null) {
			throw new DataFormatException("Binary upload data is null!");
		}

		URI requestUri = getRequestUri();
		HttpClient httpClient = requestContext.getHttpClient();
		HttpContext httpContext = requestContext.getHttpContext();
		HttpPost httpPost = new HttpPost(requestUri);
		// The content type is the blob's mime type even when the body is sent as Base64 text.
		Header contentTypeHeader = new BasicHeader("content-type", mimeType);
		httpPost.setHeader(contentTypeHeader);

		Header xRequestedHeader = new BasicHeader("X-Requested-With",	"XMLHttpRequest");
		httpPost.setHeader(xRequestedHeader);

		if (csrfTokenHeader != null) {
			httpPost.setHeader(csrfTokenHeader);
		}
		
		HttpEntity postBody;
		if (base64Encode) {
			// Base64.DEFAULT inserts line breaks into the output, and the text is sent as a UTF-8
			// string entity.
			String base64data = Base64.encodeToString(binaryData, Base64.DEFAULT);
			postBody = new StringEntity(base64data, "UTF-8");
		} else {
			postBody = new ByteArrayEntity(binaryData);
		}
		httpPost.setEntity(postBody);

		logger.info("Sending HTTP POST request: " + httpPost.getRequestLine());
		// Uses the client and HttpContext supplied by the request context, so state held in that
		// context spans both the first send and the retry.
		HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);

		return httpResponse;
	}

	/**
	 * Reads no body content. The content length is -1 when the entity reports it as unknown and 0
	 * when there is no entity, and it is the only value set on the returned Response. Logging the
	 * entity prints its toString, not its bytes.
	 */
	private Response<Void> handleCreateBinaryResponse(
			HttpResponse httpResponse)
			throws ClientProtocolException, DataFormatException,
			BackendConnectionException, IOException {

		HttpEntity responseContents = httpResponse.getEntity();
		Header contentTypeHeader = httpResponse.getFirstHeader(HEADER_CONTENT_TYPE);
		String contentType;
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		} else {
			contentType = "unknown";
		}

		long contentLength;
		if (responseContents != null) {
			contentLength = responseContents.getContentLength();
		} else {
			contentLength = 0;
		}

		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:    "
				+ httpResponse.getStatusLine().toString());
		logger.info("Response Mime Type:      " + contentType);
		logger.info("Response Content Length: " + contentLength);
		logger.info("Response Content:        " + responseContents);
		logger.info("------------------------------------------------------------");

		ResponseImpl<Void> response = new ResponseImpl<Void>();
		response.setContentLength(contentLength);

		return response;
	}
}
