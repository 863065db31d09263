/*
 * Reads a patient's risks from the backend and clears their cached copies through the inherited
 * foundationLayer. getRisks follows the patient's Risks association, can filter it by a time
 * interval, sends the read request and maps each returned entry with EMRRisk.MAPPING_STRATEGY.
 * risksAvailable asks the compatibility control whether the backend offers the RiskCollection
 * entry set. The two invalidation methods drop cached risks either for one patient's association
 * or for the whole MOBILE_EMR.Risk entity type. Backend failures during reads become
 * ServiceExceptionImpl, while cache-control failures during invalidation are only logged.
 */
package com.sap.mobile.healthcare.model.impl.services.risks;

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
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.risks.Risk;
import com.sap.mobile.healthcare.model.services.risks.RisksService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRRisksService extends EMRFoundationBasedService implements
		RisksService, PatientDataInvalidation {
	
	private static final long serialVersionUID = 8174875116985814899L;
	
	/**
	 * Looked up on the patient both for reading and for invalidation, so the read and the cache
	 * drop target the same association only while both use this key.
	 */
	private static final String K_RISKS_ASSOCIATION = "Risks";
	/**
	 * Entry set name checked only by risksAvailable; it is not used to build read requests.
	 */
	private static final String K_RISK_COLLECTION = "RiskCollection";
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRRisksService.class);
	
	@Override
	public List<Risk> getRisks(Patient p) throws ServiceException {
		// A null interval means the read request is sent without a filter.
		return getRisks(p, null);
	}
	
	private List<Risk> getRisks(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			
			// These checks throw IllegalArgumentException, which the catch below does not wrap, so
			// callers receive it directly rather than as a ServiceException.
			if(p == null) 
				throw new IllegalArgumentException("Error! Patient must not be null.");
			// Only an EMRPatient carries the association needed to build the request.
			if(!(p instanceof EMRPatient)) 
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
	
			EMRPatient patient = (EMRPatient)p;
			
			DataEntry.Association followedAssociation = patient.getAssociation(K_RISKS_ASSOCIATION);
	
			RequestBuilder rb = foundationLayer.getRequestBuilder();
	
			
			final ReadEntriesRequest request;
			
			// With an interval, FilterBuilder turns it into a filter string that is added to the
			// same association read.
			if(timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			}
			else 
				request = rb.readEntries(followedAssociation);
			
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
	
			// A null data list is returned as null rather than as an empty list; otherwise each
			// entry becomes an EMRRisk.
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRRisk.MAPPING_STRATEGY);
		}
		catch (BackendConnectionException | RequestBuilderException | MappingException | DataFormatException | AuthenticationException e) {
			// The listed foundation exceptions are wrapped, so callers only need to handle
			// ServiceException.
			throw new ServiceExceptionImpl(e);
		}
	}

	@Override
	public boolean risksAvailable() throws ServiceException {
		try {
			// True only when the backend reports the RiskCollection set; an unsupported
			// compatibility control is reported as a ServiceException rather than as false.
			return foundationLayer.getCompatibilityControl().isEntrySetSupported(K_RISK_COLLECTION);
		} catch (CompatibilityControlUnsupportedException e) {
			throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
		}
	}

	@Override
	public void invalidateData(EMRPatient p) {
		try{
			// Unlike the cache-control failure below, a null patient is not caught and reaches the
			// caller.
			if(p == null) 
				throw new IllegalArgumentException("Error! Patient must not be null.");
	
			CacheControl cacheControl = foundationLayer.getCacheControl();
			DataEntry.Association association = p.getAssociation(K_RISKS_ASSOCIATION);
	
			// A patient without a Risks association has nothing cached to drop, so the
			// invalidation call is skipped.
			if(association != null)
				cacheControl.invalidateCacheForAsscociation(association);
		}
		catch (CacheControlUnsupportedException e) {
			// Invalidation is best effort: when cache control is unsupported, the error is logged
			// and the method returns normally.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	@Override
	public void invalidateDataForAllPatients() {
		try 
		{
			// Drops the cached entries of the MOBILE_EMR.Risk type for every patient in one call,
			// with the same log-and-continue handling on failure.
			foundationLayer.getCacheControl().invalidateCache(EMRRisk.ENTITY_TYPE);
		} 
		catch (CacheControlUnsupportedException e) 
		{
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation",e);
		}
	}
}
