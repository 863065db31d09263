/*
 * Represents one allergy record and converts it to and from the foundation layer's generic data
 * entries. MAPPING_STRATEGY reads the named attributes and every association from a DataEntry into
 * a new EMRAllergy, writes them back into a fresh entry of type ENTITY_TYPE, and resolves a single
 * attribute value by its attribute name. The same K_ constants drive all three paths, so a key
 * changed in one place stays consistent across reading, writing and attribute lookup. Fields are
 * plain mutable values set by the mapper.
 */
package com.sap.mobile.healthcare.model.impl.services.allergies;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.allergies.Allergy;

import java.util.Date;
import java.util.Set;

public class EMRAllergy extends EMREntity implements Allergy {

	/**
	 * Resolves to "MOBILE_EMR.Allergy"; the service also uses it to invalidate cached allergy
	 * entries.
	 */
	public static final String ENTITY_TYPE = MODEL_NAMESPACE + NAMESPACE_SEPARATOR + "Allergy";

	private static final long serialVersionUID = 7131909397163010800L;

	/**
	 * Attribute names of the data entry; each field maps to exactly one of these keys.
	 */
	private static final String K_ID = "Id"; 
	private static final String K_ALLERGEN = "Allergen"; 
	private static final String K_INDICATING_PERSON_NAME = "IndicatingPersonName"; 
	private static final String K_INDICATION_RESULT = "IndicationResult"; 
	private static final String K_INDICATION_TIMESTAMP = "IndicationTimestamp"; 
	private static final String K_STATUS = "ValidityStatus"; 
	
	public static final MappingStrategy<EMRAllergy> MAPPING_STRATEGY = new MappingStrategy<EMRAllergy>() {
		
		// Builds a new allergy from an entry: five string attributes and one date, then copies
		// every association so the allergy keeps its links.
		@Override
		public EMRAllergy map(DataEntry entry) {
			EMRAllergy allergy = new EMRAllergy();
			allergy.setId(entry.getString(K_ID));
			allergy.setAllergen(entry.getString(K_ALLERGEN));
			allergy.setIndicatingPersonName(entry.getString(K_INDICATING_PERSON_NAME));
			allergy.setIndicationResult(entry.getString(K_INDICATION_RESULT));
			allergy.setIndicationTimestamp(entry.getDate(K_INDICATION_TIMESTAMP));
			allergy.setStatus(entry.getString(K_STATUS));

			// Each key and association pair from the entry is stored on the allergy under the same
			// key.
			Set<String> associationKeys = entry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				allergy.setAssociation(key, assoc);
			}

			return allergy;
		}

		// Reverse mapping: the factory supplies an entry typed as ENTITY_TYPE, which is filled
		// with the same six attributes and with the allergy's associations.
		@Override
		public DataEntry map(EMRAllergy allergy, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

			entry.setString(K_ID, allergy.getId());
			entry.setString(K_ALLERGEN, allergy.getAllergen());
			entry.setString(K_INDICATING_PERSON_NAME, allergy.getIndicatingPersonName());
			entry.setString(K_INDICATION_RESULT, allergy.getIndicationResult());
			entry.setDate(K_INDICATION_TIMESTAMP, allergy.getIndicationTimestamp());
			entry.setString(K_STATUS, allergy.getStatus());

			Set<String> associationKeys = allergy.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = allergy.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			
			return entry;
		}

		// Looks up one field by its attribute name; for example "IndicationTimestamp" returns the
		// Date from getIndicationTimestamp(). The comparison is exact and case-sensitive, so
		// "allergen" falls through to the exception.
		@Override
		public Object getEntityAttribute(EMRAllergy allergy, String oDataAttributeName) {
			
			Object result;
			if (K_ID.equals(oDataAttributeName)) {
				result = allergy.getId();
			} else if (K_ALLERGEN.equals(oDataAttributeName)) {
				result = allergy.getAllergen();
			} else if (K_INDICATING_PERSON_NAME.equals(oDataAttributeName)) {
				result = allergy.getIndicatingPersonName();
			} else if (K_INDICATION_RESULT.equals(oDataAttributeName)) {
				result = allergy.getIndicationResult();
			} else if (K_INDICATION_TIMESTAMP.equals(oDataAttributeName)) {
				result = allergy.getIndicationTimestamp();
			} else if (K_STATUS.equals(oDataAttributeName)) {
				result = allergy.getStatus();
			} else {
				// Any name outside the six keys, including null, ends here.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			
			return result;
		}
	};

	private String id;
	private String allergen;
	private String indicatingPersonName;
	private String indicationResult;
	private Date indicationTimestamp;
	private String status;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getAllergen() {
		return allergen;
	}

	@Override
	public String getIndicatingPersonName() {
		return indicatingPersonName;
	}

	@Override
	public String getIndicationResult() {
		return indicationResult;
	}

	@Override
	public Date getIndicationTimestamp() {
		return indicationTimestamp;
	}

	@Override
	public String getStatus() {
		return status;
	}

	/**
	 * Converts the raw status string on each call through ValidityStatus.fromString; the string
	 * itself is what the mapper reads and writes.
	 */
	@Override
	public ValidityStatus getStatusQualified() {
		return Allergy.ValidityStatus.fromString(status);
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAllergen(String allergen) {
		this.allergen = allergen;
	}

	public void setIndicatingPersonName(String indicatingPersonName) {
		this.indicatingPersonName = indicatingPersonName;
	}

	public void setIndicationResult(String indicationResult) {
		this.indicationResult = indicationResult;
	}

	public void setIndicationTimestamp(Date indicationTimestamp) {
		this.indicationTimestamp = indicationTimestamp;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Allergy:\n");
		// Date values print via Date.toString and null fields print as "null".
		b.append("-- Id:                     ").append(id).append("\n");			
		b.append("-- Allergen:               ").append(allergen).append("\n");			
		b.append("-- Indicating Person Name: ").append(indicatingPersonName).append("\n");			
		b.append("-- Indication Result:      ").append(indicationResult).append("\n");			
		b.append("-- Indication Timestamp:   ").append(indicationTimestamp).append("\n");			
		b.append("-- Status:                 ").append(status).append("\n");			
		return b.toString();
	}

}
