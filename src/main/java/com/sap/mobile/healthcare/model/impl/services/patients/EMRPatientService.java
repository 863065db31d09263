/*
 * Implements the patient service over the foundation layer inherited from
 * EMRFoundationBasedService. Each read or write validates its arguments, builds a request from the
 * layer's RequestBuilder, sends it with sendRequest and maps the response into model objects.
 * Foundation exceptions are wrapped in ServiceExceptionImpl, while invalid arguments surface as
 * unchecked IllegalArgumentException. Each write is followed by cache invalidation: a favorite
 * color update drops all cached entries of the patient entity type, and a photo upload drops only
 * that patient's self association. Failures to get cache control are logged, not thrown, so a
 * write still completes on a backend without cache support. getPatients, getBinaryData and
 * setBinaryData accept only the EMR implementations, because they read associations from the
 * underlying entries.
 */
package com.sap.mobile.healthcare.model.impl.services.patients;

import com.sap.mobile.healthcare.foundation.Blob;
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
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.services.patientlists.EMRPatientList;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * This class represents an implementation of {@link PatientService} interface
 */
public class EMRPatientService extends EMRFoundationBasedService implements PatientService, PatientDataInvalidation {

    private static final long                   serialVersionUID                   = 1090623471700088050L;

    private static final SAPLogger              logger                             = SAPLogger
                                                                                           .getCategoryLogger(EMRPatientService.class);

    /**
     * Association names looked up on patient entries: "edit" is preferred when reading the photo,
     * and "self" is the fallback there and the only key used for per-patient cache invalidation.
     */
    private static final String                 K_EDIT_ASSOCIATION                 = "edit";

    private static final String                 K_SELF_ASSOCIATION                 = "self";

    /**
     * Association on an EMRPatientList entry that getPatients follows to fetch the list's members.
     */
    private static final String                 K_PATIENTS_ASSOCIATION             = "Patients";

    private static final String                 PHOTO_UPLOAD_COLLECTION            = "PhotoUploadCollection";

    /**
     * Parameter names for backend function calls; PatientId and FavoriteColorCode are the two
     * values updatePatient sends.
     */
    private static final String                 PK_SEARCH_TERM                     = "searchTerm";

    private static final String                 PK_PATIENT_ID                      = "PatientId";

    private static final String                 PK_FAVORITE_COLOR_CODE             = "FavoriteColorCode";

    /**
     * Backend function names; the update function's name is also what
     * isUpdateFavoriteColorCodeAvailable asks the compatibility control about.
     */
    private static final String                 GLOBAL_PATIENT_SEARCH_FUNCTION     = "GlobalPatientSearch";

