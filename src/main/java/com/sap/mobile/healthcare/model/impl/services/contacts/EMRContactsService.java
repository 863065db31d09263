/*
 * Reads a patient's contacts from the backend and clears cached contact data. A read follows the
 * 'Contacts' association stored on an EMRPatient and sends a ReadEntriesRequest through the
 * inherited foundationLayer. It then turns each returned DataEntry into an EMRContact with
 * EMRContact.MAPPING_STRATEGY. Invalidation targets one patient's association or the whole
 * 'MOBILE_EMR.Contact' entity type.
 */
package com.sap.mobile.healthcare.model.impl.services.contacts;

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
import com.sap.mobile.healthcare.model.services.contacts.Contact;
import com.sap.mobile.healthcare.model.services.contacts.ContactsService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * EMR implementation of the {@link ContactsService} interface.
 * Supports invalidation of cached data.
 */
public class EMRContactsService extends EMRFoundationBasedService implements ContactsService,
																			 PatientDataInvalidation {

	/** Serial version UID */
	private static final long serialVersionUID = -5075416787484555864L;
	
	/** Logger object */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRContactsService.class);
	
	/** The 'Contacts' association key in OData */
	private static final String K_CONTACTS_ASSOCIATION = "Contacts";
	
	/**
	 * Delegates with a null time interval, so the request carries no filter and asks for every
	 * entry behind the patient's association.
	 */
	@Override
	public List<Contact> getContacts(Patient p) throws ServiceException {
		return getContacts(p, null);
	}
	
	private List<Contact> getContacts(Patient p, TimeInterval timeInterval) throws ServiceException {
		try {
			// These IllegalArgumentExceptions are not among the caught types, so they reach the
			// caller unwrapped.
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			// The association lookup needs the EMRPatient type, so any other Patient
			// implementation is rejected before a request is built.
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			/* 
			 * Retrieve the 'Contact' entries from the backend
			 */
			
			// The association which will be followed to retrieve the contacts 
			EMRPatient patient = (EMRPatient)p;
			DataEntry.Association followedAssociation = patient.getAssociation(K_CONTACTS_ASSOCIATION);
			
			// Preparing the basic request to be sent to the backend
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			
			// A non-null interval is turned into an OData filter string by FilterBuilder and
			// appended to the request.
			if (timeInterval != null) {		
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			// A null data list becomes a null result, not an empty list, so callers must check for
			// null. Each mapped EMRContact also gets the entry's associations.
			List<DataEntry> dataEntries = response.getData();
			
			// If data was returned, then convert it to actual contacts; 
			// Otherwise the backend did not provide any contacts
			return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRContact.MAPPING_STRATEGY);
		} catch (BackendConnectionException e) {
			// Each checked foundation failure is wrapped in ServiceExceptionImpl.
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
	
	/**
	 * A patient without a 'Contacts' association leaves the cache untouched.
	 */
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			
			DataEntry.Association association = p.getAssociation(K_CONTACTS_ASSOCIATION); 
			if (association != null) {
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			// Best effort: without cache control, the error is only logged, the method returns
			// normally and cached data stays.
			logger.error("Error retrieving foundation layer cache control. " +
						 "Aborting Cache Invalidation", e);	
		}
	}
	
	/**
	 * Invalidates by entity type rather than by association, so the call is not limited to one
	 * patient.
	 */
	@Override
	public void invalidateDataForAllPatients() {
		try {
			CacheControl cacheControl = foundationLayer.getCacheControl();
			cacheControl.invalidateCache(EMRContact.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			logger.error("Error retrieving foundation layer cache control. " +
						 "Aborting Cache Invalidation", e);
		}
	}
}
