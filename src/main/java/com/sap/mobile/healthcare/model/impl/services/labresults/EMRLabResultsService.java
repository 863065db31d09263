/*
 * Serves a patient's lab results, measurement types and measurement infos. Each getter follows a
 * named association on the EMRPatient, reads the entries behind it through the foundation layer
 * (optionally filtered to a time interval) and maps them with the matching entity's
 * MAPPING_STRATEGY. Each getter also has a one-argument form that passes a null interval, which
 * means no filter. Checked foundation failures are wrapped in ServiceExceptionImpl, while bad
 * patient arguments propagate as IllegalArgumentException. Cache invalidation works either per
 * patient, by association, or for all patients, by entity type. A separate check asks the
 * compatibility control whether the measurement info collection exists.
 */
package com.sap.mobile.healthcare.model.impl.services.labresults;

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
import com.sap.mobile.healthcare.model.services.labresults.LabResult;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementInfo;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementType;
import com.sap.mobile.healthcare.model.services.labresults.LabResultsService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * Implementation of a Lab Results service to be used with the connected FoundationLayer. The service provides LabResult
 * objects related to a given patient.
 */
public class EMRLabResultsService extends EMRFoundationBasedService implements LabResultsService, PatientDataInvalidation {

    private static final long serialVersionUID = 8340361872344238545L;
    /**
     * Association names looked up on the patient's entry. Each getter and invalidateData must use
     * the same string for the same data.
     */
    private static final String K_LAB_RESULTS_ASSOCIATION = "LabResults";
    private static final String K_LAB_RESULTS_MEASUREMENT_TYPES_ASSOCIATION = "LabResultMeasureTypes";
    private static final String K_LAB_RESULTS_MEASUREMENT_INFOS_ASSOCIATION = "LabResultMeasurementInfos";
    /**
     * Name of the backend entry set whose support decides labResultMeasurementInfosAvailable.
     */
    private static final String K_MEASUREMENT_INFO_COLLECTION = "LabResultMeasurementInfoCollection";

