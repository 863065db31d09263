/*
 * Holds the fields of one photo upload entry and converts it to and from foundation DataEntry
 * objects through MAPPING_STRATEGY. EMRPatientService uses the write direction to build the create
 * request for a patient photo and the read direction to log the server's reply. The keys Id,
 * PatientId, PhotoData and PhotoMimeType are shared by both directions, and new entries are typed
 * as MOBILE_EMR.PhotoUpload.
 */
package com.sap.mobile.healthcare.model.impl.services.patients;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;

/**
 * A class representing a single photo upload entry.
 */
public class EMRPhotoUpload extends EMREntity {

    private static final long    serialVersionUID = -3058813698656495500L;

    /**
     * Property keys used by both map methods, so renaming one changes both the outgoing upload and
     * the parsing of the reply.
     */
    private static final String  K_PATIENT_ID     = "PatientId";

    private static final String  K_ID             = "Id";

    private static final String  K_PHOTO_DATA     = "PhotoData";

    private static final String  K_PHOTO_MIME_TYPE = "PhotoMimeType";

    /**
     * Type name given to each new entry by the write direction of the mapping.
     */
    private static final String  ENTITY_TYPE = "MOBILE_EMR.PhotoUpload";

    // The unique entry id on the backend side
    private String id;

    // The id of the patient the photo belongs to
    private String patientId;

    // The photo object data as a raw byte array
    private byte[] photoData;

    // The mime type of this particular photo
    private String photoMimeType;

    public static final MappingStrategy<EMRPhotoUpload> MAPPING_STRATEGY = new MappingStrategy<EMRPhotoUpload>() {

        @Override
        public EMRPhotoUpload map(final DataEntry dataEntry) {
            final EMRPhotoUpload photo = new EMRPhotoUpload();
            photo.setId(dataEntry.getString(K_ID));
            photo.setPatientId(dataEntry.getString(K_PATIENT_ID));
            photo.setPhotoData(dataEntry.getBytes(K_PHOTO_DATA));
            photo.setPhotoMimeType(dataEntry.getString(K_PHOTO_MIME_TYPE));
            return photo;
        }

        @Override
        public DataEntry map(final EMRPhotoUpload t, final DataEntry.Factory factory) {
            final DataEntry dataEntry = factory.newDataEntry(ENTITY_TYPE);
            dataEntry.setString(K_ID, t.getId());
            dataEntry.setString(K_PATIENT_ID, t.getPatientId());
            dataEntry.setBytes(K_PHOTO_DATA, t.getPhotoData());
            dataEntry.setString(K_PHOTO_MIME_TYPE, t.getPhotoMimeType());
            return dataEntry;
        }

        // Returns null for every attribute name, so nothing can be read from an upload through
        // this path.
        @Override
        public Object getEntityAttribute(final EMRPhotoUpload entity, final String oDataAttributeName) {
            // Not used
            return null;
        }
    };

    public String getId() {
        return id;
    }

    public String getPatientId() {
        return patientId;
    }

    public byte[] getPhotoData() {
        return photoData;
    }

    public String getPhotoMimeType() {
        return photoMimeType;
    }
    public void setId(final String id) {
        this.id = id;
    }

    public void setPatientId(final String patientId) {
        this.patientId = patientId;
    }

    public void setPhotoData(final byte[] photoData) {
        this.photoData = photoData;
    }

    public void setPhotoMimeType(final String photoMimeType) {
        this.photoMimeType = photoMimeType;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Photo Upload:\n");
        b.append("-- Id:         ").append(this.id).append("\n");
        b.append("-- PatientId:  ").append(this.patientId).append("\n");
        // A byte array appended to a StringBuilder prints its default type and hash string, not
        // its bytes or length, so logging an upload shows no photo content.
        b.append("-- Photo Data: ").append(this.photoData).append("\n");
        b.append("-- Mime Type:  ").append(this.photoMimeType).append("\n");
        return b.toString();
    }

}
