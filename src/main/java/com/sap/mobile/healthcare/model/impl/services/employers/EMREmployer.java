/*
 * Converts employer records between the backend's generic DataEntry form and a typed entity
 * holding four string properties: id, job title, name and address. MAPPING_STRATEGY does the
 * conversion in both directions and also copies each named association between entry and entity.
 * It also resolves a backend property name to the matching getter. The setters are called only by
 * the inbound map here, which fills a new object from each entry. EMREmployersService uses this
 * strategy to turn the entries it reads into Employer objects.
 */
package com.sap.mobile.healthcare.model.impl.services.employers;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.employers.Employer;

import java.util.Set;

/**
 * Implementation of {@link Employer}.
 */
public class EMREmployer extends EMREntity implements Employer {

    /** Serial Version UID. */
    private static final long serialVersionUID = -5620708387568586275L;

    /** OData Entity Type Name. */
    public static final String ENTITY_TYPE = "MOBILE_EMR.Employer";

    /** OData Property Keys. */
    private static final String K_ID = "Id";
    /**
     * getEntityAttribute compares these keys and K_ID with String.equals, so case matters:
     * "jobTitle" or "name" match no key and raise IllegalArgumentException.
     */
    private static final String K_JOB_TITLE = "JobTitle";
    private static final String K_NAME = "Name";
    private static final String K_ADDRESS = "Address";

    /**
     * The mapping strategy implementation for mapping OData DataEntries to
     * entity objects and vice versa.
     */
    public static final MappingStrategy<EMREmployer> MAPPING_STRATEGY = new MappingStrategy<EMREmployer>() {

        @Override
        public EMREmployer map(DataEntry entry) {
            // Each call builds a new entity, so mapping a list of entries gives independent
            // objects that share no state.
            EMREmployer employer = new EMREmployer();

            employer.setId(entry.getString(K_ID));
            employer.setJobTitle(entry.getString(K_JOB_TITLE));
            employer.setName(entry.getString(K_NAME));
            employer.setAddress(entry.getString(K_ADDRESS));

            // Every association is kept under its own key, so map(EMREmployer, factory) can add it
            // back to an outgoing entry.
            final Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                final DataEntry.Association assoc = entry.getAssociation(key);
                employer.setAssociation(key, assoc);
            }

            return employer;
        }

        @Override
        public DataEntry map(EMREmployer employer, DataEntry.Factory factory) {
            // The new entry is typed as ENTITY_TYPE. This is the same name that
            // EMREmployersService passes to invalidateCache when it clears all employer data.
            DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

            entry.setString(K_ID, employer.getId());
            entry.setString(K_JOB_TITLE, employer.getJobTitle());
            entry.setString(K_NAME, employer.getName());
            entry.setString(K_ADDRESS, employer.getAddress());

            // Associations are copied back under their keys, in the order getAssociationKeys gives
            // them.
            final Set<String> associationKeys = employer.getAssociationKeys();
            for (String key : associationKeys) {
                final DataEntry.Association assoc = employer.getAssociation(key);
                entry.addAssociation(key, assoc);
            }
            return entry;
        }

        @Override
        public Object getEntityAttribute(EMREmployer employer,
                String oDataAttributeName) {
            final Object returnValue;
            // The if-chain picks a getter by property name; for example "Address" returns
            // getAddress(). Any name outside the four keys goes to the else branch.
            if (K_ID.equals(oDataAttributeName)) {
                returnValue = employer.getId();
            } else if (K_JOB_TITLE.equals(oDataAttributeName)) {
                returnValue = employer.getJobTitle();
            } else if (K_NAME.equals(oDataAttributeName)) {
                returnValue = employer.getName();
            } else if (K_ADDRESS.equals(oDataAttributeName)) {
                returnValue = employer.getAddress();
            } else {
                // Unknown names throw instead of returning null, so a null result means the
                // matched property itself is null.
                throw new IllegalArgumentException("Error! The OData Attribute"
                        + " name '" + oDataAttributeName + "' cannot be mapped"
                        + " to an entity property.");
            }
            return returnValue;
        }
    };

    /** The id. */
    private String id;

    /** The job title. */
    private String jobTitle;

    /** The name. */
    private String name;

    /** The address. */
    private String address;

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getJobTitle() {
        return this.jobTitle;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    /**
     * Sets the id.
     *
     * @param id the new id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the job title.
     *
     * @param jobTitle the new job title
     */
    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * Sets the name.
     *
     * @param name the new name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the address.
     *
     * @param address the new address
     */
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        // The text lists Name before Job Title, which differs from the key order, and prints unset
        // fields as "null". For example, id "7" gives the line "-- Id:        7".
        StringBuilder b = new StringBuilder();
        b.append("Employer:\n");
        b.append("-- Id:        ").append(this.id).append("\n");
        b.append("-- Name:      ").append(this.name).append("\n");
        b.append("-- Job Title: ").append(this.jobTitle).append("\n");
        b.append("-- Address:   ").append(this.address).append("\n");
        return b.toString();
    }

}