    /**
     * Used only to report a failed cache invalidation, because the invalidation methods swallow
     * that exception.
     */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRLabResultsService.class);

    /**
     * {@inheritDoc}
     * <br>
     * Overrides: getLabResults in interface LabResultsService
     *
     *            Consumes: com.sap.mobile.healthcare.foundation.requests. ReadEntriesRequest
     */
    @Override
    public List<LabResult> getLabResults(Patient p, TimeInterval timeInterval) throws ServiceException {
        // IllegalArgumentException is unchecked and not among the caught types, so argument errors
        // reach the caller as they are and are not wrapped in ServiceException.
        try {
            // 1. Check input parameter
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            // Only EMRPatient carries the backend associations needed below, so any other Patient
            // implementation is rejected.
            if (!(p instanceof EMRPatient)) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            EMRPatient patient = (EMRPatient) p;

            // 2. retrieve association from patient
            DataEntry.Association followedAssociation = patient.getAssociation(K_LAB_RESULTS_ASSOCIATION);

            // 3. create and execute request
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            // With an interval, the read is narrowed by the filter string that FilterBuilder
            // builds from it. With null, every entry behind the association is read.
            ReadEntriesRequest request;
            if (timeInterval != null) {
                String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
                request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
            } else {
                request = rb.readEntries(followedAssociation);
            }
            // This may throw any of the checked foundation exceptions handled by the catch blocks
            // below.
            Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);

            // 4. Process result
            List<DataEntry> dataEntries = response.getData();
            // A null data list is returned as null rather than as an empty list, so callers must
            // check for it. Otherwise each entry becomes an EMRLabResult.
            return (dataEntries == null)? null : EntryListMapper.map(dataEntries, EMRLabResult.MAPPING_STRATEGY);

        } catch (BackendConnectionException e) {
            // Each checked foundation exception becomes the cause of a ServiceExceptionImpl, so
            // callers only handle ServiceException.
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
     * {@inheritDoc}
     * <br>
     * Overrides: getLabResults in interface LabResultsService
     */
    @Override
    public List<LabResult> getLabResults(Patient p) throws ServiceException {
        // A null interval selects the unfiltered branch, so all lab results behind the association
        // are returned.
        return getLabResults(p, null);
    }

    /**
     * {@inheritDoc}
     * <br>
     * Overrides: getLabMeasurementTypes in interface LabResultsService
     *
     *            Consumes: com.sap...RequestBuilder com.sap...ReadEntriesRequest
     */
    @Override
    public List<LabResultMeasurementType> getLabMeasurementTypes(Patient p, TimeInterval timeInterval)
            throws ServiceException {
        // Same steps as getLabResults, but it follows the "LabResultMeasureTypes" association and
        // maps with EMRLabResultMeasurementType.MAPPING_STRATEGY. A null data list again yields
        // null.
        try {
            // 1. Check input parameter
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            if (!(p instanceof EMRPatient)) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            EMRPatient patient = (EMRPatient) p;

            // 2. retrieve association from patient
            DataEntry.Association followedAssociation = patient.getAssociation(K_LAB_RESULTS_MEASUREMENT_TYPES_ASSOCIATION);

            // 3. create and execute request
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            ReadEntriesRequest request;
            if (timeInterval != null) {
                String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
                request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
            } else {
                request = rb.readEntries(followedAssociation);
            }
            Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);

            // 4. Process result
            List<DataEntry> dataEntries = response.getData();

            // 5. Convert DataEntries to EMRLabResultMeasurementType instances.
            return (dataEntries == null) ? null : EntryListMapper.map(dataEntries,
                    EMRLabResultMeasurementType.MAPPING_STRATEGY);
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

    /**
     * {@inheritDoc}
     * <br>
     * Overrides: getLabMeasurementTypes in interface LabResultsService
     */
    @Override
    public List<LabResultMeasurementType> getLabMeasurementTypes(Patient p) throws ServiceException {
        // Passes a null interval, so no filter is applied.
        return getLabMeasurementTypes(p, null);
    }

    @Override
    public List<LabResultMeasurementInfo> getLabResultMeasurementInfos(Patient p) throws ServiceException {
        // Passes a null interval, so every measurement info behind the association is read.
        return this.getLabResultMeasurementInfos(p, null);
    }

    @Override
    public List<LabResultMeasurementInfo> getLabResultMeasurementInfos(Patient p, TimeInterval timeInterval)
            throws ServiceException {
        // Same steps as the other getters, but it follows the "LabResultMeasurementInfos"
        // association and maps each entry to EMRLabResultMeasurementInfo. A null data list yields
        // null.
        try {
            // 1. Check input parameter
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            if (!(p instanceof EMRPatient)) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            EMRPatient patient = (EMRPatient) p;

            // 2. retrieve association from patient
            DataEntry.Association followedAssociation = patient.getAssociation(K_LAB_RESULTS_MEASUREMENT_INFOS_ASSOCIATION);

            // 3. create and execute request
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            ReadEntriesRequest request;
            if (timeInterval != null) {
                String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
                request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
            } else {
                request = rb.readEntries(followedAssociation);
            }
            Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);

            // 4. Process result
            List<DataEntry> dataEntries = response.getData();
            // Convert DataEntries to EMRLabResultMeasurementInfo instances.
            return (dataEntries == null) ? null :
                    EntryListMapper.map(dataEntries, EMRLabResultMeasurementInfo.MAPPING_STRATEGY);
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

    /**
     * {@inheritDoc}
     * <br> Specified by: invalidateData in interface
     *      PatientDataInvalidation
     */
    @Override
    public void invalidateData(EMRPatient p) {
        // A null patient throws IllegalArgumentException, which the catch below does not handle.
        // The measurement type and info caches are dropped only when the patient also has a lab
        // results association. If that association is absent, nothing is invalidated, even when
        // the other two are present.
        try {
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            // 1. retrieve association from patient
            DataEntry.Association labResultsAssociation = p.getAssociation(K_LAB_RESULTS_ASSOCIATION);

            // -1- invalidating results
            if (labResultsAssociation != null) {
                // If CacheControlUnsupportedException is raised here or by the calls below, the
                // remaining invalidations are skipped, only an error is logged and the caller sees
                // no exception.
                CacheControl cacheControl = this.foundationLayer.getCacheControl();
                cacheControl.invalidateCacheForAsscociation(labResultsAssociation);

                // -2- invalidating measurement types
                DataEntry.Association labResultMeasurementTypesAssociation = p
                        .getAssociation(K_LAB_RESULTS_MEASUREMENT_TYPES_ASSOCIATION);
                if (labResultMeasurementTypesAssociation != null) {
                    cacheControl.invalidateCacheForAsscociation(labResultMeasurementTypesAssociation);
                }

                DataEntry.Association labResultMeasurementInfoAssociation = p
                        .getAssociation(K_LAB_RESULTS_MEASUREMENT_INFOS_ASSOCIATION);
                if (labResultMeasurementInfoAssociation != null) {
                    cacheControl.invalidateCacheForAsscociation(labResultMeasurementInfoAssociation);
                }
            }
        } catch (CacheControlUnsupportedException e) {
            // can't really do anything about it
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }

    @Override
    public void invalidateDataForAllPatients() {
        // Drops the cache for all three entity types by their ENTITY_TYPE strings, whatever the
        // patient. If CacheControlUnsupportedException occurs, the later calls in this block are
        // skipped and only an error is logged.
        try {
            CacheControl cacheControl = this.foundationLayer.getCacheControl();
            cacheControl.invalidateCache(EMRLabResult.ENTITY_TYPE);
            cacheControl.invalidateCache(EMRLabResultMeasurementInfo.ENTITY_TYPE );
            cacheControl.invalidateCache(EMRLabResultMeasurementType.ENTITY_TYPE);
        } catch (CacheControlUnsupportedException e) {
            // can't really do anything about it
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }

    @Override
    public boolean labResultMeasurementInfosAvailable() throws ServiceException {
        try {
            // Reports whether the backend supports the measurement info entry set. When no
            // compatibility control is available, the exception is wrapped in ServiceExceptionImpl
            // instead of returning a guessed answer.
            return this.foundationLayer.getCompatibilityControl().isEntrySetSupported(K_MEASUREMENT_INFO_COLLECTION);
        } catch (CompatibilityControlUnsupportedException e) {
            throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
        }
    }
}
