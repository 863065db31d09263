/*
 * Reads patient lists and their filters from the backend through the foundation layer, turning the
 * returned data entries into EMRPatientList and EMRPatientListFilter objects with their mapping
 * strategies. getPatientLists queries the patient list collection, narrowed to one application.
 * getFilters then follows the Filters association that the list mapping copied from the backend
 * entry, so it only accepts lists that came from this package. The caught foundation failures are
 * rethrown as ServiceExceptionImpl. Cache invalidation clears cached patient list data for all
 * patients at once, while the per-patient variant does nothing.
 */
package com.sap.mobile.healthcare.model.impl.services.patientlists;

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
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListFilter;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Concrete implementation of the PatientListService interface.
 * 
 * This service extends EMRFoundationBasedService to access
 * the request builder, request sending and cache control provided 
 * by the foundation layer.
 * 
 * @see PatientListService
 * @see PatientDataInvalidation
 * @see EMRFoundationBasedService
 */
public class EMRPatientListService extends EMRFoundationBasedService implements PatientListService, PatientDataInvalidation {

    private final static SAPLogger logger = SAPLogger.getCategoryLogger(EMRPatientListService.class);
    
    private static final long serialVersionUID = -8835253247883195115L;
    
    /**
     * Name of the entity collection that getPatientLists reads.
     */
    private final static String PATIENTLIST_COLLECTION = "PatientListCollection";   
    /**
     * Association key that getFilters follows. The EMRPatientList mapping strategy copies every
     * association key from the data entry, so this key is present only if the backend entry
     * carried it.
     */
    private final static String FILTERS = "Filters";

    @Override
    public List<PatientList> getPatientLists(String applicationName) throws ServiceException {
        
        try {
            
            // This IllegalArgumentException is not one of the caught types, so it reaches the
            // caller as is and is not wrapped in a ServiceException.
            if (applicationName == null) {
                throw new IllegalArgumentException("Error! Application name must not be null.");
            }
            
            String applicationFilter = FilterBuilder.getApplicationFilter(applicationName);
            // The filter expression from FilterBuilder is attached to the read request, so only
            // lists for the given application are returned.
            ReadEntriesRequest request = foundationLayer.getRequestBuilder().readEntries(PATIENTLIST_COLLECTION).filter(applicationFilter);
            
            Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
            List<DataEntry> dataEntries = response.getData();
            
            // A null payload is returned as null rather than as an empty list, so callers must
            // handle both a null result and an empty one.
            return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRPatientList.MAPPING_STRATEGY);
            
        } catch (BackendConnectionException e) {
            // Each of the five caught foundation exceptions is wrapped in the same way, so callers
            // deal with ServiceException alone. getFilters repeats this pattern.
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public List<PatientListFilter> getFilters(PatientList list) throws ServiceException {
        
        try {
            
            if (list == null) {
                throw new IllegalArgumentException("Error! PatientList must not be null.");
            }
            // Only EMRPatientList holds the associations copied from its data entry, so any other
            // PatientList implementation cannot be followed and is rejected.
            if (!(list instanceof EMRPatientList)) {
                throw new IllegalArgumentException("Error! Unsupported Patient List implementation.");
            }
            EMRPatientList emrList = (EMRPatientList) list;
            
            DataEntry.Association followedAssociation = emrList.getAssociation(FILTERS);
            
            final RequestBuilder rb = foundationLayer.getRequestBuilder();
            // The request is built from the association link itself, with no collection name or
            // filter expression, so it reads exactly the entries the backend linked to this list.
            ReadEntriesRequest request = rb.readEntries(followedAssociation);

            Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
            List<DataEntry> dataEntries = response.getData();
            
            // Null handling here matches getPatientLists: a null payload becomes a null result.
            return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRPatientListFilter.MAPPING_STRATEGY);
            
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    /**
     * This method does not do anything
     * since patient lists are not patient-specific.
     *
     * @see PatientDataInvalidation#invalidateData(com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient)
     * 
     * @param patient The patient whose associated data should be invalidated.
     */
    @Override
    public void invalidateData(final EMRPatient patient) {    
        // Patient list data is not patient-specific -> no implementation needed here.
    }

    /**
     * Invalidates the cached patient list data.
     * 
     * @see PatientDataInvalidation#invalidateDataForAllPatients()
     */
    @Override
    public void invalidateDataForAllPatients() {

        try {
            // Only the patient list entity type is named here. Entries of the filter entity type
            // are not passed to this call.
            foundationLayer.getCacheControl().invalidateCache(EMRPatientList.ENTITY_TYPE);
        } catch (CacheControlUnsupportedException e) {
            // Not being able to invalidate the cache is not a reason to throw an 
            // exception here. Therefore the exception is caught and logged, but not rethrown.
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }

    }
}
