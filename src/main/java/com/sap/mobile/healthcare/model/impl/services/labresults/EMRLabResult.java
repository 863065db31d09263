/*
 * Holds one lab result as seven plain attribute values and converts it to and from the foundation
 * layer's DataEntry records through the shared MAPPING_STRATEGY. Reading an entry creates a fresh
 * instance, copies each attribute by its key string, then hands over every association the entry
 * carries. Writing does the reverse into a new entry that the given factory creates under
 * ENTITY_TYPE. getEntityAttribute lets callers fetch a property by its backend attribute name, so
 * the key constants are the only link between backend names and the Java getters.
 */
package com.sap.mobile.healthcare.model.impl.services.labresults;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.labresults.LabResult;

import java.util.Date;
import java.util.Set;

/**
 * Implementation of the LabResult Business Object interface.
 */
public class EMRLabResult extends EMREntity implements LabResult {

    private static final long serialVersionUID = -6182330209483009277L;

    /**
     * Definition of the Entity Type for object of this class.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.LabResult";

    /**
     * Backend attribute names. Each constant is used by both map directions and by
     * getEntityAttribute, so a renamed key must stay the same in all three places. Some differ
     * from the Java property names; for example "MeasureType" feeds measurementType and "Abnormal"
     * feeds abnormalIndicator.
     */
    private static final String K_ID                   = "Id";
    private static final String K_RESULT_VALUE         = "ResultValue";
    private static final String K_TIMESTAMP            = "Timestamp";
    private static final String K_MEASUREMENT_TYPE     = "MeasureType";
    private static final String K_ABNORMAL_INDICATOR   = "Abnormal";
    private static final String K_RESULT_COMMENT       = "ResultComment";
    private static final String K_NORMAL_RANGE         = "NormalRange";

    /**
     * Implementation of Mapping Strategy interface for mapping EMRLabResult to DataEntry, and vice versa.
     */
    public static final MappingStrategy<EMRLabResult> MAPPING_STRATEGY = new MappingStrategy<EMRLabResult>() {
        @Override
        public EMRLabResult map(DataEntry entry) {
            // Builds a new instance from a backend entry. The timestamp is read with getDate and
            // every other attribute with getString; no value is checked or converted here.
            EMRLabResult result = new EMRLabResult();
            result.setId(entry.getString(K_ID));
            result.setResultValue(entry.getString(K_RESULT_VALUE));
            result.setTimestamp(entry.getDate(K_TIMESTAMP));
            result.setMeasurementType(entry.getString(K_MEASUREMENT_TYPE));
            result.setAbnormalIndicator(entry.getString(K_ABNORMAL_INDICATOR));
            result.setResultComment(entry.getString(K_RESULT_COMMENT));
            result.setNormalRange(entry.getString(K_NORMAL_RANGE));

            // Associations are copied key by key so that the mapped object can later be followed
            // to related data, as the service does with a patient's associations. The Association
            // objects are passed on as the entry returns them.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                result.setAssociation(key, assoc);
            }

            return result;
        }

        @Override
        public DataEntry map(EMRLabResult result, DataEntry.Factory factory) {
            // Reverse direction. The entry is typed with ENTITY_TYPE, and that same string is what
            // EMRLabResultsService.invalidateDataForAllPatients uses to drop cached lab results.
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
            entry.setString(K_ID, result.getId());
            entry.setString(K_RESULT_VALUE, result.getResultValue());
            entry.setDate(K_TIMESTAMP, result.getTimestamp());
            entry.setString(K_MEASUREMENT_TYPE, result.getMeasurementType());
            entry.setString(K_ABNORMAL_INDICATOR, result.getAbnormalIndicator());
            entry.setString(K_NORMAL_RANGE, result.getNormalRange());
            entry.setString(K_RESULT_COMMENT, result.getResultComment());

            // The associations stored on the object are written back with addAssociation, so a
            // read-then-write round trip keeps them.
            Set<String> associationKeys = result.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = result.getAssociation(key);
                entry.addAssociation(key, assoc);
            }

