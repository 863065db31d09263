/*
 * Holds four values for a lab result measurement: an id, a title, a text and a timestamp. It
 * converts them to and from DataEntry records through MAPPING_STRATEGY, following the same pattern
 * as the other lab result entities. map(DataEntry) creates an instance, copies the attributes by
 * key and then hands over the entry's associations. map(object, factory) builds a new entry typed
 * with ENTITY_TYPE and copies the values and associations back. The setters are protected, so code
 * outside this package and its subclasses gets populated instances only through the strategy.
 */
package com.sap.mobile.healthcare.model.impl.services.labresults;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementInfo;

import java.util.Date;
import java.util.Set;

public class EMRLabResultMeasurementInfo extends EMREntity implements LabResultMeasurementInfo {

    private static final long serialVersionUID = -3021903484560711770L;

    /**
     * Definition of the Entity Type for object of this class.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.LabResultMeasurementInfo";

    /**
     * Backend attribute names. They are shared by both map directions and by getEntityAttribute,
     * so they must change together.
     */
    private static final String K_ID = "Id";
    private static final String K_TITLE = "Title";
    private static final String K_TEXT = "Text";
    private static final String K_TIMESTAMP = "Timestamp";

    /**
     * Implementation of Mapping Strategy interface for mapping EMRLabResultMeasurementInfo to DataEntry, and vice versa.
     */
    public static final MappingStrategy<EMRLabResultMeasurementInfo> MAPPING_STRATEGY = new MappingStrategy<EMRLabResultMeasurementInfo>() {

        private static final long serialVersionUID = 4689172720825843526L;

        @Override
        public EMRLabResultMeasurementInfo map(DataEntry entry) {
            // Creates a fresh instance and copies the timestamp with getDate and the three strings
            // with getString. Calling the protected setters works here because the anonymous
            // strategy is nested inside this class.
            EMRLabResultMeasurementInfo labResultMeasurementInfo = new EMRLabResultMeasurementInfo();
            labResultMeasurementInfo.setId(entry.getString(K_ID));
            labResultMeasurementInfo.setTitle(entry.getString(K_TITLE));
            labResultMeasurementInfo.setText(entry.getString(K_TEXT));
            labResultMeasurementInfo.setTimestamp(entry.getDate(K_TIMESTAMP));

            // Hands over every association from the entry by key, so the object can later be
            // followed to related backend data.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                labResultMeasurementInfo.setAssociation(key, assoc);
            }

            return labResultMeasurementInfo;
        }

        @Override
        public DataEntry map(EMRLabResultMeasurementInfo labResultMeasurementInfo, DataEntry.Factory factory) {
            // The new entry gets ENTITY_TYPE, which the service also passes to invalidateCache
            // when it clears this type for all patients.
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
            entry.setString(K_ID, labResultMeasurementInfo.getId());
            entry.setString(K_TITLE, labResultMeasurementInfo.getTitle());
            entry.setString(K_TEXT, labResultMeasurementInfo.getText());
            entry.setDate(K_TIMESTAMP, labResultMeasurementInfo.getTimestamp());

            // Writes back each association stored on the object, keeping them across a
            // read-then-write round trip.
            Set<String> associationKeys = labResultMeasurementInfo.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = labResultMeasurementInfo.getAssociation(key);
                entry.addAssociation(key, assoc);
            }

            return entry;
        }

        /**
         * {@inheritDoc}
         * <br> Overrides: getEntityAttribute in
         * interface MappingStrategy<EMRLabResultMeasurementInfo>
         */
        @Override
        public Object getEntityAttribute(EMRLabResultMeasurementInfo labResultMeasurementInfo, String oDataAttributeName) {
            Object result;
            // Maps a backend attribute name to a getter. For example, "Text" returns getText() and
            // "Timestamp" returns a Date. A name outside the four keys, such as "Abnormal", or a
            // null name throws IllegalArgumentException.
            if (K_ID.equals(oDataAttributeName)) {
                result = labResultMeasurementInfo.getId();
            } else if (K_TITLE.equals(oDataAttributeName)) {
                result = labResultMeasurementInfo.getTitle();
            } else if (K_TEXT.equals(oDataAttributeName)) {
                result = labResultMeasurementInfo.getText();
            } else if (K_TIMESTAMP.equals(oDataAttributeName)) {
                result = labResultMeasurementInfo.getTimestamp();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
                        + "' cannot be mapped to an entity property.");
            }
            return result;
        }
    };

    /**
     * Filled only from a mapped entry or by subclass or package code. Any of these values may be
     * null.
     */
    private String id;
    private String title;
    private String text;
    private Date timestamp;

    public String getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getText() {
        return this.text;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    /**
     * Protected rather than public: outside this package and its subclasses, MAPPING_STRATEGY is
     * the way instances get their values.
     */
    protected void setId(String id) {
        this.id = id;
    }

    protected void setTitle(String aTitle) {
        this.title = aTitle;
    }

    protected void setText(String aText) {
        this.text = aText;
    }

    protected void setTimestamp(Date aTimestamp) {
        this.timestamp = aTimestamp;
    }

    /**
     * {@inheritDoc}
     * <br> Overrides: toString in
     * class Object
     */
    @Override
    public String toString() {
        // One labelled line per field. Null values appear as "null" through StringBuilder.append.
        StringBuilder b = new StringBuilder();
        b.append("LabResultMeasurementInfo:").append("\n");
        b.append("-- Id:                      ").append(this.id).append("\n");
        b.append("-- Title:                   ").append(this.title).append("\n");
        b.append("-- Text:                    ").append(this.text).append("\n");
        b.append("-- Timestamp:               ").append(this.timestamp).append("\n");

        return b.toString();
    }

}
