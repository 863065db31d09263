/*
 * Represents a patient header and converts it to and from the foundation layer's DataEntry form
 * through the static MAPPING_STRATEGY. A header holds text labels, a status color code with short
 * and long labels, and two yes/no flags. Reading an entry fills eight string fields, two Boolean
 * fields and every association. Writing builds an entry of ENTITY_TYPE from the same values.
 * getEntityAttribute returns a single value by its OData attribute name. All three paths share the
 * K_ key constants, and EMRPatientHeaderService uses the reading direction on backend results.
 */
package com.sap.mobile.healthcare.model.impl.services.patientheaders;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.patientheaders.PatientHeader;

import java.util.Set;

/**
 * Fields start null and setters accept null, so each of the two Boolean flags has three states:
 * true, false and null.
 */
public class EMRPatientHeader extends EMREntity implements PatientHeader {

    /**
     * Type name passed to the factory when writing, and the key EMRPatientHeaderService uses to
     * invalidate cached headers for all patients.
     */
    public static final String                      ENTITY_TYPE      = "MOBILE_EMR.PatientHeader";
    /**
     * The K_ constants declared below are compile-time String constants that Java inlines, so
     * declaring them after this field does not leave them null inside it.
     */
    public static final MappingStrategy<EMRPatientHeader> MAPPING_STRATEGY = new MappingStrategy<EMRPatientHeader>() {

        @Override
        public EMRPatientHeader map(final DataEntry entry) throws MappingException {
            EMRPatientHeader patientHeader = new EMRPatientHeader();
            // Each text attribute is read with getString and stored as returned, with no checks or
            // trimming.
            patientHeader.setId(entry.getString(K_ID));
            patientHeader.setClinicalDescription(entry.getString(K_CLINICAL_DESCRIPTION));
            patientHeader.setGender(entry.getString(K_GENDER));
            patientHeader.setFreeTextLabel(entry.getString(K_FREE_TEXT_LABEL));
            patientHeader.setNameLabel(entry.getString(K_NAME_LABEL));
            patientHeader.setStatusColorCode(entry.getString(K_STATUS_COLOR_CODE));
            patientHeader.setStatusColorCodeShortLabel(entry.getString(K_STATUS_COLOR_CODE_SHORT_LABEL));
            patientHeader.setStatusColorCodeLongLabel(entry.getString(K_STATUS_COLOR_CODE_LONG_LABEL));
            // The flags go through getBoolean into Boolean fields rather than strings, so the
            // object keeps them as boxed values.
            patientHeader.setHasPrivateInsurance(entry.getBoolean(K_PRIVATE_INSURED));
            patientHeader.setNeedsAttention(entry.getBoolean(K_ATTENTION));

            // Every association on the entry is copied by key, so it can be read back from the
            // object with getAssociation.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                patientHeader.setAssociation(key, assoc);
            }

            return patientHeader;
        }

        @Override
        public DataEntry map(final EMRPatientHeader patientHeader, final DataEntry.Factory factory) throws MappingException {
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

            // Values are written in a different order from map(DataEntry). This has no effect,
            // because each value is stored under its own key.
            entry.setString(K_ID, patientHeader.getId());
            entry.setString(K_CLINICAL_DESCRIPTION, patientHeader.getClinicalDescription());
            entry.setString(K_FREE_TEXT_LABEL, patientHeader.getFreeTextLabel());
            entry.setString(K_GENDER, patientHeader.getGender());
            entry.setString(K_NAME_LABEL, patientHeader.getNameLabel());
            entry.setString(K_STATUS_COLOR_CODE, patientHeader.getStatusColorCode());
            entry.setString(K_STATUS_COLOR_CODE_SHORT_LABEL, patientHeader.getStatusColorCodeShortLabel());
            entry.setString(K_STATUS_COLOR_CODE_LONG_LABEL, patientHeader.getStatusColorCodeLongLabel());
            // The flags are written back with setBoolean from the needsAttention and
            // hasPrivateInsurance getters, mirroring getBoolean on the read side.
            entry.setBoolean(K_ATTENTION, patientHeader.needsAttention());
            entry.setBoolean(K_PRIVATE_INSURED, patientHeader.hasPrivateInsurance());

            // Associations are added under their original keys, so an entry mapped in and then
            // back out keeps its links.
            Set<String> associationKeys = patientHeader.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = patientHeader.getAssociation(key);
                entry.addAssociation(key, assoc);
            }