            return entry;
        }

        /**
         * {@inheritDoc}
         * <br> Overrides: getEntityAttribute in
         *      interface MappingStrategy<EMRLabResult>
         */
        @Override
        public Object getEntityAttribute(EMRLabResult object, String oDataAttributeName) {
            Object result;
            // Resolves a backend attribute name to the matching getter. For example, "MeasureType"
            // returns getMeasurementType() and "Timestamp" returns a Date. Any other name,
            // including null (every equals check is then false), throws IllegalArgumentException.
            if (K_ID.equals(oDataAttributeName)) {
                result = object.getId();
            } else if (K_RESULT_VALUE.equals(oDataAttributeName)) {
                result = object.getResultValue();
            } else if (K_TIMESTAMP.equals(oDataAttributeName)) {
                result = object.getTimestamp();
            } else if (K_MEASUREMENT_TYPE.equals(oDataAttributeName)) {
                result = object.getMeasurementType();
            } else if (K_ABNORMAL_INDICATOR.equals(oDataAttributeName)) {
                result = object.getAbnormalIndicator();
            } else if (K_NORMAL_RANGE.equals(oDataAttributeName)) {
                result = object.getNormalRange();
            } else if (K_RESULT_COMMENT.equals(oDataAttributeName)) {
                result = object.getResultComment();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
                        + "' cannot be mapped to an entity property.");
            }
            return result;
        }
    };

    /**
     * Plain values filled by MAPPING_STRATEGY or by the public setters. Nothing validates them, so
     * any of them may be null.
     */
    private String id;
    private String resultValue;
    private Date timestamp;
    private String measurementType;
    private String abnormalIndicator;
    private String resultComment;
    private String normalRange;

    public String getId() {
        return this.id;
    }

    public String getResultValue() {
        return this.resultValue;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public String getMeasurementType() {
        return this.measurementType;
    }

    public String getAbnormalIndicator() {
        return this.abnormalIndicator;
    }

    public void setId(String Id) {
        this.id = Id;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setMeasurementType(String measureType) {
        this.measurementType = measureType;
    }

    public void setAbnormalIndicator(String abnormalIndicator) {
        this.abnormalIndicator = abnormalIndicator;
    }

    /**
     * {@inheritDoc}
     * <br> Overrides: toString in
     *      class Object
     */
    @Override
    public String toString() {
        // Builds a multi-line dump with one labelled line per field. A null field prints as "null"
        // because StringBuilder.append writes that text for null references.
        StringBuilder b = new StringBuilder();
        b.append("Lab Result:").append("\n");
        b.append("-- Id:                 ").append(this.id).append("\n");
        b.append("-- Result Value:       ").append(this.resultValue).append("\n");
        b.append("-- Timestamp:          ").append(this.timestamp).append("\n");
        b.append("-- Measurement Type:   ").append(this.measurementType).append("\n");
        b.append("-- Abnormal Indicator: ").append(this.abnormalIndicator).append("\n");
        b.append("-- NormalRange:        ").append(this.normalRange).append("\n");
        b.append("-- ResultComment:      ").append(this.resultComment).append("\n");

        return b.toString();
    }

    /**
     * {@inheritDoc}
     * <br> Specified by: getNormalRange in
     *      interface LabResult
     */
    @Override
    public String getNormalRange() {
        return this.normalRange;
    }

    /**
     * Setter for normalRange
     *
     * @param aNormalRange
     */
    public void setNormalRange(String aNormalRange) {
        // Stores the value as given; MAPPING_STRATEGY fills it from the "NormalRange" attribute.
        this.normalRange = aNormalRange;
    }

    /**
     * {@inheritDoc}
     * <br> Specified by: getResultComment in
     *      interface LabResult
     */
    @Override
    public String getResultComment() {
        return this.resultComment;
    }

    /**
     * Setter for resultComment.
     *
     * @param aResultComment
     */
    public void setResultComment(String aResultComment) {
        // Stores the value as given; MAPPING_STRATEGY fills it from the "ResultComment" attribute.
        this.resultComment = aResultComment;
    }
}
