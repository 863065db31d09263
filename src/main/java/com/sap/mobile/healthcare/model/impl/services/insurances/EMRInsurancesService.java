/*
 * Serves a patient's insurance records from the foundation layer and removes them from its cache
 * on request. To read them, the service follows the patient's "InsuranceData" association with a
 * read request from the inherited foundationLayer, sends it, and turns the returned entries into
 * EMRInsurance objects through that class's mapping strategy. Foundation exceptions are rethrown
 * as ServiceExceptionImpl. The two invalidation methods use the same layer's cache control: one
 * for that association of a single patient, the other for every cached entry of the insurance
 * entity type.
 */
package com.sap.mobile.healthcare.model.impl.services.insurances;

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
import com.sap.mobile.healthcare.model.services.insurances.Insurance;
import com.sap.mobile.healthcare.model.services.insurances.InsurancesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRInsurancesService extends EMRFoundationBasedService implements InsurancesService, PatientDataInvalidation {
	private static final long serialVersionUID = 3716624263403287366L;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRInsurancesService.class);

	/**
	 * Association key on the patient entity; reading and per-patient invalidation both use it, so
	 * they address the same collection.
	 */
	private static final String K_INSURANCES_ASSOCIATION = "InsuranceData";
	
	@Override
	public List<Insurance> getInsurances(Patient p) throws ServiceException {
		// Passes no time interval, so the read goes out without a filter and returns every
		// insurance reached through the association.
		return getInsurances(p, null);
	}

	private List<Insurance> getInsurances(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			// These checks sit inside the try block, but IllegalArgumentException is none of the
			// caught types, so it reaches the caller unwrapped rather than as a ServiceException.
			if ( p == null ) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			// The cast is needed because the association lookup below is made on EMRPatient; any
			// other Patient implementation is refused.
			if ( !(p instanceof EMRPatient) ) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient patient = (EMRPatient) p;

			DataEntry.Association followedAssociation = patient.getAssociation(K_INSURANCES_ASSOCIATION);
			
			RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			
			ReadEntriesRequest request;
			// With an interval, the read is narrowed by a filter string built by FilterBuilder;
			// without one, the plain read is sent.
			if ( timeInterval != null ) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation)
					.filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);

			List<DataEntry> dataEntries = response.getData();
			// A null data list yields null rather than an empty list, so callers must tell a null
			// result from an empty one.
			return ( dataEntries == null ) ?
					null :
					EntryListMapper.map(dataEntries, EMRInsurance.MAPPING_STRATEGY);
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
	public void invalidateData(EMRPatient p) {
		try {
			// A null patient throws IllegalArgumentException; only
			// CacheControlUnsupportedException is caught below, so this reaches the caller.
			if ( p == null ) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			DataEntry.Association association = p.getAssociation(K_INSURANCES_ASSOCIATION);
			if ( association != null ) { // if Patient does not have a known association then nothing is cached for it
				CacheControl cacheControl = this.foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e ) {
			// A missing cache control is logged and the method returns normally, so invalidation
			// is best-effort and the caller gets no sign that it failed.
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}
	
	@Override
	public void invalidateDataForAllPatients() {
		try {
			CacheControl cacheControl = this.foundationLayer.getCacheControl();
			// Works by entity type rather than by association, so no patient is needed and
			// insurance entries of every patient are dropped.
			cacheControl.invalidateCache(EMRInsurance.ENTITY_TYPE); // Invalidate all Insurances for all Patients
		} catch (CacheControlUnsupportedException e ) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

}
