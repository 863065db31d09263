/*
 * Holds a lab measurement type as three strings (id, group and name) and converts it to and from
 * DataEntry records of entity type "MOBILE_EMR.LabMeasureType" through MAPPING_STRATEGY. Reading
 * an entry creates an instance, copies the three attributes and then hands over the entry's
 * associations. Writing builds a new entry from the factory and copies the values and associations
 * back. getEntityAttribute resolves a backend attribute name to the matching getter and rejects
 * any other name.
 */
package com.sap.mobile.healthcare.model.impl.services.labresults;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementType;

import java.util.Set;

public class EMRLabResultMeasurementType extends EMREntity implements LabResultMeasurementType {

    private static final long serialVersionUID = 1609804021070334661L;

    /**
     * Definition of the Entity Type for object of this class.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.LabMeasureType";

    /**
     * Backend attribute names used by both map directions and by getEntityAttribute; they must
     * stay in step.
     */
    private static final String K_ID = "Id";
    private static final String K_GROUP = "Group";
    private static final String K_NAME = "Name";

    /**
     * Implementation of Mapping Strategy interface for mapping EMRLabResultMeasurementType to DataEntry, and vice versa.
     */
    public static final MappingStrategy<EMRLabResultMeasurementType> MAPPING_STRATEGY = new MappingStrategy<EMRLabResultMeasurementType>() {
        @Override
        public EMRLabResultMeasurementType map(DataEntry entry) {
            // Creates a fresh instance and reads all three attributes as strings, without checking
            // them.
            EMRLabResultMeasurementType type = new EMRLabResultMeasurementType();
            type.setId(entry.getString(K_ID));
            type.setGroup(entry.getString(K_GROUP));
            type.setName(entry.getString(K_NAME));

            // Associations are handed over by key so that the type object can later be followed to
            // related entries.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                type.setAssociation(key, assoc);
            }

            return type;
        }

        @Override
        public DataEntry map(EMRLabResultMeasurementType type, DataEntry.Factory factory) {
            // The entry is typed with ENTITY_TYPE, which is the key the service uses to invalidate
            // this type's cache for all patients.
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
            entry.setString(K_ID, type.getId());
            entry.setString(K_GROUP, type.getGroup());
            entry.setString(K_NAME, type.getName());

            // Copies back the associations stored on the object, so they survive a round trip.
            Set<String> associationKeys = type.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = type.getAssociation(key);
                entry.addAssociation(key, assoc);
            }

            return entry;
        }

        /**
         * {@inheritDoc}
         * <br> Overrides: getEntityAttribute in
         *      interface MappingStrategy<EMRLabResultMeasurementType>
         */
        @Override
        public Object getEntityAttribute(EMRLabResultMeasurementType type, String oDataAttributeName) {
            // Declared as String because each of the three properties is a String. For example,
            // "Group" returns getGroup(), while any other name, or a null name, throws
            // IllegalArgumentException.
            String result;

            if (K_ID.equals(oDataAttributeName)) {
                result = type.getId();
            } else if (K_GROUP.equals(oDataAttributeName)) {
                result = type.getGroup();
            } else if (K_NAME.equals(oDataAttributeName)) {
                result = type.getName();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
                        + "' cannot be mapped to an entity property.");
            }
            return result;
        }
    };

    /**
     * Set by MAPPING_STRATEGY or by the public setters, without validation; any of them may be
     * null.
     */
    private String id;
    private String group;
    private String name;

    /**
     * {@inheritDoc}
     * <br> Specified by: getId in
     *      interface LabResultMeasurementType
     */
    @Override
    public String getId() {
        return this.id;
    }

    /**
     * {@inheritDoc}
     * <br> Specified by: getGroup in
     *      interface LabResultMeasurementType
     */
    @Override
    public String getGroup() {
        return this.group;
    }

    /**
     * {@inheritDoc}
     * <br> Specified by: getName in
     *      interface LabResultMeasurementType
     */
    @Override
    public String getName() {
        return this.name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     * <br> Overrides: toString in
     *      class Object
     */
    @Override
    public String toString() {
        // Multi-line dump with one labelled line per field; null values print as "null".
        StringBuilder b = new StringBuilder();
        b.append("Lab Result Measurement Type:").append("\n");
        b.append("-- Id:    ").append(this.id).append("\n");
        b.append("-- Group: ").append(this.group).append("\n");
        b.append("-- Name:  ").append(this.name).append("\n");

        return b.toString();
    }
}
