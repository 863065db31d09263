/*
 * Reads a patient's diagnoses from the backend, optionally limited to a time interval, and clears
 * cached diagnosis data. A read follows the patient's 'Diagnoses' association and may add a
 * FilterBuilder time filter. The ReadEntriesRequest goes through the inherited foundationLayer,
 * and the resulting entries are mapped with EMRDiagnosis.MAPPING_STRATEGY, which also converts the
 * Date and Boolean fields. Read failures are wrapped in ServiceExceptionImpl, while a missing
 * cache control is only logged.
 */
package com.sap.mobile.healthcare.model.impl.services.diagnoses;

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
import com.sap.mobile.healthcare.model.services.diagnoses.DiagnosesService;
import com.sap.mobile.healthcare.model.services.diagnoses.Diagnosis;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * EMR implementation of the {@link DiagnosesService} interface.
 * Supports invalidation of cached data.
 */
public class EMRDiagnosesService extends EMRFoundationBasedService implements DiagnosesService,
																			  PatientDataInvalidation {

	/** Serial version UID */
	private static final long serialVersionUID = 8082220806375890735L;
	
	/** Logger object */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRDiagnosesService.class);
	
	/** The 'Diagnoses' association key in OData */
	private static final String K_DIAGNOSES_ASSOCIATION = "Diagnoses";
	
	/**
	 * A null timeInterval means no filter. A null or non-EMRPatient patient raises
	 * IllegalArgumentException, which the catch blocks below do not intercept.
	 */
	@Override
	public List<Diagnosis> getDiagnoses(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			/* 
			 * Retrieve the diagnosis entries from the backend
			 */
			
			// The association which will be followed to retrieve the diagnoses 
			EMRPatient patient = (EMRPatient)p;
			// The association comes straight from the patient object and is passed to readEntries
			// without a null check.
			DataEntry.Association followedAssociation = patient.getAssociation(K_DIAGNOSES_ASSOCIATION);
			
			// Preparing the basic request to be sent to the backend
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			
			// Example: getDiagnoses(p) passes null, so the unfiltered branch below runs. A given
			// interval instead adds its filter string to the same association read.
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			// A null list yields a null return rather than an empty list. Otherwise each entry is
			// mapped in order to an EMRDiagnosis that carries the entry's associations.
			List<DataEntry> dataEntries = response.getData();
			
			// If data was returned, then convert it to actual diagnosis objects;
			// Otherwise the backend did not provide any diagnosis
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRDiagnosis.MAPPING_STRATEGY);
		} catch (BackendConnectionException e) {
			// All five checked foundation exception types are wrapped the same way.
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
	public List<Diagnosis> getDiagnoses(Patient p) throws ServiceException {
		// Same as the two-argument form with no time filter.
		return getDiagnoses(p, null);
	}
	
	/**
	 * Only the cache for this patient's 'Diagnoses' association is invalidated, and nothing
	 * happens if the patient has none.
	 */
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			DataEntry.Association association = p.getAssociation(K_DIAGNOSES_ASSOCIATION);
			if (association != null) {
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			// The failure is logged and swallowed, so callers get no signal that cached diagnoses
			// remain.
			logger.error("Error retrieving foundation layer cache control. " +
						 "Aborting Cache Invalidation", e);	
		}
	}
	
	@Override
	public void invalidateDataForAllPatients() {
		try {
			CacheControl cacheControl = foundationLayer.getCacheControl();
			// Targets every cached 'MOBILE_EMR.Diagnosis' entry by type, independent of any single
			// patient's association.
			cacheControl.invalidateCache(EMRDiagnosis.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. " +
						 "Aborting Cache Invalidation", e);
		}
	}
}
