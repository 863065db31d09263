/*
 * Represents one next-of-kin record and converts it between object form and the foundation layer's
 * DataEntry form through the static MAPPING_STRATEGY. Reading an entry copies six string
 * attributes and every association into a fresh object. Writing does the reverse into a new entry
 * of ENTITY_TYPE. getEntityAttribute fetches a single attribute by its OData name. All three paths
 * use the same K_ key constants, so each attribute name is defined in one place.
 * EMRNextOfKinService passes backend entries through the entry-to-object direction.
 */
package com.sap.mobile.healthcare.model.impl.services.nextofkin;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.nextofkin.NextOfKin;

import java.util.Set;

/**
 * Plain holder with no validation: every field starts null and each setter accepts any value,
 * including null.
 */
public class EMRNextOfKin extends EMREntity implements NextOfKin {

    /**
     * Type name given to the factory when building entries, and the key EMRNextOfKinService passes
     * when invalidating cached next-of-kin data for all patients.
     */
    public static final String                      ENTITY_TYPE      = "MOBILE_EMR.NextKins";
    /**
     * The K_ constants are declared below this field, but they are compile-time String constants
     * that Java inlines, so this anonymous class never sees them as null.
     */
    public static final MappingStrategy<EMRNextOfKin> MAPPING_STRATEGY = new MappingStrategy<EMRNextOfKin>() {

        @Override
        public EMRNextOfKin map(final DataEntry entry) {
            EMRNextOfKin kin = new EMRNextOfKin();
            kin.setId(entry.getString(K_ID));
            kin.setName(entry.getString(K_NAME));
            kin.setEmail(entry.getString(K_EMAIL));
            kin.setPhone(entry.getString(K_PHONE));
            kin.setRelationshipType(entry.getString(K_RELATIONSHIP_TYPE));
            kin.setAddress(entry.getString(K_ADDRESS));

            // Associations are copied key by key, so every link on the entry can be read from the
            // object through getAssociation.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                kin.setAssociation(key, assoc);
            }

            return kin;
        }

        @Override
        public DataEntry map(final EMRNextOfKin kin, final DataEntry.Factory factory) {
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

            entry.setString(K_ID, kin.getId());
            entry.setString(K_NAME, kin.getName());
            entry.setString(K_EMAIL, kin.getEmail());
            entry.setString(K_PHONE, kin.getPhone());
            entry.setString(K_RELATIONSHIP_TYPE, kin.getRelationshipType());
            entry.setString(K_ADDRESS, kin.getAddress());

            // Associations are written with addAssociation under the same keys they were read
            // with, so an entry mapped in and back out keeps its links.
            Set<String> associationKeys = kin.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = kin.getAssociation(key);
                entry.addAssociation(key, assoc);
            }

            return entry;
        }

        @Override
        public Object getEntityAttribute(final EMRNextOfKin kin, final String oDataAttributeName) {
            String value;

            // With the constant first in each equals, a null name reaches the else branch and
            // throws IllegalArgumentException rather than NullPointerException. Matching is
            // case-sensitive: "Phone" returns the phone value, while "phone" throws.
            if (K_ID.equals(oDataAttributeName)) {
                value = kin.getId();
            } else if (K_NAME.equals(oDataAttributeName)) {
                value = kin.getName();
            } else if (K_EMAIL.equals(oDataAttributeName)) {
                value = kin.getEmail();
            } else if (K_PHONE.equals(oDataAttributeName)) {
                value = kin.getPhone();
            } else if (K_RELATIONSHIP_TYPE.equals(oDataAttributeName)) {
                value = kin.getRelationshipType();
            } else if (K_ADDRESS.equals(oDataAttributeName)) {
                value = kin.getAddress();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName
                    + "' cannot be mapped to an entity property.");
            }

            return value;
        }
    };

    private static final long                   serialVersionUID = 340930938762762324L;

    /**
     * Attribute names in the backend entries. Changing one changes reading, writing and attribute
     * lookup together.
     */
    private static final String                 K_ID             = "Id";
    private static final String                 K_NAME           = "Name";
    private static final String                 K_EMAIL          = "Email";
    private static final String                 K_PHONE          = "Phone";
    private static final String                 K_RELATIONSHIP_TYPE = "RelationshipType";
    private static final String                 K_ADDRESS        = "Address";

    private String                              id;
    private String                              name;
    private String                              email;
    private String                              phone;
    private String                              relationshipType;
    private String                              address;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getRelationshipType() {
        return relationshipType;
    }

    public String getAddress() {
        return address;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public void setRelationshipType(final String relationshipType) {
        this.relationshipType = relationshipType;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // Null fields print as the text null, because StringBuilder.append renders a null String
        // that way.
        StringBuilder b = new StringBuilder();
        b.append("Next Of Kin:\n");
        b.append("-- Id:                ").append(id).append("\n");
        b.append("-- Name:              ").append(name).append("\n");
        b.append("-- Email Address:     ").append(email).append("\n");
        b.append("-- Phone:             ").append(phone).append("\n");
        b.append("-- Relationship Type: ").append(relationshipType).append("\n");
        b.append("-- Address:           ").append(address).append("\n");

        return b.toString();
    }
}