            return entry;
        }

        @Override
        public Object getEntityAttribute(final EMRPatientHeader header, final String oDataAttributeName) throws MappingException {
            // Declared as Object because the result is a String for the eight text attributes and
            // a Boolean for Attention and PrivateInsured.
            Object value;

            // With the constant first in each comparison, a null attribute name falls to the else
            // branch and throws IllegalArgumentException. Names must match exactly:
            // "FreetextLabel" returns the free text label, while "FreeTextLabel" throws.
            if (K_ID.equals(oDataAttributeName)) {
                value = header.getId();
            } else if (K_CLINICAL_DESCRIPTION.equals(oDataAttributeName)) {
                value = header.getClinicalDescription();
            } else if (K_GENDER.equals(oDataAttributeName)) {
                value = header.getGender();
            } else if (K_NAME_LABEL.equals(oDataAttributeName)) {
                value = header.getNameLabel();
            } else if (K_FREE_TEXT_LABEL.equals(oDataAttributeName)) {
                value = header.getFreeTextLabel();
            } else if (K_STATUS_COLOR_CODE.equals(oDataAttributeName)) {
                value = header.getStatusColorCode();
            } else if (K_STATUS_COLOR_CODE_SHORT_LABEL.equals(oDataAttributeName)) {
                value = header.getStatusColorCodeShortLabel();
            } else if (K_STATUS_COLOR_CODE_LONG_LABEL.equals(oDataAttributeName)) {
                value = header.getStatusColorCodeLongLabel();
            } else if (K_ATTENTION.equals(oDataAttributeName)) {
                value = header.needsAttention();
            } else if (K_PRIVATE_INSURED.equals(oDataAttributeName)) {
                value = header.hasPrivateInsurance();
            } else {
                // Unknown names are reported as IllegalArgumentException, not as the
                // MappingException the method declares.
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
                    + "' cannot be mapped to an entity property.");
            }

            return value;
        }
    };

    /**
     * Attribute names in the backend entries. The free text key is spelled FreetextLabel, which
     * differs from the field and accessor names.
     */
    private static final String                 K_ID             = "Id";
    private static final String                 K_CLINICAL_DESCRIPTION = "ClinicalDescription";
    private static final String                 K_GENDER         = "Gender";
    private static final String                 K_FREE_TEXT_LABEL = "FreetextLabel";
    private static final String                 K_NAME_LABEL     = "NameLabel";
    private static final String                 K_STATUS_COLOR_CODE = "StatusColorCode";
    private static final String                 K_STATUS_COLOR_CODE_SHORT_LABEL = "StatusColorCodeShortLabel";
    private static final String                 K_STATUS_COLOR_CODE_LONG_LABEL = "StatusColorCodeLongLabel";
    private static final String                 K_ATTENTION      = "Attention";
    private static final String                 K_PRIVATE_INSURED = "PrivateInsured";

    private String                              id;
    private String                              clinicalDescription;
    private String                              gender;
    private String                              freeTextLabel;
    private String                              nameLabel;
    private String                              statusColorCode;
    private String                              statusColorCodeShortLabel;
    private String                              statusColorCodeLongLabel;
    /**
     * These are boxed Booleans, so they can hold null where a primitive would default to false.
     */
    private Boolean                             needsAttention;
    private Boolean                             hasPrivateInsurance;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getClinicalDescription() {
        return clinicalDescription;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getFreeTextLabel() {
        return freeTextLabel;
    }

    @Override
    public String getNameLabel() {
        return nameLabel;
    }

    @Override
    public String getStatusColorCode() {
        return statusColorCode;
    }

    @Override
    public String getStatusColorCodeShortLabel() {
        return statusColorCodeShortLabel;
    }

    @Override
    public String getStatusColorCodeLongLabel() {
        return statusColorCodeLongLabel;
    }

    /**
     * Returns the boxed field directly. It may be null, so unboxing it in a condition throws
     * NullPointerException when the flag was never set.
     */
    @Override
    public Boolean needsAttention() {
        return needsAttention;
    }

    @Override
    public Boolean hasPrivateInsurance() {
        return hasPrivateInsurance;
    }

    /**
     * Setters only assign. The mapper calls them in the order the attributes are read, and that
     * order does not matter because no setter depends on another.
     */
    public void setClinicalDescription(final String clinicalDescription) {
        this.clinicalDescription = clinicalDescription;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setGender(final String gender) {
        this.gender = gender;
    }

    public void setFreeTextLabel(final String freeTextLabel) {
        this.freeTextLabel = freeTextLabel;
    }

    public void setNameLabel(final String nameLabel) {
        this.nameLabel = nameLabel;
    }

    public void setStatusColorCode(final String statusColorCode) {
        this.statusColorCode = statusColorCode;
    }

    public void setStatusColorCodeShortLabel(final String statusColorCodeShortLabel) {
        this.statusColorCodeShortLabel = statusColorCodeShortLabel;
    }

    public void setStatusColorCodeLongLabel(final String statusColorCodeLongLabel) {
        this.statusColorCodeLongLabel = statusColorCodeLongLabel;
    }

    public void setNeedsAttention(final Boolean needsAttention) {
        this.needsAttention = needsAttention;
    }

    public void setHasPrivateInsurance(final Boolean hasPrivateInsurance) {
        this.hasPrivateInsurance = hasPrivateInsurance;
    }

    @Override
    public String toString() {
        // Null fields, including unset flags, print as the text null.
        StringBuilder b = new StringBuilder();

        b.append("Patient Header:\n");
        b.append("-- Id:                            ").append(id).append("\n");
        b.append("-- Clinical Description:          ").append(clinicalDescription).append("\n");
        b.append("-- Gender:                        ").append(gender).append("\n");
        b.append("-- Free Text Label:               ").append(freeTextLabel).append("\n");
        b.append("-- Name Label:                    ").append(nameLabel).append("\n");
        b.append("-- Status Color Code:             ").append(statusColorCode).append("\n");
        b.append("-- Status Color Code Short Label: ").append(statusColorCodeShortLabel).append("\n");
        b.append("-- Status Color Code Long Label:  ").append(statusColorCodeLongLabel).append("\n");
        b.append("-- Needs Attention:               ").append(needsAttention).append("\n");
        b.append("-- Has Private Insurance:         ").append(hasPrivateInsurance).append("\n");

        return b.toString();
    }
}
