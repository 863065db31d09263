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
import com.sap.mobile.healthcare.foundation.impl.odata.utils.DataEntryConverter;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

/**
 * Implements a CREATE / INSERT Request which inserts a new Entry into the Backend. 
 *
 */
public class CreateEntryRequestImpl extends ODataRequest<DataEntry> implements CreateEntryRequest {

	private static final long serialVersionUID = -5878476674105035256L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(CreateEntryRequestImpl.class);
	private DataEntryImpl entry;
	private EntityType targetEntityType;
	
	/**
	 * Constructor for use when an entry is to be created inside a Collection in the Backend.
	 * @param schema the OData Schema containing definitions for the validating the {@link DataEntry} from parameter <code>data</code>.
	 * @param serviceDocument the service document describing the service for the collection
	 * @param backendUri the OData service root URI.
	 * @param clientId the client ID for the client on the Backend.
	 * @param entry the {@link DataEntry} representing the entity to be created. Must not be null.
	 * @param collection the name of the collection to insert the entry into. Must not be null.
	 * @throws IllegalArgumentException in case {@link DataEntry} parameter <code>data</code> is null or of the wrong implementation of the interface.<br><br>Thrown and in case there is no {@link EntityType} registered for the collection name specified with parameter <code>collection</code> in the {@link Schema} passed as parameter <code>schema</code>.<br><br> 
	 */
	public CreateEntryRequestImpl(Schema schema, ServiceDocument serviceDocument, String backendUri, String clientId,
									DataEntry entry, String collection) {
		// The base constructor runs first, so resourceUri already holds the prefix it builds and
		// the collection name is appended after it.
		super(schema, serviceDocument, backendUri, clientId);
		
		if(entry == null)
			throw new IllegalArgumentException("DataEntry must not be null.");
		// Only DataEntryImpl is accepted because the conversion to OData XML and the entity type
		// lookup below work on that class.
		if( !(entry instanceof DataEntryImpl) )
			throw new IllegalArgumentException("Wrong DataEntry implementation.");
		
		this.entry = (DataEntryImpl) entry;
		
		//obtain EntityType for the given collection
		EntityType collectionEntityType = schema.getEntitySetEntriesType(collection);
		// A collection name unknown to the schema ends construction here, before resourceUri is
		// changed.
		if(collectionEntityType == null)
			throw new IllegalArgumentException("Could not determine entity type (metadata) of collection.");
		
		this.targetEntityType = collectionEntityType;
		
		String entryType = this.entry.getEntityType();
		// The entry's entity type must match the collection's fully qualified type exactly; a
		// short name or a different case is rejected.
		if( !entryType.equals(targetEntityType.getFullyQualifiedName()) )
			throw new IllegalArgumentException("Target collection's entity type does not match that of DataEntry.");
		
		// For a collection named Patients the resource path gains "/Patients", so the POST goes to
		// the collection itself.
		resourceUri.append("/").append(collection);
	}

	/**
	 * Constructor for use when an Entry (representing an Entity) is to be created in the Backend, and is to be
	 * associated with an already existing entity. In particular this constructor is meant to be used when an 
	 * Entity needs to be created within a Navigation Property (OData Definition) of an already existing entity.
	 * <br><br> To have an entity created "nested" within a navigation property of another entity  
	 * In order to create a 1-to-1 relationship with an already existing entity, pass an {@link DataEntry.Association}
	 * that was obtained from the existing entity before by using {@link DataEntry#getAssociation(String)}.
	 * @param schema the OData Schema of the Backend containing definitions of the entities.
	 * @param serviceDocument the service document describing the service for the collection
	 * @param backendUri the root URI of the OData Service 
	 * @param clientId the client ID for the client on the Backend.
	 * @param association the association (navigation property on the OData level / backend definition)
	 * in which an Entry representing an entity is to be created. <b/>Obtain this {@link DataEntry.Association} object 
	 * from an already existing entry using the {@link DataEntry#getAssociation(String)} method.
	 * @param entry the {@link DataEntry} representing the entity to be created inside the association.
	 * @throws IllegalArgumentException in case any of the parameters (<code>association</code> and <code>entry</code>)
	 * is <code>null</code>, in case the given <code>association</code> or {@link DataEntry} parameter
	 * (<code>entry</code>) are not of the supported implementation of the interface.<br><br>
	 * Thrown also in case no {@link EntityType} (metadata) could be found for the given <code>association</code>.
	 */
	public CreateEntryRequestImpl(Schema schema, ServiceDocument serviceDocument, String backendUri, String clientId,
									DataEntry.Association association, DataEntry entry) {
		super(schema, serviceDocument, backendUri, clientId);
		
		if(association == null)
			throw new IllegalArgumentException("Association must not be null.");
		if(entry == null)
			throw new IllegalArgumentException("DataEntry must not be null.");
		
		// The href and target type are read from AssociationImpl below, so any other Association
		// implementation is rejected.
		if( !(association instanceof DataEntryImpl.AssociationImpl) )
			throw new IllegalArgumentException("Wrong Association implementation.");
		if( !(entry instanceof DataEntryImpl) )
			throw new IllegalArgumentException("Wrong DataEntry implementation.");
		
		this.entry = (DataEntryImpl) entry;
		
		DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl) association;
		
