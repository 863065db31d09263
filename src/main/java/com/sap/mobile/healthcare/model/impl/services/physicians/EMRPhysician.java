/*
 * Holds one physician record from the EMR OData backend, eight string properties from id to role
 * name, and converts it to and from the foundation layer's DataEntry. The static MAPPING_STRATEGY
 * does the conversion: map(DataEntry) fills a fresh instance attribute by attribute and copies
 * every association across, and map(entity, factory) writes the same attributes and associations
 * into a new DataEntry of ENTITY_TYPE. getEntityAttribute returns one property for its OData
 * attribute name. The key constants are shared by all three paths, so the two directions and the
 * lookup stay in step only while each uses the same constant.
 */
package com.sap.mobile.healthcare.model.impl.services.physicians;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.physicians.Physician;

import java.util.Set;

/**
 * Implementation of the {@link Physician} interface for the EMR OData backend.
 */
public class EMRPhysician 
	extends EMREntity 
	implements Physician 
{
	/**
	 * OData type name used when an entry is written back; EMRPhysiciansService also passes it to
	 * the cache control to drop all cached physicians.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Physician";
	
	private static final long serialVersionUID = 546497162872137305L;

	/*
	 * ODATA attribute names of EMR Physician
	 */
	private static final String K_ID		 = "Id";
	/**
	 * The backend names differ from the Java properties: PhysicianName feeds name and Speciality
	 * feeds specialization, so getEntityAttribute must be asked for the OData name, not the
	 * property name.
	 */
	private static final String K_NAME 		 = "PhysicianName";
	private static final String K_SPECIALIZATION = "Speciality";
	private static final String K_PHONE_1	 = "Phone1";
	private static final String K_PHONE_2	 = "Phone2";
	private static final String K_TITLE	 = "Title";
	/**
	 * Matching is case-sensitive, so this attribute must be spelled RoleID, with a capital D.
	 */
	private static final String K_ROLE_ID	 = "RoleID";
	private static final String K_ROLE_NAME	 = "RoleName";

	
	/*
	 * Physician methods
	 */
	
	@Override
	public String getId() {
		return id;
	}


	@Override
	public String getName() {
		return name;
	}


	@Override
	public String getSpecialization() {
		return specialization;
	}

	
	@Override
	public String getPhone1() {
		return phone1;
	}


	@Override
	public String getPhone2() {
		return phone2;
	}
	
	
	@Override
    public String getTitle() {
        return title;
    }


    @Override
    public String getRoleId() {
        return roleId;
    }


    @Override
    public String getRoleName() {
        return roleName;
    }


    /*
	 * Getters & Setters
	 */
	
	
	public void setId(String id) {
		this.id = id;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setSpecialization(String specialization) {
		this.specialization = specialization;
	}
	
	
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}


	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	
	
    public void setTitle(String title) {
        this.title = title;
    }
    
    
    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
    
    
    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
	
	
	/*
	 * Mapping Strategy for EMRPhysician-DataEntry mapping
	 */
	
	/**
	 * Implementation of the {@link MappingStrategy} interface
	 * providing conversion from {@link EMRPhysician} instances to
	 * {@link DataEntry} objects and vice versa.
	 */
	public static final MappingStrategy<EMRPhysician> MAPPING_STRATEGY = 
		new MappingStrategy<EMRPhysician>() 
	{
		@Override
		public EMRPhysician map(DataEntry entry) {
			// Starts with every field null before the entry's values are copied in.
			EMRPhysician physician = new EMRPhysician();
			
			physician.setId(entry.getString(K_ID));
			physician.setName(entry.getString(K_NAME));
			physician.setSpecialization(entry.getString(K_SPECIALIZATION));
			physician.setPhone1(entry.getString(K_PHONE_1));
			physician.setPhone2(entry.getString(K_PHONE_2));
			physician.setTitle(entry.getString(K_TITLE));
			physician.setRoleId(entry.getString(K_ROLE_ID));
			physician.setRoleName(entry.getString(K_ROLE_NAME));
			
			// All association keys are carried over, so the reverse mapping below can hand the
			// same associations to a new DataEntry.
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String key: associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				physician.setAssociation(key, assoc);
			}
			
			return physician;
		}

		@Override
		public DataEntry map(EMRPhysician physician,
				DataEntry.Factory factory) 
		{
			// Writes the same eight keys that map(DataEntry) reads, so adding a property means
			// changing both methods and getEntityAttribute.
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			
			entry.setString(K_ID, physician.getId());
			entry.setString(K_NAME, physician.getName());
			entry.setString(K_SPECIALIZATION, physician.getSpecialization());
			entry.setString(K_PHONE_1, physician.getPhone1());
			entry.setString(K_PHONE_2, physician.getPhone2());
			entry.setString(K_TITLE, physician.getTitle());
			entry.setString(K_ROLE_ID, physician.getRoleId());
			entry.setString(K_ROLE_NAME, physician.getRoleName());
			
			Set<String> associationKeys = physician.getAssociationKeys();
			for(String key: associationKeys) {
				DataEntry.Association assoc = physician.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			
			return entry;
		}

        @Override
        public Object getEntityAttribute(EMRPhysician entityObject, String oDataAttributeName) {

            Object attribute;

            // Each OData name maps to one getter; for example "Speciality" returns
            // getSpecialization(), while "Specialization" or a null name matches no branch and
            // throws IllegalArgumentException.
            if (K_ID.equals(oDataAttributeName)) {
                attribute = entityObject.getId();
            } else if (K_NAME.equals(oDataAttributeName)) {
                attribute = entityObject.getName();
            } else if (K_SPECIALIZATION.equals(oDataAttributeName)) {
                attribute = entityObject.getSpecialization();
            } else if (K_PHONE_1.equals(oDataAttributeName)) {
                attribute = entityObject.getPhone1();
            } else if (K_PHONE_2.equals(oDataAttributeName)) {
                attribute = entityObject.getPhone2();
            } else if (K_TITLE.equals(oDataAttributeName)) {
                attribute = entityObject.getTitle();
            } else if (K_ROLE_ID.equals(oDataAttributeName)) {
                attribute = entityObject.getRoleId();
            } else if (K_ROLE_NAME.equals(oDataAttributeName)) {
                attribute = entityObject.getRoleName();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' "
                        + "cannot be mapped to an entity property.");
            }

            return attribute;
        }
    };

    
	@Override
	public String toString() {
	    // Prints one labelled line per property; unset properties appear as "null" because
	    // StringBuilder.append renders null that way.
	    StringBuilder b = new StringBuilder();
	    
	    b.append("Physician:\n");
	    b.append("-- Id:             ").append(id).append("\n");
	    b.append("-- Name:           ").append(name).append("\n");
	    b.append("-- Specialization: ").append(specialization).append("\n");
	    b.append("-- Phone1:         ").append(phone1).append("\n");
	    b.append("-- Phone2:         ").append(phone2).append("\n");
	    b.append("-- Title:          ").append(title).append("\n");
	    b.append("-- RoleID:         ").append(roleId).append("\n");
	    b.append("-- RoleName:       ").append(roleName).append("\n");
	    
	    return b.toString();
	}
	

	/*
	 * Fields
	 */

	private String id;
	/**
	 * All properties are plain strings, including the phone numbers and role id, and are null
	 * until set.
	 */
	private String name;
	private String specialization;
	private String phone1;
	private String phone2;
	private String title;
	private String roleId;
	private String roleName;
}
