package com.sap.mobile.healthcare.model.impl.services.documents;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.services.diagnoses.EMRDiagnosesService;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.documents.Document;
import com.sap.mobile.healthcare.model.services.documents.DocumentsService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * The Class EMRDocumentsService. This service is used to provide functionality from the service group Documents in the data model.
 */
public class EMRDocumentsService extends EMRFoundationBasedService implements DocumentsService, PatientDataInvalidation {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 3375487849962684408L;

	/** The Constant logger. */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRDiagnosesService.class);

	/** The Constant K_DOCUMENTS_ASSOCIATION. */
	private static final String K_DOCUMENTS_ASSOCIATION = "Documents";

	/** The Constant for document entry type wildcard. */
	private static final String K_DOCUMENT_ENTRY_TYPE_WILDCARD = "application";

	/**
	 * Instantiates a new EMR documents service.
	 */
	public EMRDocumentsService() {
		super();
	}

	/**
	 * Retrieves all documents for a patient within a given time interval.
	 * 
	 * @param patient
	 *            - the patient to retrieve the documents for
	 * @param timeInterval
	 *            - the time interval in which the documents should be fetched
	 * @return all documents for the patient within the given time frame
	 * @throws ServiceException
	 *             - an exception if an error occurs while retrieving the documents of the patient
	 * @see com.sap.mobile.healthcare.model.services.documents.DocumentsService#getDocuments(com.sap.mobile.healthcare.model.services.patients.Patient,
	 *      com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval)
	 */
	@Override
	public List<Document> getDocuments(Patient patient, TimeInterval timeInterval) throws ServiceException {
		try {
			if (patient == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}

			EMRPatient emrPatient = (EMRPatient) patient;
			DataEntry.Association documentsAssociation = emrPatient.getAssociation(K_DOCUMENTS_ASSOCIATION);

			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			// Without a time interval no filter is applied, and all documents reachable through
			// the association are requested.
			if (timeInterval != null) {
				// The filter string is attached to the same association read, so the server
				// restricts the result before it is returned.
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(documentsAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(documentsAssociation);
			}
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			// A response without data is passed to the caller as null, not as an empty list;
			// callers have to distinguish the two cases.
			List<Document> documents = dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRDocument.MAPPING_STRATEGY);
			return documents;
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * Retrieves all documents for a patient.
	 * 
	 * @param p
	 *            - the patient to retrieve the documents for
	 * @return all documents of the patient
	 * @throws ServiceException
	 *             - an exception if an error occurs while retrieving the documents of the patient
	 * @see com.sap.mobile.healthcare.model.services.documents.DocumentsService#getDocuments(com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public List<Document> getDocuments(Patient p) throws ServiceException {
		// A null interval means no time filter, so this overload returns every document of the
		// patient.
		return getDocuments(p, null);
	}

	/**
	 * Retrieves the binary data of a document.
	 * 
	 * @param document
	 *            - the document to retrieve the binary data for
	 * @return the binary data
	 * @throws ServiceException
	 *             - an exception if an error occurs while retrieving the binary data of the document
	 * @see com.sap.mobile.healthcare.model.services.documents.DocumentsService#getBinary(com.sap.mobile.healthcare.model.services.documents.Document)
	 */
	@Override
	public Binary getBinary(Document document) throws ServiceException {
		try {
			if (document == null) {
				throw new IllegalArgumentException("Error! Document must not be null.");
			}
			// The self link is only held by EMRDocument, for example one produced by
			// MAPPING_STRATEGY, so other Document implementations are rejected.
			if (!(document instanceof EMRDocument)) {
				throw new IllegalArgumentException("Error! Unsupported Document implementation.");
			}

			EMRDocument doc = (EMRDocument) document;
			// The document's own self link addresses its binary content; unlike the user lookup,
			// there is no edit-link fallback here.
			DataEntry.Association selfAssociation = doc.getAssociation("self");

			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadRawRequest request = rb.readBinary(selfAssociation);

			Response<Blob> response = foundationLayer.sendRequest(request);

			EMRBinary binary;
			Blob blob = response.getData();
			// No blob in the response gives a null result instead of an empty binary.
			if (blob == null) {
				binary = null;
			} else {
				binary = new EMRBinary();
				binary.setData(blob.getBinaryData());
				binary.setMimeType(blob.getMimeType());
			}

			return binary;
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * Invalidates the cached patient data in the foundation layer.
	 * 
	 * @param patient
	 *            - the patient whose entries should be invalidated
	 * @see com.sap.mobile.healthcare.model.impl.PatientDataInvalidation#invalidateData(com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient)
	 */
	@Override
	public void invalidateData(EMRPatient patient) {
		// Invalidate Documents Entry and its business object.
		try {
			// This IllegalArgumentException is not caught by the handler below, which only logs
			// cache control failures.
			if (patient == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			DataEntry.Association association = patient.getAssociation(K_DOCUMENTS_ASSOCIATION);

			// A patient without a documents link has nothing cached for it, so invalidation is
			// skipped entirely, including the wildcard step.
			if (association != null) {
				CacheControl cacheControl = foundationLayer.getCacheControl();
				// Dropping the cached association read forces the next getDocuments call to go to
				// the backend.
				cacheControl.invalidateCacheForAsscociation(association);

				// Also drop cached entries matching the document entry type wildcard
				cacheControl.invalidateCacheForEntryTypeWildCard(K_DOCUMENT_ENTRY_TYPE_WILDCARD);
			}
		} catch (CacheControlUnsupportedException e) {
			// Invalidation failures are logged and swallowed so the caller's invalidation sequence
			// continues; stale cached data may then remain.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	/**
	 * Invalidates the cached patient data for all patients in the foundation layer.
	 * 
	 * @see com.sap.mobile.healthcare.model.impl.PatientDataInvalidation#invalidateDataForAllPatients()
	 */
	@Override
	public void invalidateDataForAllPatients() {
		try {
			// Drops cached entries of the document entity type for every patient at once, without
			// walking through individual associations.
			foundationLayer.getCacheControl().invalidateCache(EMRDocument.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}

	}

}
