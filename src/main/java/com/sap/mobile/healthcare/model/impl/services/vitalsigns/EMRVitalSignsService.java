/*
 * Serves a patient's vital-sign measurements and the list of vital-sign types through the
 * foundation layer's request builder. Results are mapped with the EMRMeasurement and
 * EMRMeasurementInfo strategies. Each checked foundation exception caught below is wrapped in
 * ServiceExceptionImpl, while argument errors surface as IllegalArgumentException. Cache
 * invalidation for one patient or for all patients goes through the foundation layer's
 * CacheControl and gives up with a log entry when cache control is unsupported.
 */
package com.sap.mobile.healthcare.model.impl.services.vitalsigns;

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
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementInfo;
import com.sap.mobile.healthcare.model.services.vitalsigns.VitalSignsService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRVitalSignsService extends EMRFoundationBasedService implements VitalSignsService, PatientDataInvalidation {
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRVitalSignsService.class);

	/**
	 * The name of the patient association that leads to the measurements; it is used both for
	 * reading them and for invalidating them.
	 */
	private static final String K_VITAL_SIGNS_ASSOCIATION = "VitalSigns";
	/**
	 * The name of the collection from which vital-sign types are read directly, independent of any
	 * patient.
	 */
	private static final String K_VITAL_SIGNS_TYPE_COLLECTION = "VitalSignTypeCollection";
	
	private static final long serialVersionUID = 8102710803787177517L;

	@Override
	public List<Measurement> getVitalSigns(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			// These checks throw IllegalArgumentException, which is unchecked and not among the
			// caught types, so it reaches the caller unwrapped rather than as a ServiceException.
			if(p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			} else if(!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient patient = (EMRPatient) p;
			// Measurements are reached by following this association on the patient, so the
			// patient must be the EMRPatient instance that carries it.
			DataEntry.Association vitalSignsAssociation = patient.getAssociation(K_VITAL_SIGNS_ASSOCIATION);
			
			RequestBuilder rb= foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			
			// A null interval sends an unfiltered request and returns all of the patient's
			// measurements; otherwise FilterBuilder turns the interval into a filter expression.
			if(timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(vitalSignsAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(vitalSignsAssociation);
			}
			Response<List<DataEntry>> response =foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			// Null data from the response is passed on as null, not as an empty list, so callers
			// must check for it.
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRMeasurement.MAPPING_STRATEGY);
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
	public List<Measurement> getVitalSigns(Patient p) throws ServiceException {
		// Delegates with a null interval, which means no time filter is applied.
		return this.getVitalSigns(p, null);
	}

	@Override
	public List<MeasurementInfo> getVitalSignTypes() throws ServiceException {
		try {
			// Types come from a named collection rather than an association, so this needs no
			// patient.
			ReadEntriesRequest request = foundationLayer.getRequestBuilder().readEntries(K_VITAL_SIGNS_TYPE_COLLECTION);
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRMeasurementInfo.MAPPING_STRATEGY);
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		}
	}
	
	
	//Invalidation ------------------------------------------------------------------------------------
	
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			// This exception is not caught below and propagates to the caller.
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			CacheControl cacheControl = foundationLayer.getCacheControl();
			
			DataEntry.Association vitalSignsAssociation = p.getAssociation(K_VITAL_SIGNS_ASSOCIATION);
			// If the patient has no vital-signs association, nothing is invalidated, and that
			// includes the type cache.
			if(vitalSignsAssociation != null) {
				cacheControl.invalidateCacheForAsscociation(vitalSignsAssociation);
				// Besides this patient's measurements, the cache for every vital-sign type entry
				// is cleared by entity type.
				cacheControl.invalidateCache(EMRMeasurementInfo.ENTITY_TYPE);
			}
		} catch (CacheControlUnsupportedException e) {
			// Unsupported cache control is only logged; the caller gets no exception and the
			// cached data stays.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation",e);
		}
	}

	@Override
	public void invalidateDataForAllPatients() {
		try {
			CacheControl cacheControl = foundationLayer.getCacheControl();
			// Clears by entity type, so cached measurements of every patient are dropped along
			// with all type entries.
			cacheControl.invalidateCache(EMRMeasurement.ENTITY_TYPE);
			cacheControl.invalidateCache(EMRMeasurementInfo.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation",e);
		}
	}
}
