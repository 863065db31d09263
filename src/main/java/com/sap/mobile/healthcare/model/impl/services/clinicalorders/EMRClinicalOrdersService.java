/*
 * Reads a patient's clinical orders from the foundation layer and clears cached clinical-order
 * data. A read follows the patient's MedicalRequests association, is narrowed by a time-interval
 * filter when one is given, and is sent through the inherited foundationLayer. Each returned entry
 * is then mapped with EMRClinicalOrder's strategy. The checked foundation exceptions are wrapped
 * in ServiceExceptionImpl, while failures in cache invalidation are only logged.
 */
package com.sap.mobile.healthcare.model.impl.services.clinicalorders;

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
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrder;
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrdersService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRClinicalOrdersService extends EMRFoundationBasedService implements ClinicalOrdersService, PatientDataInvalidation {

	private static final long serialVersionUID = 5530944103019448451L;
	
	/**
	 * Name of the association on a patient entity that links to that patient's clinical orders.
	 */
	private final static String K_CLINICAL_ORDERS = "MedicalRequests";
	
	private final static SAPLogger logger = SAPLogger.getCategoryLogger(EMRClinicalOrdersService.class);
	
	@Override
	public List<ClinicalOrder> getClinicalOrders(Patient patient, TimeInterval timeInterval) throws ServiceException {
		try {
			if (patient == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			EMRPatient p = (EMRPatient) patient;
			DataEntry.Association clinicalOrdersAssociation = p.getAssociation(K_CLINICAL_ORDERS);
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request;
			// With no time interval the request reads every order on the association; otherwise
			// FilterBuilder turns the interval into a filter string attached to the request.
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(clinicalOrdersAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(clinicalOrdersAssociation);
			}
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			List<DataEntry> dataEntries = response.getData();
			// Null response data is passed on as null rather than as an empty list, so callers
			// must handle both.
			if (dataEntries == null) {
				return null;
			} else {
				return EntryListMapper.map(dataEntries, EMRClinicalOrder.MAPPING_STRATEGY);
			}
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
	public List<ClinicalOrder> getClinicalOrders(Patient patient) throws ServiceException {
		// A null interval selects the unfiltered branch, so this overload returns all of the
		// patient's orders.
		return this.getClinicalOrders(patient, null);
	}

	@Override
	public void invalidateData(EMRPatient p) {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			DataEntry.Association association = p.getAssociation(K_CLINICAL_ORDERS);
			if (association != null) {//the patient may have no clinical orders association
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	@Override
	public void invalidateDataForAllPatients() {
		try {
			CacheControl cacheControl = foundationLayer.getCacheControl();
			cacheControl.invalidateCache(EMRClinicalOrder.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

}
