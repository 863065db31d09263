/*
 * Fetches a patient's header through the foundation layer by following the patient's
 * "PatientHeaders" association. Also reports whether the backend offers patient headers, and
 * clears cached header data for one patient or for all. getPatientHeader checks the patient,
 * builds a read request (filtered when a time interval is given), sends it, maps the entries with
 * EMRPatientHeader.MAPPING_STRATEGY and keeps only the first. Read and compatibility failures
 * become ServiceExceptionImpl. Cache-control failures during invalidation are only logged.
 */
package com.sap.mobile.healthcare.model.impl.services.patientheaders;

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
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeader;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeaderService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRPatientHeaderService extends EMRFoundationBasedService implements PatientHeaderService, PatientDataInvalidation {

    /**
     * Association key on EMRPatient that leads to the patient's header entries.
     */
    private static final String                K_PATIENT_HEADERS_ASSOCIATION = "PatientHeaders";

    /**
     * Entry set name checked with the compatibility control to tell whether the backend supports
     * patient headers.
     */
    private static final String                   K_PATIENT_HEADER_COLLECTION = "PatientHeaderCollection";

    private static final SAPLogger             logger                        = SAPLogger
                                                                               .getCategoryLogger(EMRPatientHeaderService.class);

    @Override
    public PatientHeader getPatientHeader(final Patient p, final TimeInterval timeInterval) throws ServiceException {
        // Stays null unless at least one entry is mapped, so a null result covers both "no data"
        // and "no header".
        PatientHeader header = null;
        try {
            // These IllegalArgumentExceptions are not caught below, so they reach the caller
            // unwrapped.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            if (!(p instanceof EMRPatient)) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            EMRPatient patient = (EMRPatient) p;
            DataEntry.Association followedAssociation = patient.getAssociation(K_PATIENT_HEADERS_ASSOCIATION);

            RequestBuilder rb = foundationLayer.getRequestBuilder();
            ReadEntriesRequest request;
            // A null interval leaves the read unfiltered. Otherwise FilterBuilder converts the
            // interval into a filter on the same association read.
            if (timeInterval != null) {
                String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
                request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
            } else {
                request = rb.readEntries(followedAssociation);
            }

            Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
            List<DataEntry> dataEntries = response.getData();
            List<PatientHeader> entityCollection;

            // Only the first mapped header is kept. If three entries come back,
            // entityCollection.get(0) is the result and the other two are dropped. A null data
            // list or an empty mapping leaves header null.
            if (dataEntries != null) {
                entityCollection = EntryListMapper.map(dataEntries, EMRPatientHeader.MAPPING_STRATEGY);
                if (!entityCollection.isEmpty()) {
                    header = entityCollection.get(0);
                }
            }
        } catch (BackendConnectionException e) {
            // Each checked foundation exception is wrapped with its cause, so callers see a single
            // ServiceException type.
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

        return header;
    }

    @Override
    public boolean patientHeadersAvailable() throws ServiceException {
        try {
            // Unlike invalidation, a missing compatibility control is an error here, because
            // availability cannot be decided without it.
            return this.foundationLayer.getCompatibilityControl().isEntrySetSupported(K_PATIENT_HEADER_COLLECTION);
        } catch (CompatibilityControlUnsupportedException e) {
            throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
        }
    }

    @Override
    public void invalidateData(final EMRPatient p) {
        try {
            // The null check throws inside the try, but only CacheControlUnsupportedException is
            // caught, so the IllegalArgumentException escapes.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            DataEntry.Association association = p.getAssociation(K_PATIENT_HEADERS_ASSOCIATION);
            // Without a "PatientHeaders" association nothing is invalidated, and the cache control
            // is not requested.
            if (association != null) {
                CacheControl cacheControl = this.foundationLayer.getCacheControl();
                cacheControl.invalidateCacheForAsscociation(association);
            }
        } catch (CacheControlUnsupportedException e) {
            // Invalidation is best-effort: the error is logged and the method returns normally.
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }

    @Override
    public void invalidateDataForAllPatients() {
        try {
            // Clears by EMRPatientHeader.ENTITY_TYPE, so header entries of every patient are
            // dropped at once.
            this.foundationLayer.getCacheControl().invalidateCache(EMRPatientHeader.ENTITY_TYPE);
        } catch (CacheControlUnsupportedException e) {
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }
}