		// The target type comes from the association rather than the entry, so the check below
		// keeps entry and navigation property consistent.
		String associationEntityType = associationImpl.getTargeEntityType();
		this.targetEntityType = schema.getEntityType(associationEntityType);
		
		if(this.targetEntityType == null)
			throw new IllegalArgumentException("No entity type (metadata) found for association. Possibly association is wrong.");
		
		String entryType = this.entry.getEntityType();
		if( !entryType.equals(targetEntityType.getFullyQualifiedName()) )
			throw new IllegalArgumentException("Target Association's entity type does not match that of DataEntry.");
		
		String associationHref = associationImpl.getHref();
		// The association href is appended as is, so the POST targets the navigation property of
		// the existing entity.
		resourceUri.append("/").append(associationHref);
	}
	
	/**
	 * Inlines (embeds / nests) a given List of {@link DataEntry}'s into a {@link DataEntry.Association} being identified 
	 * by the name of the property ("navigation property").
	 * Meant to be used with Association like a many-to-many relation, where the entries of the relation contain
	 * info. about the relation itself. This info. is stored in the entry's link element in the Atom Feed, and
	 * this is represented by a {@link DataEntry} object.<br><br> 
	 * If the given navigation property defines a relation which already exists in the current DataEntry instance
	 * all of the given entries are added as a link to the already existing {@link DataEntry.Association}. If the relation
	 * does not exist, it is created using a {@link DataEntryImpl.DataEntryFactory} for the current schema and service document.   
	 * 
	 * @param navigationProperty inline {@link DataEntry}'s identified by this name of the Navigation property 
	 * (/association in OData).
	 * @param entries the List of {@link DataEntry}'s to inline
	 * @return the current object to support "method-cascading".
	 * @throws IllegalArgumentException when navigationProperty is null
	 */
	@Override
	public CreateEntryRequest inline(String navigationProperty, List<DataEntry> entries) {
		if(navigationProperty == null)
			throw new IllegalArgumentException("Navigation Property must not be null.");
		
		// An empty list only logs a warning and leaves the entry unchanged, so no empty
		// association is created; a null list fails here with a NullPointerException.
		if(entries.isEmpty()) {
			logger.warn("Warning! List of data entries for inlining of navigation property "+navigationProperty+" is empty. Not inlining entries.");
		}
		else {
			// An existing association of the same name is reused, so repeated calls add to the
			// same link instead of replacing it.
			DataEntry.Association association = this.entry.getAssociation(navigationProperty);
			if(association == null) {
				DataEntry.Factory dataEntryFactory = new DataEntryImpl.DataEntryFactory(schema, serviceDocument);
				// The new association is built with this request's schema and service document so
				// it matches the metadata used when the payload is converted.
				association = dataEntryFactory.newAssociation(navigationProperty, this.entry);
			}
			
			for(DataEntry entry: entries) {
				// Entries are added in list order; the same entry given twice is added twice.
				association.addInlineEntry(entry);
			}
		}
		
		return this;
	}

	/**
	 * Inlines (embeds / nests) a given List of {@link DataEntry}'s into a {@link DataEntry.Association} being identified 
	 * by the name of the property ("navigation property").
	 * Meant to be used with Association like a many-to-many relation, where the entries of the relation contain
	 * info. about the relation itself. This info. is stored in the entry's link element in the Atom Feed, and
	 * this is represented by a {@link DataEntry} object.<br><br> 
	 * If the given navigation property defines a relation which already exists in the current DataEntry instance
	 * all of the given entries are added as a link to the already existing {@link DataEntry.Association}. If the relation
	 * does not exist, it is created using a {@link DataEntryImpl.DataEntryFactory} for the current schema and service document.   
	 * 
	 * @param navigationProperty inline {@link DataEntry}'s identified by this name of the Navigation property 
	 * (/association in OData).
	 * @param inline the List of {@link DataEntry}'s to inline
	 * @return the current object to support "method-cascading".
	 * @throws IllegalArgumentException when navigationProperty is null
	 */
	@Override
	public CreateEntryRequest inline(String navigationProperty, DataEntry ... inline) {
		// Arrays.asList wraps the varargs array; calling with no arguments gives an empty list,
		// which only logs a warning.
		List<DataEntry> entriesList = Arrays.asList(inline);
		return inline(navigationProperty, entriesList);
	}

	@Override
	public void setEntry(DataEntry data) {
		// Null passes this check and clears the entry, unlike the constructors, which reject null.
		if( data != null && !(data instanceof DataEntryImpl) )
			throw new IllegalArgumentException("Wrong DataEntry implementation.");
		this.entry = (DataEntryImpl) data;
	}

	@Override
	public Response<DataEntry> execute(RequestContext context) throws DataFormatException, BackendConnectionException, AuthenticationException {
			try {
				CSRFProtectionProtocolHandler csrfProtocolHandler = context.getCsrfProtocolHandler();
				Header csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
				
				// The first attempt uses whatever token the handler currently holds, which may be
				// none; the handler then decides from the response whether a handshake is
				// required.
				HttpResponse httpResponse = handleCreateRequest(context, csrfTokenHeader);
				
				boolean csrfProtectionInitiated = csrfProtocolHandler.isCSRFInitiation(httpResponse);
				if(csrfProtectionInitiated) {
					CSRFProtectionProtocolHandler.consumeBody(httpResponse);
					try {
						// A handshake failure becomes a BackendConnectionException, so callers see
						// it as a connection problem.
						csrfProtocolHandler.handleCSRFProtectionHandshake();
						csrfTokenHeader = csrfProtocolHandler.getCSRFTokenHeader();
					}
					catch (CSRFProtectionException e) {
						logger.error("Error! The CSRF handshake failed. See exception stack trace.", e);
						throw new BackendConnectionException(e);
					}
					
					//repeat the request with the token obtained from the handshake
					httpResponse = handleCreateRequest(context, csrfTokenHeader);
				}

				// The status is checked only after the possible retry, so only the final response
				// decides success or failure.
				checkHttpResponseCode(httpResponse);
				return handleCreateResponse(httpResponse);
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
	
	
	private HttpResponse handleCreateRequest(RequestContext context, Header csrfTokenHeader) throws DataFormatException, ClientProtocolException, IOException, URISyntaxException {

		URI requestUri = getRequestUri();

		HttpClient httpClient = context.getHttpClient();
		HttpContext httpContext = context.getHttpContext();
		
		HttpPost httpPost = new HttpPost(requestUri);
		// Atom XML in UTF-8 matches the payload from DataEntryConverter and the charset given to
		// StringEntity below.
		Header contentTypeHeader = new BasicHeader("content-type", "application/atom+xml;charset=utf-8");
		httpPost.setHeader(contentTypeHeader);
		// The same header is sent on every request, including the retry after a CSRF handshake.
		Header xRequestedHeader = new BasicHeader("X-Requested-With", "XMLHttpRequest");
		httpPost.setHeader(xRequestedHeader);
		Header acceptHeader = new BasicHeader("accept", "application/atom+xml, application/atomsvc+xml, application/xml");
		httpPost.setHeader(acceptHeader);
		
		// The token header is optional; without one the server may answer with a CSRF initiation,
		// which execute handles by retrying.
		if(csrfTokenHeader != null) {
			httpPost.setHeader(csrfTokenHeader);
		}
		
		// The payload is converted again on each call, so a retry sends the entry as it is at that
		// moment.
		String payloadXml = DataEntryConverter.getODataXML(this.schema, this.serviceDocument, entry);
		
		// The FINE check avoids building a possibly large truncated string when debug output is
		// off.
		if(logger.isLoggable(Level.FINE)) {
			logger.debug("Converted Data Entry XML is: "+truncateString(payloadXml));
		}
		HttpEntity postBody = new StringEntity(payloadXml, "UTF-8");
		httpPost.setEntity(postBody);
		
		logger.info("Sending HTTP POST request: "+httpPost.getRequestLine());
		HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);

		return httpResponse;
	}
	
	
	private ResponseImpl<DataEntry> handleCreateResponse(HttpResponse httpResponse) throws ClientProtocolException, DataFormatException, BackendConnectionException, IOException {

		HttpEntity responseContents = httpResponse.getEntity();
		Header contentTypeHeader = httpResponse.getFirstHeader("Content-Type");
		
		String contentType;
		if(contentTypeHeader != null) {
			contentType = contentTypeHeader.getValue();
		}
		else {
			// The "unknown" placeholder is only for logging; the real check below still fails when
			// the header is missing.
			contentType = "unknown";
		}
		
		long responseSize;
		if(responseContents != null) {
			responseSize = responseContents.getContentLength();
		}
		else {
			// A missing body is logged as size 0; getContentLength may also give a negative value
			// for an unknown length, and that is passed on unchanged.
			responseSize = 0;
		}
		
		logger.info("------------------------- Response -------------------------");
		logger.info("Response status line:    " + httpResponse.getStatusLine().toString());
		logger.info("Response Mime Type:      " + contentType);
		logger.info("Response Content Length: " + responseSize);
		logger.info("Response Content:        " + responseContents);
		logger.info("------------------------------------------------------------");
		
		boolean createSuccessful = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED;
		// A non-201 status that passed checkHttpResponseCode only logs a warning; processing
		// continues with the body.
		if(!createSuccessful) {
			logger.warn("Server indicated no error, but CREATE response code was not 201 (Created)!");
		}

		if(contentTypeHeader == null)
			throw new ClientProtocolException("Error! Server returned CREATE response without content-type header. Cannot verify content type.");
		
		String createContentType = contentTypeHeader.getValue();
		
		// A simple substring test accepts application/atom+xml, application/xml, text/xml and
		// similar types; mixed case such as "Xml" is not matched.
		boolean contentTypeIsXML = createContentType.contains("xml") || createContentType.contains("XML");
		if( ! contentTypeIsXML )
			throw new DataFormatException("Error! The server returned a CREATE response which did not contain XML as content type.");
		
		Header locationHeader = httpResponse.getFirstHeader("location");
		// The location header is only logged; the result is built from the response body.
		if(locationHeader != null) {
			logger.info("New entry was created at: " + locationHeader.getValue());
		}
		else {
			logger.warn("New Entry was created but location header was not set.");
		}
		
		boolean responseDataInvalid = responseContents == null;
		if(responseDataInvalid) {
			logger.error("There is NO content in the response to a CREATE Request !");
			throw new BackendConnectionException("Error! Server returned empty response to a CREATE request. " +
					"Most likely the entity was not created.");
		}
		
		// The body is parsed as the target entity type, so the returned entry has the type checked
		// in the constructor.
		DataEntry createdEntry = DataEntryConverter.getDataEntry(this.schema, this.serviceDocument, responseContents.getContent(), targetEntityType.getFullyQualifiedName());
		
		//separately check entry - if "correct xml" is in response but not seen as entry it will be null
		boolean parsedEntryInvalid = createdEntry == null;
		// The content type can be XML and still not contain an entry, in which case the parser
		// gives null and no response is built.
		if(parsedEntryInvalid) {
			throw new BackendConnectionException("Error! Parsed response data to CREATE request from Server was null or empty. " +
					"Most likely the entity was not created.");
		}

		
		ResponseImpl<DataEntry> response = new ResponseImpl<>();
		response.setData(createdEntry);
		// The reported length is the header-based value logged above, not the number of bytes
		// actually parsed.
		response.setContentLength(responseSize);
		
		return response;
	}

}
