package com.sap.mobile.healthcare.model.impl.services.memos;

import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Default (EMR OData service based) implementation of the {@link MemosService}
 * interface.
 */
public class EMRMemosService extends EMRFoundationBasedService implements
		MemosService, PatientDataInvalidation {

	/**
	 * @serial
	 */
	private static final long	serialVersionUID		= 7544581290543249676L;

	/**
	 * Entry set name used for the feature-availability check in memosAvailable.
	 */
	private static final String	K_MEMO_COLLECTION		= "MemoCollection";

	/**
	 * Name of the patient's navigation association to its memos; used for reading, creating and
	 * cache invalidation alike.
	 */
	private static final String	K_MEMO_ASSOCIATION		= "Memos";

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRMemosService.class);

	/**
	 * Retrieves the {@link Memo}s for the specified {@link Patient}.
	 * 
	 * @param patient
	 *            the patient
	 * @return the {@link List} of {@link Memo}s of the specified patient,
	 *         or null if no data was returned
	 * @throws ServiceException
	 *             in case of errors
	 * @throws IllegalArgumentException
	 *             if patient is null or patient is not of type
	 *             {@link EMRPatient}
	 */
	@SuppressWarnings("boxing")
	@Override
	public List<Memo> getMemos(
			final Patient patient) throws ServiceException {
		try {
			if (patient == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			// Only EMRPatient carries the OData association that the read request is built from,
			// so other Patient implementations cannot be served.
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}

			final EMRPatient emrPatient = (EMRPatient) patient;
			final DataEntry.Association followedAssociation = emrPatient.getAssociation(K_MEMO_ASSOCIATION);

			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request = rb.readEntries(followedAssociation);

			final Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);

			final List<DataEntry> dataEntries = response.getData();
			// A null data list is passed through as null rather than an empty list, so callers
			// must tell "no data returned" apart from "no memos".
			return dataEntries == null
					? null
					: EntryListMapper.map(dataEntries, EMRMemo.MAPPING_STRATEGY);
		}
		catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * Creates a {@link Memo} using the EMR OData service.
	 * 
	 * @param memo
	 *            a memo containing the new property values to create
	 * @param patient
	 *            the patient to which the memo should be associated with
	 * 
	 * @return the new (hydrated) instance of the memo, or null if no response was received
	 * @throws ServiceException
	 *             in case of errors
	 * @throws IllegalArgumentException
	 *             if any of <code>memo</code> or <code>patient</code> is <code>null</code>. Also if an unsupported implementation of any of the mentioned
	 *             arguments is passed.
	 */
	@Override
	public Memo createMemo(
			final Memo memo,
			final Patient patient) throws ServiceException {
		try {
			if (memo == null) {
				throw new IllegalArgumentException("Error! Memo must not be null.");
			}
			if (patient == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			// The cast below and MAPPING_STRATEGY both require the EMR implementation; any other
			// Memo type would fail there with a ClassCastException.
			if (!(memo instanceof EMRMemo)) {
				throw new IllegalArgumentException("Error! Unsupported Memo implementation.");
			}
			final EMRMemo m = (EMRMemo) memo;
			final EMRPatient p = (EMRPatient) patient;
			// New memos are created through the patient's "Memos" association, which links the
			// created entry to that patient on the server.
			final DataEntry.Association memosAssociation = p.getAssociation(K_MEMO_ASSOCIATION);

			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final DataEntry.Factory factory = rb.getDataEntryFactory();
			final DataEntry memoEntry = EMRMemo.MAPPING_STRATEGY.map(m, factory);

			final CreateEntryRequest request = rb.createEntry(memosAssociation, memoEntry);
			final Response<DataEntry> response = this.foundationLayer.sendRequest(request);
			final EMRMemo result;
			if (response == null) {
				result = null;
			}
			else {
				final DataEntry createdEntry = response.getData();
				// Only a non-null response reaches this mapping, so the returned memo reflects
				// what the service sent back, including any server-assigned Id, rather than the
				// caller's input object.
				result = EMRMemo.MAPPING_STRATEGY.map(createdEntry);

				// The cache is invalidated only after sendRequest returned without throwing, so a
				// failed create leaves cached memo lists untouched. A missing cache control is
				// logged instead of thrown because the create has already been sent to the server.
				try {
					final CacheControl cacheControl = this.foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(memosAssociation);
				}
				catch (final CacheControlUnsupportedException e) {
					logger.error("Could not retrieve cache control from Foundation Layer. " +
							"Cannot invalidate cache for entity creation. " +
							"Creation may have succeeded on the server but might not be reflected on the client.");
				}
			}
			return result;
		}
		catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * Updates a {@link Memo} using the EMR OData service.
	 * 
	 * @param memo
	 *            the memo to update.
	 * @param patient
	 *            the patient to which the memo should be associated with
	 * @throws ServiceException
	 *             in case of errors
	 * @throws IllegalArgumentException
	 *             if <code>memo</code> is <code>null</code> or if <code>memo</code>'s implementation is not of type {@link EMRMemo}, or if patient is null or not of the correct type.
	 * 
	 */
	@Override
	public void updateMemo(
			final Memo memo,
			final Patient patient) throws ServiceException {
		try {
			if (memo == null) {
				throw new IllegalArgumentException("Error! Memo must not be null.");
			}
			if (!(memo instanceof EMRMemo)) {
				throw new IllegalArgumentException("Error! Unsupported Memo implementation.");
			}
			if (patient == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}

			final EMRMemo m = (EMRMemo) memo;
			final EMRPatient p = (EMRPatient) patient;

			final DataEntry.Association a  = p.getAssociation(K_MEMO_ASSOCIATION);
			// create update memo request
			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final DataEntry.Factory factory = rb.getDataEntryFactory();
			final DataEntry entry = EMRMemo.MAPPING_STRATEGY.map(m, factory);
			// The memo is sent as a standalone entry built from its own mapped fields; the patient
			// is used only afterwards, to pick the cache association to invalidate.
			final UpdateEntryRequest request = rb.updateEntry(entry, false);
			// execute the request
			this.foundationLayer.sendRequest(request);
			// Invalidation is skipped when the patient has no memo association, since there is no
			// cached association to clear. The update itself is still sent in that case.
			if (a != null) {
				try{
					final CacheControl cacheControl = this.foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(a);
				}
				catch (final CacheControlUnsupportedException e) {
					// This might lead to an inconsistency between
					// the on-device representation and the representation in the backend.
					logger.error("Could not retrieve cache control from Foundation Layer. " +
							"Cannot invalidate cache for entity update. " +
							"Updates may have succeeded on the server but might not be reflected on the client.");
				}
			}
		}
		catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		}
		catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}

	}

	/**
	 * Checks whether {@link Patient} {@link Memo}s are supported or not.
	 * 
	 * @return true if {@link Patient} {@link Memo}s are supported, false
	 *         otherwise
	 * @throws ServiceException
	 *             in case of errors
	 */
	@Override
	public boolean memosAvailable() throws ServiceException {
		try {
			// Availability is decided by whether the service exposes the MemoCollection entry set,
			// not by reading any memo data.
			return this.foundationLayer.getCompatibilityControl().isEntrySetSupported(
					K_MEMO_COLLECTION);
		}
		catch (final CompatibilityControlUnsupportedException e) {
			String message = "Cannot distinguish availability of requested functionality.";
			throw new ServiceExceptionImpl(message, e);
		}
	}

	/**
	 * Invalidates all {@link Memo} related cache entries for the specified patient.
	 * {@inheritDoc}
	 */
	@Override
	public void invalidateData(
			final EMRPatient p) {
		try {
			// This throw is not inside the CacheControlUnsupportedException catch, so a null
			// patient still reaches the caller as an IllegalArgumentException.
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}

			DataEntry.Association association = p.getAssociation(K_MEMO_ASSOCIATION);
			if (association != null) {
				final CacheControl cacheControl = this.foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		}
		catch (final CacheControlUnsupportedException e) {
			String message = "Error retrieving foundation layer cache control. Aborting Cache Invalidation";
			logger.error(message, e);
		}
	}

	/**
	 * Invalidates all {@link Memo} related cache entries for all patients.
	 * {@inheritDoc}
	 */
	@Override
	public void invalidateDataForAllPatients() {
		try {
			// This clears every cached Memo entry by entity type, regardless of which patient or
			// association it was loaded through.
			this.foundationLayer.getCacheControl().invalidateCache(EMRMemo.ENTITY_TYPE);
		}
		catch (final CacheControlUnsupportedException e) {
			String message = "Error retrieving foundation layer cache control. Aborting Cache Invalidation";
			logger.error(message, e);
		}

	}
}
