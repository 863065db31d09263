package com.sap.mobile.healthcare.model.impl.services.patientlists;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListFilter;

import java.util.Set;

/**
 * A class from which filters for patient lists can be obtained. Patient list filters are
 * typically used to subdivide patient lists into smaller, more specific subsets of patients.
 * <p/>
 * This class implements the PatientListFilter interface and extends the EMREntity class 
 * to integrate with the EMR foundation and its OData entries.
 *
 * @see PatientListFilter
 * @see EMREntity
 */
public class EMRPatientListFilter extends EMREntity implements PatientListFilter {
    
    private static final long serialVersionUID = 5529474418562444336L;

    /**
     * Private, unlike the patient list's entity type, so the service cannot name this type when
     * invalidating its cache.
     */
    private static final String ENTITY_TYPE = "MOBILE_EMR.PatientListFilter";
        
    
    /**
     * Property keys must match the OData names exactly; they are shared by both mapping directions
     * and by getEntityAttribute.
     */
    private static final String K_ID = "Id";
    private static final String K_LONGNAME = "LongName";
    private static final String K_PATIENT_FILTER_KEY = "PatientFilterKey";
    private static final String K_SHORTNAME = "ShortName";
    
    
    
    /**
     * A MappingStrategy definition which allows convenient bidirectional mapping
     * between the EMRPatientListFilter entity class and the PatientListFilter data entries.
     *
     * @see MappingStrategy
     */
    public static final MappingStrategy<EMRPatientListFilter> MAPPING_STRATEGY = new MappingStrategy<EMRPatientListFilter>() {
        
        private static final long serialVersionUID = -5709033235147736548L;

        @Override
        public EMRPatientListFilter map(final DataEntry dataEntry) {
            
            // Create new EMRPatientListFilter
            final EMRPatientListFilter emrPatientListFilter = new EMRPatientListFilter();
            
            // Map the available properties ...
            emrPatientListFilter.setId(dataEntry.getString(K_ID));
            emrPatientListFilter.setShortName(dataEntry.getString(K_SHORTNAME));
            emrPatientListFilter.setLongName(dataEntry.getString(K_LONGNAME));
            // The key is read as an int from the entry and stored as an Integer, so its null
            // handling depends on what getInt does for a missing value.
            emrPatientListFilter.setPatientFilterKey(dataEntry.getInt(K_PATIENT_FILTER_KEY));
            
            
            // ... and all associations
            Set<String> associationKeys = dataEntry.getAssociationKeys();
            
            // All associations are copied under their original keys, with no filtering, so unknown
            // associations are kept as well.
            for (String k : associationKeys) {
                DataEntry.Association assoc = dataEntry.getAssociation(k);
                emrPatientListFilter.setAssociation(k, assoc);
            }
            
            return emrPatientListFilter;
        }

        @Override
        public DataEntry map(final EMRPatientListFilter emrPatientListFilter, final DataEntry.Factory dataEntryFactory) {
            
            DataEntry dataEntry = dataEntryFactory.newDataEntry(ENTITY_TYPE);
            
            dataEntry.setString(K_ID, emrPatientListFilter.getId());
            dataEntry.setString(K_SHORTNAME, emrPatientListFilter.getShortName());
            dataEntry.setString(K_LONGNAME, emrPatientListFilter.getLongName());
            // getPatientFilterKey returns an Integer that is unboxed if setInt takes a primitive,
            // so a null key would then throw NullPointerException here.
            dataEntry.setInt(K_PATIENT_FILTER_KEY, emrPatientListFilter.getPatientFilterKey()); 
            
            // Copy all associations to the data entry
            Set<String> associationKeys = emrPatientListFilter.getAssociationKeys();
            
            // Association objects are passed through as they are, keeping the same references as
            // the entity.
            for (String k : associationKeys) {
                DataEntry.Association assoc = emrPatientListFilter.getAssociation(k);
                dataEntry.addAssociation(k, assoc);
            }
            
            return dataEntry;
        }

        @Override
        public Object getEntityAttribute(EMRPatientListFilter emrPatientListFilter, String oDataAttributeName) {
            
            Object attributeValue;
            
            // Name matching is exact and case-sensitive; any other attribute name, including null,
            // throws IllegalArgumentException.
            if (K_ID.equals(oDataAttributeName)) {
                attributeValue = emrPatientListFilter.getId();
            } else if (K_SHORTNAME.equals(oDataAttributeName)) {
                attributeValue = emrPatientListFilter.getShortName();
            } else if (K_LONGNAME.equals(oDataAttributeName)) {
                attributeValue = emrPatientListFilter.getLongName();
            } else if (K_PATIENT_FILTER_KEY.equals(oDataAttributeName)) {
                // Returns the boxed Integer, which may be null when no key was set.
                attributeValue = emrPatientListFilter.getPatientFilterKey();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '"+oDataAttributeName+"' cannot be mapped to an entity property.");
            }
            return attributeValue;
        }
        
    };
    
    
    private String id;
    private String shortName;
    private String longName;
    /**
     * Boxed so that an unset key can be represented as null.
     */
    private Integer patientFilterKey;
    
    
    /**
     * ID of the filter.
     *
     * @see PatientListFilter#getId()
     * 
     * @return The ID.
     */
    @Override
    public String getId() {
        return id;
    }
    
    /**
     * A long name for the filter.
     * 
     * @param value The long name.
     */
    protected void setLongName(String value) {
        longName = value;
    }
    
    /**
     * A short name for the filter.
     * 
     * @param value The short name.
     */
    protected void setShortName(String value) {
        shortName = value;
    }
    
    /**
     * A short name for the filter.
     * 
     * @return The short name.
     */
    @Override
    public String getShortName() {
        return shortName;
    }
    
    /**
     * A long name for the filter.
     * 
     * @return The long name.
     */
    @Override
    public String getLongName() {
        return longName;
    }
    
    /**
     * The key of the filter.
     * 
     * @return The key.
     */
    @Override
    public Integer getPatientFilterKey() {
        return patientFilterKey;
    }
    
    /**
     * The ID of the filter.
     * 
     * @param value The ID.
     */
    protected void setId(String value) {
        this.id = value;
    }
    
    /**
     * Sets the key of the filter.
     * 
     * @param value The key.
     */
    protected void setPatientFilterKey(Integer value) {
        this.patientFilterKey = value;
    }
    
    /**
     * Builds a short description of the object contents.
     *
     * @return Short description of object contents.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append("PatientListFilter:\n");
        // Only shows the stored fields; unlike the patient list there is no derived identifier to
        // print.
        b.append("-- ID:        ").append(id).append("\n");
        b.append("-- LongName:      ").append(longName).append("\n");
        b.append("-- ShortName: ").append(shortName).append("\n");
        b.append("-- PatientFilterKey:   ").append(patientFilterKey).append("\n");
 
        return b.toString();
    }
    

}
