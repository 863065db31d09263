/*
 * Represents a ward entity with an id and a name, and converts it to and from the foundation
 * layer's DataEntry records through one static mapping strategy. Reading an entry copies its "Id"
 * and "Name" strings and every association into a new instance. Writing creates an entry of
 * ENTITY_TYPE from the factory and copies the same values back. The same two keys also answer
 * single-attribute lookups by OData name, so a new property has to be added to all three mapping
 * methods.
 */
package com.sap.mobile.healthcare.model.impl.services.wards;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.wards.Ward;

import java.util.Set;

/**
 * Default implementation of the <code>Ward</code> interface.
 */
public class EMRWard extends EMREntity implements Ward {
    /**
     * OData attribute keys shared by both mapping directions and by getEntityAttribute, so they
     * must stay identical across all three.
     */
    private static final String K_ID = "Id";
    private static final String K_NAME = "Name";

    private static final long serialVersionUID = -7231464065483075794L;

    /**
     * Entity type passed to the factory when writing entries; EMRWardService also uses it as the
     * cache key when invalidating ward data.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.Ward";

    public static final MappingStrategy<EMRWard> MAPPING_STRATEGY = new MappingStrategy<EMRWard>() {
        public EMRWard map(DataEntry entry) {
            // Create new result object
            EMRWard ward = new EMRWard();

            // Map properties
            ward.setId(entry.getString(K_ID));
            ward.setName(entry.getString(K_NAME));

            // Map associations
            Set<String> associationKeys = entry.getAssociationKeys();

            // Associations are copied key by key into the inherited association store, so an entry
            // without associations yields a ward without any.
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                ward.setAssociation(key, assoc);
            }

            // Return mapped object
            return ward;
        }

        public DataEntry map(EMRWard ward, DataEntry.Factory factory) {
            // Create new DataEntry
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

            // Map properties
            entry.setString(K_ID, ward.getId());
            entry.setString(K_NAME, ward.getName());

            // Map associations
            Set<String> associationKeys = ward.getAssociationKeys();

            // The reverse direction adds the ward's stored associations back onto the new entry,
            // so a read-then-write round trip keeps them.
            for (String key : associationKeys) {
                DataEntry.Association assoc = ward.getAssociation(key);
                entry.addAssociation(key, assoc);
            }

            // Return resulting entry
            return entry;
        };

        @Override
        public Object getEntityAttribute(EMRWard entity, String oDataAttributeName) {
            Object attribute;

            // Matching is exact and case-sensitive: "id" or "name" falls through to the exception
            // below.
            if(K_ID.equals(oDataAttributeName)){
                attribute = entity.getId();
            } else if (K_NAME.equals(oDataAttributeName)){
                attribute = entity.getName();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '"+oDataAttributeName+"' cannot be mapped to an entity property.");
            }

            return attribute;
        }
    };

    private String id;
    private String name;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("Ward:\n");
        b.append("-- Id:    ").append(this.id).append("\n");
        b.append("-- Name:  ").append(this.name).append("\n");

        return b.toString();
    }
}
