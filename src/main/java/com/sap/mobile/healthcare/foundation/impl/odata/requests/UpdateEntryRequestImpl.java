/*
 * Builds and sends an OData update of one data entry as an HTTP PUT with an Atom XML body. Each
 * constructor checks the entry against the schema and appends the entry's address to the inherited
 * resourceUri. That address comes either from the entry's "edit" association, or from a collection
 * href plus a string key or a Key predicate. execute sends only when incrementalUpdate is false.
 * handleUpdate sends the PUT with the cached CSRF token; if the backend starts CSRF protection, it
 * runs the handshake and resends once, then checks the status and returns a Void response that
 * carries only the content length. Transport and URI errors from the HTTP client are wrapped into
 * BackendConnectionException.
 */
package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Key;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.impl.CSRFProtectionProtocolHandler;
import com.sap.mobile.healthcare.foundation.impl.DataEntryImpl;
import com.sap.mobile.healthcare.foundation.impl.RequestContext;
import com.sap.mobile.healthcare.foundation.impl.exceptions.CSRFProtectionException;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.DataEntryConverter;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.ODataEntryConverter;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.utils.ODataTypeParser;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.protocol.HttpContext;

/**
 * The Void type argument means no entity is parsed from the reply; callers get only metadata such
 * as the content length.
 */
public class UpdateEntryRequestImpl extends ODataRequest<Void> implements UpdateEntryRequest {

	private static final long serialVersionUID = -352042767915027304L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(UpdateEntryRequestImpl.class);

	/**
	 * The payload that is serialized on every send, so a later setEntry changes what the next
	 * execute transmits.
	 */
	private DataEntryImpl entry;
	/**
	 * Resolved once in the constructor from the entry's own type name. It drives the collection
	 * type match and, for Key addressing, the key predicate.
	 */
	private EntityType targetEntityType;
	/**
	 * Chooses the branch in execute; fixed at construction and exposed through
	 * isIncrementalUpdate.
	 */
	private boolean incrementalUpdate;

	/**
	 * Addresses the entry by its own edit link. For example, edit href "Patients('42')" makes
	 * resourceUri gain "/Patients('42')" after whatever the superclass put there.
	 */
	public UpdateEntryRequestImpl(final Schema schema, final ServiceDocument serviceDocument,
			final String backendUri, final String clientId, final DataEntry entry, final boolean incrementalUpdate) {
		super(schema, serviceDocument, backendUri, clientId);

		if (entry == null) {
			throw new IllegalArgumentException("Update entry must not be null.");
		}

		// The concrete type is required because the entry is cast below and its association is
		// cast to AssociationImpl.
		if (!(entry instanceof DataEntryImpl)) {
			throw new IllegalArgumentException("Unsupported DataEntry implementation.");
		}

		this.entry = (DataEntryImpl) entry;

		final String dataEntryType = this.entry.getEntityType();
		if (dataEntryType == null) {
			throw new IllegalArgumentException("DataEntry implementation did not contain data entry type information. Cannot derive OData type.");
		}

		// A type name that the schema does not know gives null here, which is rejected rather than
		// sent.
		targetEntityType = schema.getEntityType(dataEntryType);

		if (targetEntityType  == null) {
			throw new IllegalArgumentException("DataEntry implementation contained data entry type that is not supported (according to metadata).");
		}

		// The cast means getAssociation must return an AssociationImpl, or a ClassCastException is
		// thrown instead of the IllegalArgumentException below.
		final DataEntryImpl.AssociationImpl editLink = (DataEntryImpl.AssociationImpl)entry.getAssociation("edit");
		if (editLink == null) {
			throw new IllegalArgumentException("DataEntry did not contain edit link. Make sure all associations are added / attached to the input DataEntry.");
		}

		final String entryEditHref = editLink.getHref();
		resourceUri.append("/").append(entryEditHref);

		this.incrementalUpdate = incrementalUpdate;
	}