    private static final String                 UPDATE_FAVOURITE_COLOR_CODE_FUNCTION = "UpdateFavoriteColorCode";

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Patient> searchPatients(final String searchTerm) throws ServiceException {
        try {
            // This check sits inside the try, but IllegalArgumentException is unchecked and
            // matches none of the catches below, so it reaches the caller as is rather than as a
            // ServiceException.
            if (searchTerm == null) {
                throw new IllegalArgumentException("Error! Search term must not be null.");
            }

            final RequestBuilder rb = foundationLayer.getRequestBuilder();
            final FunctionRequest request = rb.callFunction(GLOBAL_PATIENT_SEARCH_FUNCTION);
            request.pString(PK_SEARCH_TERM, searchTerm);
            final Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
            final List<DataEntry> responseData = response.getData();

            // A response without data yields null, not an empty list, so callers must handle both
            // null and empty results; otherwise entries are converted through EntryListMapper with
            // the patient mapping strategy.
            return responseData == null ? null : EntryListMapper.map(responseData, EMRPatient.MAPPING_STRATEGY);
        } catch (final BackendConnectionException e) {
            // Each foundation exception is wrapped separately in ServiceExceptionImpl, keeping the
            // original as its cause.
            throw new ServiceExceptionImpl(e);
        } catch (final AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final MappingException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public List<Patient> getPatients(final PatientList list) throws ServiceException {
        try {
            if (list == null) {
                throw new IllegalArgumentException("Error! PatientList must not be null.");
            }

            // Only EMRPatientList carries the backing entry and its associations, so any other
            // PatientList implementation is rejected.
            if (list instanceof EMRPatientList == false) {
                throw new IllegalArgumentException("Error! Unsupported PatientList implementation.");
            }

            final EMRPatientList listImpl = (EMRPatientList) list;

            // Members are read by following the list's "Patients" association rather than by
            // querying for ids.
            final DataEntry.Association patientsAssociation = listImpl.getAssociation(K_PATIENTS_ASSOCIATION);
            final RequestBuilder rb = foundationLayer.getRequestBuilder();
            final ReadEntriesRequest request = rb.readEntries(patientsAssociation);
            final Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
            final List<DataEntry> responseData = response.getData();

            return responseData == null ? null : EntryListMapper.map(responseData, EMRPatient.MAPPING_STRATEGY);
        } catch (final BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final MappingException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public Binary getBinaryData(final Patient p) throws ServiceException {
        try {
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            if (p instanceof EMRPatient == false) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            final EMRPatient patient = (EMRPatient) p;

            // The edit link is tried first; the self link is used only when the patient entry has
            // no edit association.
            DataEntry.Association selfAssociation = patient.getAssociation(K_EDIT_ASSOCIATION);
            if (selfAssociation == null) {
                selfAssociation = patient.getAssociation(K_SELF_ASSOCIATION);
            }

            final RequestBuilder rb = foundationLayer.getRequestBuilder();
            final ReadRawRequest request = rb.readBinary(selfAssociation);
            final Response<Blob> response = foundationLayer.sendRequest(request);
            final Blob blob = response.getData();

            EMRBinary binary;
            // No blob in the response gives a null Binary; otherwise the bytes and mime type are
            // copied into a new EMRBinary.
            if (blob == null) {
                binary = null;
            } else {
                binary = new EMRBinary();
                binary.setData(blob.getBinaryData());
                binary.setMimeType(blob.getMimeType());
            }

            return binary;
        } catch (final BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public void updatePatient(final Patient p) throws ServiceException {
        try {
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            // Only the patient id and favorite color code are sent, so other changes made on the
            // Patient object are not transmitted, and the function's response is not read.
            final RequestBuilder rb = foundationLayer.getRequestBuilder();
            final FunctionRequest request = rb.callFunction(UPDATE_FAVOURITE_COLOR_CODE_FUNCTION)
                                              .pString(PK_PATIENT_ID, p.getId())
                                              .pString(PK_FAVORITE_COLOR_CODE, p.getFavoriteColorCode());

            foundationLayer.sendRequest(request);

            // invalidate the cached patients so the updated state is read again
            try {
                // Invalidation runs after sendRequest, so an exception from the update skips it;
                // it clears every cached patient entry, not just this one, so searches and lists
                // also pick up the new color.
                foundationLayer.getCacheControl().invalidateCache("MOBILE_EMR.Patient");
            } catch (final CacheControlUnsupportedException e) {
                // No cache control support with the current backend configuration...
                logger.error("Error! Cache Control not supported. Cannot invalidate cache entry after patient update.",
                             e);
            }

        } catch (final AuthenticationException e) {
            // A missing cache control was already logged above and does not reach these catches,
            // so the update then ends normally.
            throw new ServiceExceptionImpl(e);
        } catch (final RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public void setBinaryData(final Patient p, final Binary binary) throws ServiceException {
        try {
            // Checks run in order: patient, binary, implementation type, then id, bytes and mime
            // type, so the first missing value decides the message.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient may not be null!");
            }

            if (binary == null) {
                throw new IllegalArgumentException("Error! Binary may not be null!");
            }

            if (p instanceof EMRPatient == false) {
                throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
            }

            // The cast is needed because invalidateData takes an EMRPatient.
            final EMRPatient patient = (EMRPatient) p;

            final String patientId = p.getId();
            final byte[] binaryData = binary.getData();
            final String mimeType = binary.getMimeType();

            if (patientId == null) {
                throw new IllegalArgumentException("Error! Patient Id must not be null.");
            }

            if (binaryData == null) {
                throw new IllegalArgumentException("Error! Binary Data must not be null.");
            }

            if (mimeType == null) {
                throw new IllegalArgumentException("Error! Binary Mimetype must not be null.");
            }

            final EMRPhotoUpload photoUpload = new EMRPhotoUpload();

            // the patient id is used as the id of the photo upload
            photoUpload.setId(patientId);
            photoUpload.setPatientId(patientId);
            photoUpload.setPhotoData(binaryData);
            photoUpload.setPhotoMimeType(mimeType);

            final RequestBuilder rb = foundationLayer.getRequestBuilder();
            final DataEntry.Factory dataEntryFactory = rb.getDataEntryFactory();
            // The upload becomes a DataEntry through the factory of the same RequestBuilder that
            // then creates it in PhotoUploadCollection.
            final DataEntry dataEntry = EMRPhotoUpload.MAPPING_STRATEGY.map(photoUpload, dataEntryFactory);
            final CreateEntryRequest request = rb.createEntry(dataEntry, PHOTO_UPLOAD_COLLECTION);
            final Response<DataEntry> response = foundationLayer.sendRequest(request);
            final DataEntry responseData = response.getData();

            // A null reply is only logged: no exception is raised, and the patient's cache is
            // still invalidated below.
            if (responseData == null) {
                logger.error("Error! Response Data from server was null. The upload is likely to have failed.");
            } else {
                final EMRPhotoUpload responsePhotoUpload = EMRPhotoUpload.MAPPING_STRATEGY.map(responseData);
                logger.info("Received Photo Upload: " + responsePhotoUpload.toString());
            }

            // invalidate the cached data of the given patient because of the changed photo
            invalidateData(patient);
        } catch (final AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (final DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    @Override
    public void invalidateData(final EMRPatient p) {
        try {
            // invalidateData does not declare ServiceException, so a null patient ends as an
            // IllegalArgumentException; only cache control support problems are caught, and those
            // only logged.
            if (p == null) {
                throw new IllegalArgumentException("Error! Patient must not be null.");
            }

            final DataEntry.Association association = p.getAssociation(K_SELF_ASSOCIATION);
            // A patient without a self association is skipped silently, and its cached data stays
            // as it is.
            if (association != null) {
                foundationLayer.getCacheControl().invalidateCacheForAssociation(association, true);
            }
        } catch (final CacheControlUnsupportedException e) {
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }

    @Override
    public void invalidateDataForAllPatients() {
        try {
            // Uses the same entity type key as updatePatient, so it drops every cached patient
            // entry at once.
            foundationLayer.getCacheControl().invalidateCache("MOBILE_EMR.Patient");
        } catch (final CacheControlUnsupportedException e) {
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }

    @Override
    public boolean isUpdateFavoriteColorCodeAvailable() throws ServiceException {
        try {
            // Unlike cache control, missing compatibility control is raised as a ServiceException,
            // because the method cannot then answer either true or false.
            return foundationLayer.getCompatibilityControl().isFunctionAvailable(UPDATE_FAVOURITE_COLOR_CODE_FUNCTION);
        } catch (final CompatibilityControlUnsupportedException e) {
            throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
        }
    }

}
