/*
 * Fetches a patient's summary entries by following that patient's PatientInfos association through
 * the foundation layer and mapping the returned DataEntry list to EMRPatientSummaryEntry objects,
 * and drops cached copies of that data on request. The public getter delegates to a private
 * overload with no time interval; when an interval is present, a FilterBuilder filter is attached
 * to the read request. Checked foundation-layer exceptions from a read are wrapped in
 * ServiceExceptionImpl, whereas a missing cache control during invalidation is only logged. The
 * inherited foundationLayer supplies the request builder, the request sending and the cache
 * control for both paths.
 */
package com.sap.mobile.healthcare.model.impl.services.patientsummary;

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
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryEntry;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Implementation of the {@link PatientSummaryService} interface for the EMR OData backend.
 */
public class EMRPatientSummaryService 
	extends EMRFoundationBasedService 
	implements PatientSummaryService, PatientDataInvalidation
{
	private static final long serialVersionUID = -6130138403581129176L;
	
	/*
	 * OData Association name
	 */
	private static final String K_PATIENT_INFOS_ASSOCIATION = "PatientInfos";
	
	/**
	 * Used only by the two invalidation methods, to report that cache control could not be
	 * obtained.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRPatientSummaryService.class);

	/*
	 * PatientSummaryService methods
	 */
	
	@Override
	public List<PatientSummaryEntry> getPatientSummaryEntries(Patient p) throws ServiceException {
		// Passing null selects the unfiltered branch below, so this public path always reads every
		// entry behind the association.
		return getPatientSummaryEntries(p, null);
	}


	private List<PatientSummaryEntry> getPatientSummaryEntries(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			// IllegalArgumentException is unchecked and none of the catch clauses below handle it,
			// so this check and the next reach the caller unwrapped.
			if (p == null)
				throw new IllegalArgumentException("Error! Patient must not be null.");
			
			if (! (p instanceof EMRPatient))
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");

			EMRPatient patient = (EMRPatient) p;
			// The request is built from the association stored on the patient entity under the
			// OData name PatientInfos.
			DataEntry.Association followedAssociation =
					patient.getAssociation(K_PATIENT_INFOS_ASSOCIATION);
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
				
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
				
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			
			List<DataEntry> dataEntries = response.getData();
			// A null payload yields null rather than an empty list, so callers must handle both.
			return (dataEntries == null)
					? null
					: EntryListMapper.map(dataEntries, EMRPatientSummaryEntry.MAPPING_STRATEGY);
		} catch (BackendConnectionException e) {
			// Each checked foundation failure becomes the cause of a ServiceExceptionImpl, so
			// callers only need to handle ServiceException.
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

	
	/*
	 * PatientDataInvalidation methods
	 */
	
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			if (p == null)
				throw new IllegalArgumentException("Error! Patient must not be null.");
			
			DataEntry.Association association = p.getAssociation(K_PATIENT_INFOS_ASSOCIATION);
			// A patient without this association leaves the cache untouched and raises no error.
			if (association != null) {
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			// The failure is logged and swallowed, so invalidation is skipped and the method
			// returns normally.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}


	@Override
	public void invalidateDataForAllPatients()  {	
		try {
			CacheControl cacheControl = foundationLayer.getCacheControl();
			// Invalidates by entity type rather than by association, clearing the summary entries
			// of every patient in one call.
			cacheControl.invalidateCache(EMRPatientSummaryEntry.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

}
