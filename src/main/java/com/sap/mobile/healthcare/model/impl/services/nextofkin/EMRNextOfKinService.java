/*
 * Reads a patient's next-of-kin records by following the patient's "NextKins" association through
 * the foundation layer, and clears cached next-of-kin data for one patient or for all of them. The
 * public getter delegates to a private overload. That overload checks the patient, builds a read
 * request (filtered only when a time interval is given), sends it and maps each returned entry
 * with EMRNextOfKin.MAPPING_STRATEGY. Checked foundation exceptions raised while reading become
 * ServiceExceptionImpl. Cache-control failures during invalidation are only logged.
 */
package com.sap.mobile.healthcare.model.impl.services.nextofkin;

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
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKin;
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKinService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRNextOfKinService extends EMRFoundationBasedService implements NextOfKinService, PatientDataInvalidation {

    private static final String                K_NEXT_OF_KIN_ASSOCIATION = "NextKins";

    private static final long                  serialVersionUID      = 1170272440679729186L;
    private static final SAPLogger             logger = SAPLogger.getCategoryLogger(EMRNextOfKinService.class);

    @Override
    public List<NextOfKin> getNextOfKinInformation(final Patient p) throws ServiceException {
        // A null interval selects the branch below that adds no filter to the request.
        return getNextOfKinInformation(p, null);
    }

    private List<NextOfKin> getNextOfKinInformation(final Patient p, final TimeInterval timeInterval) throws ServiceException {
        List<NextOfKin> entityCollection;

        try {
            // This IllegalArgumentException, like the one below it, is not among the caught types,
            // so it reaches the caller unwrapped rather than as a ServiceException.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            // The association lookup needs an EMRPatient, so any other Patient implementation is
            // refused.
            if (!(p instanceof EMRPatient)) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            EMRPatient patient = (EMRPatient) p;
            DataEntry.Association followedAssociation = patient.getAssociation(K_NEXT_OF_KIN_ASSOCIATION);

            RequestBuilder rb = foundationLayer.getRequestBuilder();
            ReadEntriesRequest request;
            // With an interval, FilterBuilder turns it into a filter string that is applied to the
            // same association read.
            if (timeInterval != null) {
                String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
                request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
            } else {
                request = rb.readEntries(followedAssociation);
            }

            Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
            List<DataEntry> dataEntries = response.getData();

            // A null data list yields null rather than an empty list, so callers must handle both
            // cases.
            if (dataEntries == null) {
                entityCollection = null;
            } else {
                entityCollection = EntryListMapper.map(dataEntries, EMRNextOfKin.MAPPING_STRATEGY);
            }
        } catch (BackendConnectionException e) {
            // Each checked foundation exception is wrapped with its cause, so callers deal with a
            // single ServiceException type.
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

        return entityCollection;
    }

    @Override
    public void invalidateData(final EMRPatient p) {
        try {
            // Only CacheControlUnsupportedException is caught here, so a null patient still
            // surfaces as IllegalArgumentException.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            DataEntry.Association association = p.getAssociation(K_NEXT_OF_KIN_ASSOCIATION);
            // A patient without a "NextKins" association has nothing to invalidate, and the cache
            // control is not fetched at all.
            if (association != null) {
                CacheControl cacheControl = this.foundationLayer.getCacheControl();
                cacheControl.invalidateCacheForAsscociation(association);
            }
        } catch (CacheControlUnsupportedException e) {
            // Invalidation is best-effort: the failure is logged and the method returns normally.
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }

    }

    @Override
    public void invalidateDataForAllPatients() {
        try {
            // Clears by entity type, which covers next-of-kin entries regardless of which patient
            // they belong to.
            this.foundationLayer.getCacheControl().invalidateCache(EMRNextOfKin.ENTITY_TYPE);
        } catch (CacheControlUnsupportedException e) {
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }
}