	/**
	 * Addresses the entry by a collection href plus a string key. Arguments are checked in the
	 * order association, key, entry, so with several bad arguments the association error is
	 * reported first.
	 */
	public UpdateEntryRequestImpl(final Schema schema, final ServiceDocument serviceDocument,
			final String backendUri, final String clientId,	final String key, final DataEntry entry,
			final DataEntry.Association association, final boolean incrementalUpdate) {

		super(schema, serviceDocument, backendUri, clientId);

		if (association == null) {
			throw new IllegalArgumentException("Association must not be null.");
		}
		if (!(association instanceof DataEntryImpl.AssociationImpl)) {
			throw new IllegalArgumentException("Unsupported Association implementation.");
		}

		if (key == null) {
			throw new IllegalArgumentException("EntryId must not be null.");
		}

		if (entry == null) {
			throw new IllegalArgumentException("Update entry must not be null.");
		}

		if (!(entry instanceof DataEntryImpl)) {
			throw new IllegalArgumentException("Unsupported DataEntry implementation.");
		}
		this.entry = (DataEntryImpl) entry;

		final String dataEntryType = this.entry.getEntityType();
		if (dataEntryType == null) {
			throw new IllegalArgumentException("DataEntry implementation did not contain data entry type information. Cannot derive OData type.");
		}
		targetEntityType = schema.getEntityType(dataEntryType);
		if (targetEntityType  == null) {
			throw new IllegalArgumentException("DataEntry implementation contained data entry type that is not supported (according to metadata).");
		}

		final DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl)association;
		final String targetCollection = associationImpl.getHref();
		// Maps the collection href to the entity type its entries must have; a href that is not a
		// known entity set yields null.
		final EntityType targetCollectionEntityType = schema.getEntitySetEntriesType(targetCollection);
		if (targetCollectionEntityType == null) {
			throw new IllegalArgumentException("Could not determine entity type of target collection. Possibly target collection is wrong.");
		}

		// Types are compared by fully qualified name, so an entry can only be written into a
		// collection declared for exactly its own type.
		final boolean targetEntityTypesDoNotMatch = !targetCollectionEntityType.getFullyQualifiedName().equals(targetEntityType.getFullyQualifiedName());
		if (targetEntityTypesDoNotMatch) {
			throw new IllegalArgumentException("Entity type of data entry does not match expected data entry type of collection.");
		}

