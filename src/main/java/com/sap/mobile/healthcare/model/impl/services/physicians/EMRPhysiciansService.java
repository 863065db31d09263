/*
 * Fetches the physicians linked to a patient by following the patient's Physicians association
 * through the foundation layer and mapping the returned DataEntry list to EMRPhysician objects,
 * and clears cached physician data on request. getPhysicians(Patient) delegates to a private
 * overload with no time interval; a non-null interval adds a FilterBuilder filter to the read
 * request. Checked exceptions from building or sending the request are wrapped in
 * ServiceExceptionImpl, while a missing cache control during invalidation is only logged. The
 * inherited foundationLayer provides the request builder, the request sending and the cache
 * control for both paths.
 */
package com.sap.mobile.healthcare.model.impl.services.physicians;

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
import com.sap.mobile.healthcare.model.services.physicians.Physician;
import com.sap.mobile.healthcare.model.services.physicians.PhysiciansService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Implementation of the {@link PhysiciansService} interface for the EMR OData backend.
 */
public class EMRPhysiciansService 
	extends EMRFoundationBasedService 
	implements PhysiciansService, PatientDataInvalidation
{
	private static final long serialVersionUID = 2659742014237230531L;

	/*
	 * OData Association name
	 */
	private static final String K_PHYSICIANS_ASSOCIATION = "Physicians";
	
	/**
	 * Used only by the invalidation methods when cache control cannot be obtained.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRPhysiciansService.class);
	
	

    
	/*
	 * PhysiciansService methods
	 */

	@Override
	public List<Physician> getPhysicians(Patient p) throws ServiceException {
		// Null selects the unfiltered branch, so every physician behind the association is
		// requested.
		return getPhysicians(p, null);
	}


	private List<Physician> getPhysicians(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			// Argument errors are unchecked and not caught below, so they reach the caller as
			// IllegalArgumentException rather than ServiceException.
			if (p == null)
				throw new IllegalArgumentException("Error! Patient must not be null.");
			
			// The association lookup needs EMRPatient's getAssociation, so any other Patient
			// implementation is rejected.
			if (! (p instanceof EMRPatient))
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");

			EMRPatient patient = (EMRPatient) p;
			DataEntry.Association followedAssociation =
					patient.getAssociation(K_PHYSICIANS_ASSOCIATION);
			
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
			// Null data in the response gives a null result, not an empty list.
			return (dataEntries == null)
					? null
					: EntryListMapper.map(dataEntries, EMRPhysician.MAPPING_STRATEGY);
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
			
			DataEntry.Association association = p.getAssociation(K_PHYSICIANS_ASSOCIATION);
			// With no Physicians association there is nothing to invalidate, and the method
			// returns quietly.
			if (association != null) {
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			// Logged and swallowed: the cache stays as it was and no exception reaches the caller.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}


	@Override
	public void invalidateDataForAllPatients() {
		try {
			CacheControl cacheControl = foundationLayer.getCacheControl();
			// Clears by entity type, so the cached physicians of every patient are dropped
			// together.
			cacheControl.invalidateCache(EMRPhysician.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

}
