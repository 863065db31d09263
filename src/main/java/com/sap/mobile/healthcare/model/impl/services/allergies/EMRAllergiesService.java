/*
 * Reads a patient's allergies by following the patient's "Allergies" association through the
 * foundation layer, and clears cached allergy data for one patient or for all. getAllergies checks
 * the patient, builds a read request from that association, optionally narrows it with a
 * time-interval filter, sends it and maps each returned data entry to an allergy. Checked
 * foundation errors are wrapped in ServiceExceptionImpl. The invalidation methods go through the
 * foundation layer's cache control and only log when that control is unsupported. All calls share
 * the inherited foundationLayer field.
 */
package com.sap.mobile.healthcare.model.impl.services.allergies;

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
import com.sap.mobile.healthcare.model.services.allergies.AllergiesService;
import com.sap.mobile.healthcare.model.services.allergies.Allergy;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRAllergiesService extends EMRFoundationBasedService implements AllergiesService, PatientDataInvalidation {

	/**
	 * Key under which a patient entity stores the association to its allergy entries; reading and
	 * per-patient invalidation both use it.
	 */
	private static final String K_ALLERGIES_ASSOCIATION = "Allergies";

	private static final long serialVersionUID = 7904495144880508178L;
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRAllergiesService.class);
	
	@Override
	public List<Allergy> getAllergies(Patient p) throws ServiceException {
		// Passes no interval, so the request is sent without a filter.
		return getAllergies(p, null);
	}

	private List<Allergy> getAllergies(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			// A null or foreign Patient type raises IllegalArgumentException, which is not caught
			// below and so reaches the caller unwrapped rather than as a ServiceException.
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient patient = (EMRPatient)p;
			// Null when the patient entity carries no association under this key.
			DataEntry.Association followedAssociation = patient.getAssociation(K_ALLERGIES_ASSOCIATION);
			
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			
			// A non-null interval is turned into a filter string and attached to the read request.
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			
			// return null if the response has no result.
			return (dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRAllergy.MAPPING_STRATEGY));
			
		} catch (BackendConnectionException bce) {
			// Each checked foundation failure is rethrown wrapped in ServiceExceptionImpl.
			throw new ServiceExceptionImpl(bce);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException me) {
			throw new ServiceExceptionImpl(me);
		} catch (DataFormatException dfe) {
			throw new ServiceExceptionImpl(dfe);
		} catch (AuthenticationException ae) {
			throw new ServiceExceptionImpl(ae);
		}
	}

	@Override
	public void invalidateData(EMRPatient p) {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}

			DataEntry.Association association = p.getAssociation(K_ALLERGIES_ASSOCIATION);
			// A patient without an allergies association is skipped without contacting cache
			// control.
			if (association != null) {
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
			
		} catch (CacheControlUnsupportedException e) {
			// Unsupported cache control is logged, not thrown, so callers cannot tell that
			// invalidation was skipped.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	@Override
	public void invalidateDataForAllPatients() {
		try {
			// Invalidates by the allergy entity type instead of by a single patient's association.
			foundationLayer.getCacheControl().invalidateCache(EMRAllergy.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}
}