		// The key is escaped before it goes into the URI. With href "Patients" and key k,
		// resourceUri gains "/Patients(" plus the escaped k plus ")".
		final String escapedKey = ODataTypeParser.escapeString(key);
		resourceUri.append("/").append(targetCollection).append("(").append(escapedKey).append(")");
		this.incrementalUpdate = incrementalUpdate;
	}

	/**
	 * Same checks as the string key form, but the key is a Key object that is turned into a
	 * predicate using the target entity type's metadata.
	 */
	public UpdateEntryRequestImpl(final Schema schema, final ServiceDocument serviceDocument,
			final String backendUri, final String clientId,	final Key key, final DataEntry entry,
			final DataEntry.Association association, final boolean incrementalUpdate) {

		super(schema, serviceDocument, backendUri, clientId);

		if (association == null) {
			throw new IllegalArgumentException("Association must not be null.");
		}
		if (!(association instanceof DataEntryImpl.AssociationImpl)) {
			throw new IllegalArgumentException("Unsupported Association implementation.");
		}

		if (key == null) {
			throw new IllegalArgumentException("EntryId must not be null.");
		}

		if (entry == null) {
			throw new IllegalArgumentException("Update entry must not be null.");
		}

		if (!(entry instanceof DataEntryImpl)) {
			throw new IllegalArgumentException("Unsupported DataEntry implementation.");
		}
		this.entry = (DataEntryImpl) entry;

		final String dataEntryType = this.entry.getEntityType();
		if (dataEntryType == null) {
			throw new IllegalArgumentException("DataEntry implementation did not contain data entry type information. Cannot derive OData type.");
		}
		targetEntityType = schema.getEntityType(dataEntryType);
		if (targetEntityType  == null) {
			throw new IllegalArgumentException("DataEntry implementation contained data entry type that is not supported (according to metadata).");
		}

		final DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl)association;
		final String targetCollection = associationImpl.getHref();
		final EntityType targetCollectionEntityType = schema.getEntitySetEntriesType(targetCollection);
		if (targetCollectionEntityType == null) {
			throw new IllegalArgumentException("Could not determine entity type of target collection. Possibly target collection is wrong.");
		}

		final boolean targetEntityTypesDoNotMatch = !targetCollectionEntityType.getFullyQualifiedName().equals(targetEntityType.getFullyQualifiedName());
		if (targetEntityTypesDoNotMatch) {
			throw new IllegalArgumentException("Entity type of data entry does not match expected data entry type of collection.");
		}

		final String keyPredicate = ODataEntryConverter.getKeyPredicate(key, targetEntityType, schema, serviceDocument);
		// The predicate is appended directly after the collection name, with no delimiters added
		// here.
		resourceUri.append("/").append(targetCollection).append(keyPredicate);
		this.incrementalUpdate = incrementalUpdate;
	}

	public boolean isIncrementalUpdate() {
		return incrementalUpdate;
	}

	/**
	 * Replaces only the payload. The entity type and resourceUri computed in the constructor are
	 * kept, and the new entry's type is not checked against them.
	 */
	@Override
	public void setEntry(final DataEntry data) {
		if (data == null) {
			throw new IllegalArgumentException("Update entry must not be null.");
		}

		if (!(data instanceof DataEntryImpl)) {
			throw new IllegalArgumentException("Unsupported DataEntry implementation.");
		}

		entry = (DataEntryImpl) data;
	}

	/**
	 * Incremental requests throw an unchecked UnsupportedOperationException that passes through
	 * these catch blocks to the caller unwrapped.
	 */
	@Override
	public Response<Void> execute(final RequestContext context) throws DataFormatException, BackendConnectionException, AuthenticationException {
		try {
			if (this.incrementalUpdate) {
				throw new UnsupportedOperationException("Incremental Update requests are currently not supported.");
			}
			else{
				return this.handleUpdate(context);
			}
		} catch (final ClientProtocolException e) {
			throw new BackendConnectionException("Error! Client Protocol Exception received from HTTP client. See enclosed exception.", e);
		} catch (final IOException e) {
			throw new BackendConnectionException("Error! IOException received from HTTP client. See enclosed exception.", e);
		} catch (final URISyntaxException e) {
			throw new BackendConnectionException("Error! URI Syntax exception received. Check your request URIs. See enclosed exception", e);
		}
	}

	/**
	 * Makes at most two PUTs: one with the token currently held by the shared handler, and one
	 * after a handshake if the backend asks for it.
	 */
	private Response<Void> handleUpdate(final RequestContext context) throws ClientProtocolException,
	DataFormatException, IOException, BackendConnectionException, URISyntaxException, AuthenticationException {

		final CSRFProtectionProtocolHandler csrfProtocolHandler = context.getCsrfProtocolHandler();
		// May be null; handleUpdateRequest then sends the PUT without a token header.
		Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();

		HttpResponse httpResponse = this.handleUpdateRequest(context, csrfTokenHeader);

		// If the backend initiated CSRF protection, perform the handshake and resend with the new token
		final boolean csrfProtectionInitiated = csrfProtocolHandler.isCSRFInitiation(httpResponse);
		if (csrfProtectionInitiated) {
			// The first response's body is consumed before the same client sends the second
			// request.
			CSRFProtectionProtocolHandler.consumeBody(httpResponse);
			try {
				// Refreshes the token in the handler from the context, so later requests that use
				// that handler see the new header.
				csrfProtocolHandler.handleCSRFProtectionHandshake();
				csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
			}
			catch(final CSRFProtectionException e){
				logger.error("Error! The CSRF handshake failed. See exception stack trace.", e);
				// Handshake failures surface as a backend connection error, with the cause kept.
				throw new BackendConnectionException(e);
			}

			// The retry's response replaces the first one. It is not tested for CSRF initiation
			// again, so a second initiation goes straight to the status check.
			httpResponse = this.handleUpdateRequest(context, csrfTokenHeader);
		}

		// Only the final response's status is checked, and only after any CSRF retry.
		checkHttpResponseCode(httpResponse);

		return handleUpdateResponse(httpResponse);
	}

	/**
	 * Builds a new HttpPut on each call, so the retry serializes the entry again with the current
	 * headers.
	 */
	private HttpResponse handleUpdateRequest(final RequestContext context, final Header csrfTokenHeader)
	throws DataFormatException, ClientProtocolException, IOException, URISyntaxException {
		final URI requestUri = this.getRequestUri();
		final HttpClient httpClient = context.getHttpClient();
		final HttpContext httpContext = context.getHttpContext();

		final HttpPut httpPut = new HttpPut(requestUri);
		final Header contentTypeHeader = new BasicHeader("content-type", "application/atom+xml;charset=utf-8");
		httpPut.setHeader(contentTypeHeader);

		final Header xRequestedHeader = new BasicHeader("X-Requested-With", "XMLHttpRequest");
		httpPut.setHeader(xRequestedHeader);

		// Set HTTP accept header to Atom
		final Header acceptHeader = new BasicHeader("accept", "application/atom+xml, application/atomsvc+xml, application/xml");
		httpPut.setHeader(acceptHeader);

		if (csrfTokenHeader != null){
			httpPut.setHeader(csrfTokenHeader);
		}

		// Serialization uses the current entry field, so a setEntry between calls changes the
		// body.
		final String payloadXml = DataEntryConverter.getODataXML(schema, serviceDocument, entry);
		// The guard keeps the truncated string from being built when FINE logging is off.
		if (logger.isLoggable(Level.FINE)) {
			logger.debug("Converted Data Entry XML is: " + truncateString(payloadXml));
		}

		final HttpEntity putBody = new StringEntity(payloadXml, "UTF-8");
		httpPut.setEntity(putBody);

		logger.info("Sending HTTP PUT request: " + httpPut.getRequestLine());
		// The response is returned with its body unread; the caller must consume it.
		final HttpResponse httpResponse = httpClient.execute(httpPut, httpContext);

		return httpResponse;
	}

	/**
	 * Runs after the status check, and only logs and measures the reply; the body is not parsed.
	 */
	private Response<Void> handleUpdateResponse(final HttpResponse httpResponse) throws ClientProtocolException,
	DataFormatException, BackendConnectionException, IOException {
		final org.apache.http.HttpEntity responseContents = httpResponse.getEntity();
		final Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");

		final String contentType;
		if (contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		} else {
			contentType = "unknown";
		}

		final long responseSize;
		if (responseContents != null) {
			// HttpEntity reports a negative length when it is unknown, such as for chunked
			// replies, and that value is passed on unchanged. A missing entity counts as 0.
			responseSize = responseContents.getContentLength();
		} else {
			responseSize = 0;
		}

		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:    " + httpResponse.getStatusLine().toString());
		logger.info("Response Mime Type:      " + contentType);
		logger.info("Response Content Length: " + responseSize);
		// Logs the entity object's toString, not the body text.
		logger.info("Response Content:        " + responseContents);
		logger.info("------------------------------------------------------------");

		// OData expects 204 for a successful PUT. Other success codes only produce a warning and
		// still return a normal response.
		final boolean noContentSentBack = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT;

		// No payload should have been sent by server
		if (!noContentSentBack) {
			logger.warn("Server indicated no error, but UPDATE response code was not 204 (No Content)!");
		}

		// The response carries no data, only the length found above.
		final ResponseImpl<Void> response = new ResponseImpl<Void>();
		response.setContentLength(responseSize);
		return response;
	}

	/**
	 * Sends the update as an HTTP MERGE instead of a PUT and follows the same status check and
	 * length handling as the PUT path.
	 */
	private Response<Void> handleIncrementalUpdate(final RequestContext context) throws ClientProtocolException, IOException, AuthenticationException, BackendConnectionException, URISyntaxException {
		URI requestUri;
		requestUri = this.getRequestUri();
		final HttpClient httpClient = context.getHttpClient();
		final HttpContext httpContext = context.getHttpContext();

		// MERGE is sent as a generic request against the target host
		BasicHttpEntityEnclosingRequest httpMerge = new BasicHttpEntityEnclosingRequest("MERGE", requestUri.toString(), new ProtocolVersion("HTTP", 1, 1));
		final Header contentTypeHeader = new BasicHeader("content-type", "application/atom+xml;charset=utf-8");
		httpMerge.setHeader(contentTypeHeader);

		final String xml = "";
		final HttpEntity putBody = new StringEntity(xml, "UTF-8");
		httpMerge.setEntity(putBody);

		logger.info("Sending HTTP MERGE request: " + httpMerge.getRequestLine());

		// Built from the request URI. With no explicit port, getPort returns -1 and HttpHost falls
		// back to the scheme's default port.
		final HttpHost httpHost = new HttpHost(requestUri.getHost(), requestUri.getPort(), requestUri.getScheme());
		final HttpResponse httpResponse = httpClient.execute(httpHost, httpMerge, httpContext);

		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:  " + httpResponse.getStatusLine().toString());
		logger.info("------------------------------------------------------------");

		// The status is checked before the entity is read, so failures never reach the length
		// calculation.
		checkHttpResponseCode(httpResponse);
		final org.apache.http.HttpEntity responseContents = httpResponse.getEntity();

		final long l;
		// As in handleUpdateResponse, a missing entity gives a length of 0, and an unknown length
		// stays negative.
		if (responseContents != null) {
			l = responseContents.getContentLength();
		} else {
			l = 0;
		}

		final ResponseImpl<Void> response = new ResponseImpl<Void>();
		response.setContentLength(l);
		return response;
	}
}
