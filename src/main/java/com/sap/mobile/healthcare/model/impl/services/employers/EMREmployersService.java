/*
 * Reads a patient's employers from the foundation layer and clears cached employer data.
 * getEmployers follows the patient's "Employers" association, can add a time-interval filter, and
 * sends the request. It then maps the returned entries with EMREmployer.MAPPING_STRATEGY. Each
 * checked foundation exception is wrapped in ServiceExceptionImpl. The two invalidation methods
 * clear the cache for one patient's association or for the whole employer entity type. If cache
 * control is not supported, they only log the failure.
 */
package com.sap.mobile.healthcare.model.impl.services.employers;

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
import com.sap.mobile.healthcare.model.services.employers.Employer;
import com.sap.mobile.healthcare.model.services.employers.EmployersService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Implementation of {@link EmployersService}.
 */
public class EMREmployersService extends EMRFoundationBasedService implements
        EmployersService, PatientDataInvalidation {

    /** Serial Version UID. */
    private static final long serialVersionUID = 8150740744170707049L;

    /** Logging Facility. */
    private static final SAPLogger logger = SAPLogger
            .getCategoryLogger(EMREmployersService.class);

    /** Association Keys. */
    private static final String K_EMPLOYERS_ASSOCIATION = "Employers";

    @Override
    public List<Employer> getEmployers(Patient p) throws ServiceException {
        // Passing null for the interval means no filter is added, so every entry of the
        // association is read.
        return getEmployers(p, null);
    }

    /**
     * Common implementation for the overloaded {@link #getEmployers(Patient)}.
     * Reads the entries of the patient's employers association, filtered by
     * the given time interval when one is provided.
     *
     * @param p The patient to get related data
     * @param timeInterval The time interval for filtering, or {@code null}.
     * @return {@code null} if the response contains no data, a list of
     *         {@link Employer} otherwise.
     * @throws ServiceException {@link ServiceException} in case of errors in
     *             processing
     */
    private List<Employer> getEmployers(final Patient p,
            final TimeInterval timeInterval)
            throws ServiceException {

        try {

            // IllegalArgumentException is not among the caught types below, so it reaches the
            // caller unchecked and is not wrapped in a ServiceException.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not "
                        + "be null.");
            }

            // The cast is needed because getAssociation is reached through EMRPatient. Any other
            // Patient implementation is rejected.
            if (!(p instanceof EMRPatient)) {
                throw new IllegalArgumentException("Error! Unsupported Patient"
                        + " implementation.");
            }
            final EMRPatient patient = (EMRPatient) p;

            // The request follows the patient's own association instead of naming an entity set,
            // so only that patient's employers are read.
            final DataEntry.Association followedAssociation =
                patient.getAssociation(K_EMPLOYERS_ASSOCIATION);

            final RequestBuilder rb = this.foundationLayer.getRequestBuilder();

            final ReadEntriesRequest request;
            // The filter string comes from FilterBuilder and is applied only when an interval is
            // given. Both branches produce the same request type.
            if (timeInterval != null) {
                final String timeIntervalFilter =
                    FilterBuilder.getTimeIntervalFilter(timeInterval);
                request = rb.readEntries(followedAssociation)
                        .filter(timeIntervalFilter);
            } else {
                request = rb.readEntries(followedAssociation);
            }

            // sendRequest can throw any of the five checked exceptions caught below.
            final Response<List<DataEntry>> response =
                this.foundationLayer.sendRequest(request);

            final List<DataEntry> dataEntries = response.getData();

            // When the response carries no data, null is returned instead of an empty list, so
            // callers must check for null.
            return dataEntries == null ? null : EntryListMapper.map(
                    dataEntries,
                    EMREmployer.MAPPING_STRATEGY);

        } catch (BackendConnectionException e) {
            // Each foundation-level checked exception is wrapped, so callers only need to handle
            // ServiceException.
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

    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.impl.PatientDataInvalidation#
     * invalidateData(
     *      com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient)
     */
    @Override
    public void invalidateData(EMRPatient p) {
        try {

            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not "
                        + "be null.");
            }

            final DataEntry.Association association =
                p.getAssociation(K_EMPLOYERS_ASSOCIATION);
            // If the patient has no employers association, nothing is invalidated and no error is
            // raised.
            if (association != null) {
                final CacheControl cacheControl =
                    this.foundationLayer.getCacheControl();
                // Only the cache for this patient's association is cleared. Other patients' cached
                // employers stay in place.
                cacheControl.invalidateCacheForAsscociation(association);
            }

        } catch (CacheControlUnsupportedException e) {
            // The failure is logged and not rethrown, so invalidation is best effort and the
            // caller never sees the error.
            logger.error("Error retrieving foundation layer cache control. "
                    + "Aborting Cache Invalidation", e);
        }
    }

    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.impl.PatientDataInvalidation#
     * invalidateDataForAllPatients()
     */
    @Override
    public void invalidateDataForAllPatients() {
        try {
            // Clears every cached entry of the employer entity type, covering all patients in one
            // call.
            this.foundationLayer.getCacheControl().invalidateCache(
                    EMREmployer.ENTITY_TYPE);
        } catch (CacheControlUnsupportedException e) {
            logger.error("Error retrieving foundation layer cache control. "
                    + "Aborting Cache Invalidation", e);
        }
    }

}
