package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Key;
import com.sap.mobile.healthcare.foundation.impl.DataEntryImpl;
import com.sap.mobile.healthcare.foundation.impl.odata.utils.ODataEntryConverter;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Implementation class for ReadRawRequest. This is a specialized implementation of the ReadBinaryRequest where
 * the functionality for binaries is enhanced.
 */

public class ReadRawRequestImpl extends ReadBinaryRequestImpl implements ReadRawRequest {

	private static final long serialVersionUID = -1383719804462754799L;
	
	/**
	 * The name of the association used as the data entry's own link.
	 */
	private static final String SELF = "self";
	private static final String DOLLAR_VALUE = "$value";

	/**
	 * Creates a ReadRawRequest which reads a raw data entry from a backend service.
	 * 
	 * @param schema the schema of the backend
	 * @param serviceDocument the service document of the backend
	 * @param backendUri the base URI of the back-end service
	 * @param clientId the identifier of the client of the request
	 * @param collection the collection from which to read the entry
	 * @param key the key of the data entry
	 */
	public ReadRawRequestImpl(final Schema schema, final ServiceDocument serviceDocument,
			final String backendUri, final String clientId, final String collection, final Key key) {
		super(schema, serviceDocument, backendUri, clientId);
		
		// check parameters
		if (collection == null) {
			throw new IllegalArgumentException("Collection must not be null.");
		}
		if (key == null) {
			throw new IllegalArgumentException("Key must not be null");
		}
		
		/*
		 *  Get EntityType (metadata) of results of the collection to be used
		 *  for building the key predicate.
		 */
		EntityType collectionEntriesType = schema.getEntitySetEntriesType(collection);
		if (collectionEntriesType == null) {
			throw new IllegalArgumentException("No entity type (metadata) found " +
					"for collection. Possibly the collection is incorrect.");
		}
		
		/*
		 *  Get Key predicate for entry based on metadata and key.
		 */
		
		// get key predicate
		String keyPredicate = ODataEntryConverter.getKeyPredicate(
				key, collectionEntriesType, schema, serviceDocument);
						
		this.resourceUri
			.append("/")
			.append(collection)
			.append(keyPredicate);
		
	}

	/**
	 * Creates a ReadRawRequest which reads a raw data object from a backend using an
	 * association from some data entry pointing to the data object.
	 * 
	 * @param schema the schema of the backend
	 * @param serviceDocument the service document of the backend
	 * @param backendUri the base URI of the back-end service
	 * @param clientId the identifier of the client of the request
	 * @param association an association to a self-link in a data object entry pointing to the raw content
	 */
	public ReadRawRequestImpl(final Schema schema, final ServiceDocument serviceDocument,
			final String backendUri, final String clientId, final DataEntry.Association association) {
		super(schema, serviceDocument, backendUri, clientId);
		
		if (association == null) {
			throw new IllegalArgumentException("Association must not be null.");
		}
		// Only AssociationImpl exposes getHref, so other Association implementations are rejected.
		if (!(association instanceof DataEntryImpl.AssociationImpl)) {
			throw new IllegalArgumentException("Unsupported Association implementation.");
		}
		
		// the association must be cast to its implementation
		// we only accept associations of the DataEntryImpl type
		DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl) association;

		// get backend-address of data entry, relative to this service's
		// Base URI
		String relativeUriToEntry = associationImpl.getHref();
		
		// The href is appended after a slash as is, so it must be relative to the service base
		// URI.
		this.resourceUri.append("/").append(relativeUriToEntry);
	}

	/**
	 * Creates a ReadRawRequest which reads a raw data object from a data entry
	 * object from a backend back-end service. Queries a self-link from the data
	 * entry object to acquire the URI of the raw data object.
	 * 
	 * @param schema the schema of the backend
	 * @param serviceDocument the service document of the backend
	 * @param backendUri the base URI of the back-end service
	 * @param clientId the identifier of the client of the request
	 * @param dataEntry the data entry object with a self-link
	 */
	public ReadRawRequestImpl(final Schema schema,
			final ServiceDocument serviceDocument, final String backendUri,
			final String clientId, final DataEntry dataEntry) {
		super(schema, serviceDocument, backendUri, clientId);
		
		// check parameters
		if (dataEntry == null) {
			throw new IllegalArgumentException("Data entry must not be null.");
		}
		
		// get the self-link of the data entry
		DataEntry.Association association = dataEntry.getAssociation(SELF);
		if (association == null) {
			throw new IllegalArgumentException("No 'self' association found for data entry. Possibly wrong data entry implementation" +
					" of associations not properly mapped.");
		}
		
		// the association must be cast to its implementation
		// we only accept associations of the DataEntryImpl type
		if (!(association instanceof DataEntryImpl.AssociationImpl)) {
			throw new IllegalArgumentException("DataEntry implementation uses wrong Association implementation.");
		}
		DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl) association;

		// get backend-address of data entry, relative to this service's
		// Base URI
		String relativeUriToEntry = associationImpl.getHref();
		
		this.resourceUri.append("/").append(relativeUriToEntry);
	}

	/*
	 * (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.requests.ReadRawRequest#
	 * property(java.lang.String)
	 */
	@Override
	public ReadRawRequest property(final String propertyName) {
		// Property segments must be added before the first getRequestUri call, because that call
		// appends $value to the same buffer.
		this.resourceUri.append("/").append(propertyName);
		return this;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.impl.odata.requests.ODataRequest#getRequestUri()
	 */
	@Override
	public URI getRequestUri() throws URISyntaxException, MalformedURLException {
		// append URI part to query
		int indexOfDollarValue = this.resourceUri.indexOf(DOLLAR_VALUE);
		// getRequestUri changes resourceUri in place: the first call appends "/$value" and later
		// calls find it and add nothing. A check of <= 0 also treats "$value" at index 0 as
		// missing.
		if (indexOfDollarValue <= 0) {
			this.resourceUri.append("/").append(DOLLAR_VALUE);
		}
		
		return super.getRequestUri();
	}
}
