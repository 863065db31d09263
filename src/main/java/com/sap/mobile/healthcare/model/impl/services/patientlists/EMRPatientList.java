package com.sap.mobile.healthcare.model.impl.services.patientlists;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;

import java.util.Set;

/**
 * A class that represents a list of patients that is typically predefined
 * in the backend system and used to group a set of patients according to
 * application-specific rules. The particulars of how such a list is created
 * and managed is usually not of interest for most client applications.
 * <p/>
 * This class implements the PatientList interface and extends the
 * EMREntity class to integrate with the EMR foundation and its OData entries.
 *
 * @see PatientList
 * @see EMREntity
 */
public class EMRPatientList extends EMREntity implements PatientList {
    
    private static final long serialVersionUID = -5993892263749410935L;
    
    /**
     * Entity type name passed to the data entry factory when mapping back, and used by the service
     * as the cache key to invalidate, so both uses must stay in step.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.PatientList";
    
    
    /**
     * Property keys must match the OData property names exactly; they are shared by both mapping
     * directions and by getEntityAttribute, so renaming one here changes all three.
     */
    private static final String K_SEARCHNAME = "SearchName";
    private static final String K_SEARCHPARAMETER = "SearchParameter";
    private static final String K_NAME = "Name";
    private static final String K_SUBNAME = "SubName";
    
    
    
    /**
     * A MappingStrategy definition which allows convenient bidirectional mapping
     * between the EMRPatientList entity class and the PatientList data entries.
     *
     * @see MappingStrategy
     */
    public static final MappingStrategy<EMRPatientList> MAPPING_STRATEGY = new MappingStrategy<EMRPatientList>() {
        
        private static final long serialVersionUID = -7973339323467058099L;

        @Override
        public EMRPatientList map(final DataEntry dataEntry) {
            
            // Create new EMRPatientList
            final EMRPatientList list = new EMRPatientList();
            
            // Map the available properties ...
            list.setSearchName(dataEntry.getString(K_SEARCHNAME));
            // Missing properties are passed through as whatever getString returns; no defaults are
            // applied here.
            list.setSearchParameter(dataEntry.getString(K_SEARCHPARAMETER));
            list.setName(dataEntry.getString(K_NAME));
            list.setSubName(dataEntry.getString(K_SUBNAME));
            
            // ... and all associations
            Set<String> associationKeys = dataEntry.getAssociationKeys();
            // Every association is copied under its own key, so the service can later follow the
            // "Filters" association from this entity.
            for (String k : associationKeys) {
                DataEntry.Association assoc = dataEntry.getAssociation(k);
                list.setAssociation(k, assoc);
            }            
            
            return list;
        }

        @Override
        public DataEntry map(final EMRPatientList list, final DataEntry.Factory dataEntryFactory) {
            
            // Properties are written even when null, so the entry always carries all four keys.
            DataEntry dataEntry = dataEntryFactory.newDataEntry(ENTITY_TYPE);
            
            dataEntry.setString(K_SEARCHNAME, list.getSearchName());
            dataEntry.setString(K_SEARCHPARAMETER, list.getSearchParameter());
            dataEntry.setString(K_NAME, list.getName());
            dataEntry.setString(K_SUBNAME, list.getSubName());
            
            // Then copy all associations to the data entry
            Set<String> associationKeys = list.getAssociationKeys();
            // Associations are handed over as the same objects, not rebuilt, so both sides refer
            // to the same association instances.
            for (String k : associationKeys) {
                DataEntry.Association assoc = list.getAssociation(k);
                dataEntry.addAssociation(k, assoc);
            }
            
            return dataEntry;
        }

        @Override
        public Object getEntityAttribute(EMRPatientList list, String oDataAttributeName) {
            
            Object attributeValue;
            
            // Only the four mapped keys are recognised and matching is case-sensitive; any other
            // name, including null, throws IllegalArgumentException.
            if (K_SEARCHNAME.equals(oDataAttributeName)) {
                attributeValue = list.getSearchName();
            } else if (K_SEARCHPARAMETER.equals(oDataAttributeName)) {
                attributeValue = list.getSearchParameter();
            } else if (K_NAME.equals(oDataAttributeName)) {
                attributeValue = list.getName();
            } else if (K_SUBNAME.equals(oDataAttributeName)) {
                attributeValue = list.getSubName();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '"+oDataAttributeName+"' cannot be mapped to an entity property.");
            }
            return attributeValue;
            
        }
        
    };
    
    
    
    
    /**
     * Settable only through the protected setters, so outside this package and its subclasses an
     * instance is filled only by the mapping strategy.
     */
    private String searchName, searchParameter, name, subName;
    
    

    /**
     * 
     * Unique identifier of this PatientList.
     *
     * @see PatientList#getIdentifier()
     * 
     * Note that depending on the setting of {@link #searchParameter},
     * the identifier may be different from the value returned
     * by {@link #getSearchName()}.
     * More specifically, the identifier has the format "SearchName-SearchParameter"
     * as soon as the SearchParameter is set to a non-empty value.
     * 
     * @return The PatientList's identifier.
     */
    @Override
    public String getIdentifier() {
        // A null or empty search parameter falls back to the search name alone; otherwise the two
        // are joined with a dash, e.g. "WARD" and "3" give "WARD-3". A null search name with a
        // parameter yields "null-3".
        return (searchParameter != null && searchParameter.length() > 0) 
                ? searchName + "-" + searchParameter
                : getSearchName();
    }
    
    /**
     * Search name of the patient list.
     * 
     * @return The search name.
     */
    @Override
    public String getSearchName() {
        return searchName;
    }
    
    /**
     * Search parameter of the patient list.
     * 
     * @return The search parameter.
     */
    @Override
    public String getSearchParameter() {
        return searchParameter;
    }
    
    /**
     * The patient list's name.
     *
     * @return The name of the patient list.
     */
    @Override
    public String getName() {
        return name;
    }
    
    /**
     * A sub name of the patient list.
     *
     * @return The sub name.
     */
    @Override
    public String getSubName() {
        return subName;
    }
    
    /**
     * The search name of the patient list.
     * 
     * @param value The search name.
     */
    protected void setSearchName(String value) {
        this.searchName = value;
    }
    
    /**
     * The search parameter of the patient list.
     * 
     * @param value The search parameter.
     */
    protected void setSearchParameter(String value) {
        this.searchParameter = value;
    }
    
    /**
     * The name of the patient list.
     * 
     * @param value The name.
     */
    protected void setName(String value) {
        this.name = value;
    }
    
    /**
     * The sub name of the patient list.
     * 
     * @param value The sub name.
     */
    protected void setSubName(String value) {
        this.subName = value;
    }
    
    /**
     * Builds a short description of the object contents.
     *
     * @return Short description of object contents.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("PatientList:\n");
        // Uses the derived identifier, so a set search parameter shows up here in its joined form.
        b.append("-- Identifier:\t  ").append(getIdentifier()).append("\n");
        b.append("-- SearchName:      ").append(searchName).append("\n");
        b.append("-- SearchParameter: ").append(searchParameter).append("\n");
        b.append("-- Name:            ").append(name).append("\n");
        b.append("-- SubName:         ").append(subName).append("\n");
        return b.toString();
    }

}
