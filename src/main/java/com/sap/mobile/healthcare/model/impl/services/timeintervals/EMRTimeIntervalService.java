/*
 * Reads a patient's time intervals by following the association stored on the patient entity, and
 * purges cached time intervals when patient data goes stale. getTimeIntervals accepts only a
 * non-null EMRPatient. It builds a read request from that patient's association and sends it
 * through the foundation layer. It then maps each returned entry with
 * EMRTimeInterval.MAPPING_STRATEGY. A response with null data yields null rather than an empty
 * list. Checked foundation-layer errors are rethrown wrapped in ServiceExceptionImpl. In the
 * invalidation methods, a missing cache control is only logged, so invalidation never fails its
 * caller.
 */
package com.sap.mobile.healthcare.model.impl.services.timeintervals;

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
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeIntervalService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Uses the inherited foundationLayer for requests and cache control.
 */
public class EMRTimeIntervalService extends EMRFoundationBasedService implements TimeIntervalService, PatientDataInvalidation
{
	///////////////////////////////////////////////////////////////
	//// Constant definitions
	///////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 7035674302043807251L;
	/**
	 * Association name looked up on the patient both for reading and for cache invalidation, so
	 * both paths address the same data.
	 */
	private static final String K_TIME_INTERVAL_ASSOCIATION = "TimeIntervals";
	
	//Logger
	private final static SAPLogger logger = SAPLogger.getCategoryLogger(EMRTimeIntervalService.class);

	
	///////////////////////////////////////////////////////////////
	//// TimeInterval association retrieval method
	///////////////////////////////////////////////////////////////
	/**
	 * Read method for the TimeInterval association.
	 * 
	 * @throws ServiceException If an unexpected error occurs
	 */
	@Override
	public List<TimeInterval> getTimeIntervals(Patient p) throws ServiceException
	{
		try
		{
			// IllegalArgumentException is unchecked and none of the catches below handle it, so
			// the caller gets it unwrapped rather than as a ServiceException.
			if(p == null)
			{
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			// Only EMRPatient carries the associations needed to route the request.
			if (!(p instanceof EMRPatient))
			{
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient patient = (EMRPatient) p;
			//Retrieve association to time intervals from patient
			DataEntry.Association timeIntervalsAssociation = patient.getAssociation(K_TIME_INTERVAL_ASSOCIATION);
			//Create and execute a read entries request with this predefined route
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			// The request is routed by the patient's association instead of a collection name and
			// filter, so only that patient's intervals are read.
			ReadEntriesRequest request = rb.readEntries(timeIntervalsAssociation);
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			//Map the received list of data entries to a list of TimeInterval objects
			List<DataEntry> dataEntries = response.getData();
			//In case no data is available return a null.
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRTimeInterval.MAPPING_STRATEGY);
		}
		catch (BackendConnectionException e)
		{
			//Trap general backend error
			throw new ServiceExceptionImpl(e);
		}
		catch (RequestBuilderException e)
		{
			//Trap foundation layer error
			throw new ServiceExceptionImpl(e);
		}
		catch (MappingException e)
		{
			//Trap internal mapping error
			throw new ServiceExceptionImpl(e);
		}
		catch (DataFormatException e)
		{
			//Trap data deserialization error
			throw new ServiceExceptionImpl(e);
		}
		catch (AuthenticationException e)
		{
			//Trap authentication error
			throw new ServiceExceptionImpl(e);
		}
	}
	
	///////////////////////////////////////////////////////////////
	//// PatientDataInvalidation firing and receiving
	///////////////////////////////////////////////////////////////

	@Override
	public void invalidateData(EMRPatient p)
	{
		try
		{
			// This check is not covered by the catch, so a null patient propagates to the caller.
			if(p == null)
			{
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			// Cache control is fetched before the association lookup; if it is unsupported, the
			// error is logged and nothing is invalidated.
			CacheControl cacheControl = foundationLayer.getCacheControl();
			DataEntry.Association association = p.getAssociation(K_TIME_INTERVAL_ASSOCIATION);
			// A patient without this association has nothing cached under it, so it is skipped
			// quietly.
			if(association != null)
			{
				cacheControl.invalidateCacheForAsscociation(association);
			}
			
		}
		catch (CacheControlUnsupportedException e)
		{
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	@Override
	public void invalidateDataForAllPatients()
	{
		try
		{
			// Purges every cached entry of the time interval entity type, whichever patient it
			// belongs to.
			foundationLayer.getCacheControl().invalidateCache(EMRTimeInterval.ENTITY_TYPE);
		}
		catch (CacheControlUnsupportedException e)
		{
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}
	

}
