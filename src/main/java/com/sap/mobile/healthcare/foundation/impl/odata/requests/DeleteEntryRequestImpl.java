package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.CSRFProtectionProtocolHandler;
import com.sap.mobile.healthcare.foundation.impl.DataEntryImpl;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.requests.DeleteEntryRequest;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Implements a request for deleting an existing Entry in the Backend.
 *
 */
public class DeleteEntryRequestImpl extends ODataRequest<Void> implements DeleteEntryRequest {

	private static final long serialVersionUID = -8353912182906994010L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(DeleteEntryRequestImpl.class);
	private DataEntryImpl entry;
	
	/**
	 * Constructor for initializing an Entry DELETE Request with mandatory parameters.
	 * In order for the entry to be deleted on the OData Backend, it must contain an edit link
	 * to the entity that should be deleted. The entry is thus only used to obtain the edit link
	 * URI for deleting the entry.
	 * 
	 * @param schema the schema containing definitions for entries of the given entry param.
	 * @param serviceDocument the service document describing the service for the collection.
	 * @param backendUri root URI of the OData Backend.
	 * @param clientId the client ID for the client on the Backend.
	 * @param entry the data entry to be deleted on the backend. Must contain an entity-related link
	 * to the entity to be deleted on the Backend. 
	 * @throws IllegalArgumentException in case the <code>entry</code> is null.
	 */
	public DeleteEntryRequestImpl(Schema schema, ServiceDocument serviceDocument, String backendUri, String clientId,
									DataEntry entry) {
		super(schema, serviceDocument, backendUri, clientId);
		if(entry == null)
			throw new IllegalArgumentException("DataEntry instance must not be null.");
		if( !(entry instanceof DataEntryImpl) )
			throw new IllegalArgumentException("Unsupported DataEntry implementation.");
		
		this.entry = (DataEntryImpl) entry;
		
		//"edit" link relation uri refers to the entity so that then the delete method may be 
		//issued on that entity.
		DataEntryImpl.AssociationImpl editLink = (DataEntryImpl.AssociationImpl) entry.getAssociation("edit");
		// Entries built locally without an edit link cannot be deleted, so construction fails
		// early instead of sending a wrong request.
		if(editLink == null)
			throw new IllegalArgumentException("DataEntry did not contain edit link. "
					+ "Cannot delete entry. Make sure all associations are added / attached to the input DataEntry." );
		String entryEditHref  = editLink.getHref();
		
		// The edit href is appended to the base resource path, and the DELETE goes to that entity.
		resourceUri.append("/").append(entryEditHref);
	}


	@Override
	public Response<Void> execute(RequestContext context) throws DataFormatException, BackendConnectionException, AuthenticationException {
		try {
			CSRFProtectionProtocolHandler csrfProtocolHandler = context.getCsrfProtocolHandler();
			Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
			
			HttpResponse httpResponse = handleDeleteRequest(context, csrfTokenHeader);
			
			// The handshake and retry follow the same pattern as the create request; the DELETE is
			// sent at most twice.
			boolean csrfProtectionInitiated = csrfProtocolHandler.isCSRFInitiation(httpResponse);
			if(csrfProtectionInitiated) {
				CSRFProtectionProtocolHandler.consumeBody(httpResponse);
				try {
					csrfProtocolHandler.handleCSRFProtectionHandshake();
					csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
				}
				catch (CSRFProtectionException e) {
					logger.error("Error! The CSRF handshake failed. See exception stack trace.", e);
					throw new BackendConnectionException(e);
				}
				
				//repeat the request with the token obtained from the handshake
				httpResponse = handleDeleteRequest(context, csrfTokenHeader);
			}

			// The status is checked only after the possible retry, so a first response that
			// started the CSRF handshake is not reported as an error.
			checkHttpResponseCode(httpResponse);
			return handleDeleteResponse(httpResponse);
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
	}
	
	
	private HttpResponse handleDeleteRequest(RequestContext context, Header csrfTokenHeader) throws DataFormatException, ClientProtocolException, IOException, URISyntaxException {

		URI requestUri = getRequestUri();

		HttpClient httpClient = context.getHttpClient();
		HttpContext httpContext = context.getHttpContext();
		
		HttpDelete httpDelete = new HttpDelete(requestUri);
		// No content-type or body is set, because a DELETE carries no payload.
		Header xRequestedHeader = new BasicHeader("X-Requested-With", "XMLHttpRequest");
		httpDelete.setHeader(xRequestedHeader);
		
		if(csrfTokenHeader != null) {
			httpDelete.setHeader(csrfTokenHeader);
		}
		
		logger.info("Sending HTTP DELETE request: "+httpDelete.getRequestLine());
		HttpResponse httpResponse = httpClient.execute(httpDelete, httpContext);

		return httpResponse;
	}
	
	
	private Response<Void> handleDeleteResponse(HttpResponse httpResponse) throws ClientProtocolException, DataFormatException, BackendConnectionException, IOException {

		HttpEntity responseContents = httpResponse.getEntity();
		Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
		
		String contentType;
		if(contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		}
		else {
			contentType = "unknown";
		}
		
		long responseSize;
		if(responseContents != null) {
			responseSize = responseContents.getContentLength();
		}
		else {
			responseSize = 0;
		}
		
		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:    " + httpResponse.getStatusLine().toString());
		logger.info("Response Mime Type:      " + contentType);
		logger.info("Response Content Length: " + responseSize);
		logger.info("Response Content:        " + responseContents);
		logger.info("------------------------------------------------------------");
		
		// Any status that passes checkHttpResponseCode counts as success; a non-204 status only
		// logs a warning.
		boolean deleteSuccessful = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT;
		if(!deleteSuccessful) {
			logger.warn("Server indicated no error, but DELETE response code was not 204 (No Content)!");
		}
		
		// The response carries no data, only the length logged above.
		ResponseImpl<Void> response = new ResponseImpl<>();
		response.setContentLength(responseSize);
		
		return response;
	}

}
