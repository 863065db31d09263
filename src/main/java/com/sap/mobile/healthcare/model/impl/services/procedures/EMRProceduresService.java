/*
 * Reads a patient's procedures through the foundation layer and drops cached procedure data for
 * one patient or for all. getProcedures takes the patient's "Procedures" association and can add a
 * filter built from a time interval. It sends the read request and maps the entries to
 * EMRProcedure objects with its mapping strategy; the one-argument overload simply passes a null
 * interval. Checked exceptions from building, sending or mapping become ServiceExceptionImpl,
 * while invalidation logs a missing cache control instead of failing. Both paths use the
 * foundationLayer field inherited from EMRFoundationBasedService.
 */
package com.sap.mobile.healthcare.model.impl.services.procedures;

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
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.procedures.Procedure;
import com.sap.mobile.healthcare.model.services.procedures.ProceduresService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRProceduresService extends EMRFoundationBasedService implements ProceduresService, PatientDataInvalidation {

	/**
	 * Patient association key for procedure entries; reading and per-patient invalidation both
	 * depend on this exact string.
	 */
	private static final String K_PROCEDURES_ASSOCIATION = "Procedures";
	private static final long serialVersionUID = 1636629474505623749L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRProceduresService.class);
	
	@Override
	public List<Procedure> getProcedures(Patient p, TimeInterval timeInterval) throws ServiceException {
		// The argument checks throw unchecked IllegalArgumentException inside this try; none of
		// the catches match it, so it reaches the caller as is.
		try {
			// check parameters
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			// Only EMRPatient exposes the association that names the procedures to read, so other
			// Patient types cannot be served.
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			// get path of procedures association
			EMRPatient patient = (EMRPatient) p;
			DataEntry.Association followedAssociation = patient.getAssociation(K_PROCEDURES_ASSOCIATION);
			// build request
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			// With an interval, the filter string from FilterBuilder is added to the read request;
			// with null, every procedure behind the association is requested unfiltered.
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			// send request
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			// process result
			List<DataEntry> dataEntries = response.getData();
			// A missing payload yields null rather than an empty list, so callers of both
			// overloads must check for null.
			return (dataEntries == null) ? null : EntryListMapper.map(dataEntries, EMRProcedure.MAPPING_STRATEGY);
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
	
	@Override
	public List<Procedure> getProcedures(Patient p) throws ServiceException {
		return getProcedures(p, null);
	}

	/**
	 * Drops cached procedure entries for one patient; if the patient has no Procedures
	 * association, the method returns without touching the cache.
	 */
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			// check parameters
			if (p == null) {
				// Thrown past the catch below, since only CacheControlUnsupportedException is
				// handled there.
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			DataEntry.Association association = p.getAssociation(K_PROCEDURES_ASSOCIATION);
			if (association != null) {
				// Getting the cache control can throw CacheControlUnsupportedException; it is
				// logged and the method returns, so callers cannot tell that invalidation was
				// skipped.
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			// log error, there is nothing more we can do at this point
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	/**
	 * Invalidates by entity type rather than by association, so cached procedures of every patient
	 * are dropped in one call.
	 */
	@Override
	public void invalidateDataForAllPatients() {
		try {
			foundationLayer.getCacheControl().invalidateCache(EMRProcedure.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			// log error, there is nothing more we can do at this point
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

}
