/*
 * Loads the wards linked to a user and clears cached ward data. getWards follows the user's
 * "Wards" association through the foundation layer: it builds a read request for that association,
 * sends it, and maps each returned entry to a Ward with EMRWard's mapping strategy. The checked
 * foundation exceptions are wrapped in ServiceExceptionImpl, so callers see only ServiceException.
 * The IllegalArgumentException for a bad user is not caught and reaches the caller unwrapped.
 * Invalidation drops the cache for the whole ward entity type, whatever patient is given.
 */
package com.sap.mobile.healthcare.model.impl.services.wards;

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
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.EMRUser;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.services.wards.Ward;
import com.sap.mobile.healthcare.model.services.wards.WardService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Service implementation providing access to ward information.
 */
public class EMRWardService extends EMRFoundationBasedService implements WardService, PatientDataInvalidation {
    private static final long serialVersionUID = 8175063413083820728L;

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRWardService.class);

    /**
     * Key of the user association that points to the user's wards; it is read from the EMRUser,
     * not built here.
     */
    private static final String K_WARDS_ASSOCIATION = "Wards";

    @Override
    public List<Ward> getWards(User u) throws ServiceException {
        try {
            // Validate input
            if (u == null) {
                throw new IllegalArgumentException("Error! User must not be null.");
            } else if (!(u instanceof EMRUser)) {
                // The association is fetched from the EMRUser type, so any other User
                // implementation is rejected before a request is built.
                throw new IllegalArgumentException("Error! Unsupported User implementation.");
            }

            // Obtain association supplied by the passed user.
            EMRUser user = (EMRUser) u;
            DataEntry.Association wardsAssociation = user.getAssociation(K_WARDS_ASSOCIATION);

            // Prepare and execute request
            RequestBuilder rb = foundationLayer.getRequestBuilder();
            ReadEntriesRequest request = rb.readEntries(wardsAssociation);
            // The association alone drives the request, so the wards returned are whatever the
            // backend links to this user.
            Response<List<DataEntry>> response = foundationLayer.sendRequest(request);

            // Process result
            List<DataEntry> dataEntries = response.getData();
            // A null payload yields null rather than an empty list, and an empty payload yields an
            // empty list, so callers must handle both cases.
            return dataEntries == null ? null : EntryListMapper.map(dataEntries, EMRWard.MAPPING_STRATEGY);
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
        // Wards are not cached per patient, so invalidating for one patient clears every cached
        // ward.
        invalidateDataForAllPatients();
    }

    @Override
    public void invalidateDataForAllPatients() {
        try {
            foundationLayer.getCacheControl().invalidateCache(EMRWard.ENTITY_TYPE);
        } catch (CacheControlUnsupportedException e) {
            // When the foundation layer offers no cache control, the error is only logged, so
            // callers cannot tell that the invalidation was skipped.
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }
}
