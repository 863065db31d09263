package com.sap.mobile.healthcare.model.impl.services.diagnoses;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.diagnoses.Diagnosis;

import java.util.Date;
import java.util.Set;

/**
 * Implementation of the 'MOBILE_EMR.Diagnosis' entity. Instances of 
 * this class are not thread safe.
 */
public class EMRDiagnosis extends EMREntity implements Diagnosis {

	/** Serial version UID */
	private static final long serialVersionUID = -8947926968515659300L;

	/** The name of the 'MOBILE_EMR.Diagnosis' entity type */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Diagnosis";
	
	/** The 'Id' key in OData */
	private static final String K_ID = "Id";
	
	/** The 'DiagnosisType' key in OData */
	private static final String K_TYPE = "DiagnosisType";
	
	/** The 'DiagnosisClass' key in OData */
	private static final String K_DIAGNOSIS_CLASS = "DiagnosisClass";
	
	/** The 'Code'  key in OData */ 
	private static final String K_CODE = "Code";
	
	/** The 'DiagnosisDescription' key in OData */
	private static final String K_DESCRIPTION = "DiagnosisDescription";
	
	/** The 'ObservationTimestamp' key in OData */
	private static final String K_DIAGNOSIS_TIMESTAMP = "ObservationTimestamp";
	
	/** The 'PrimaryDiagnosis' key in OData */
	private static final String K_PRIMARY_DIAGNOSIS = "PrimaryDiagnosis";

	/** Mapping strategy for mapping between {@link EMRDiagnosis} and {@link DataEntry} */
	public static final MappingStrategy<EMRDiagnosis> MAPPING_STRATEGY = new MappingStrategy<EMRDiagnosis>() {
		@Override
		public EMRDiagnosis map(DataEntry entry) {
			EMRDiagnosis diag = new EMRDiagnosis();
			
			// The keys read here mirror those written in the reverse map, so an entry mapped to a
			// diagnosis and back keeps its values.
			diag.setId(entry.getString(K_ID));
			diag.setType(entry.getString(K_TYPE));
			diag.setDiagnosisClass(entry.getString(K_DIAGNOSIS_CLASS));
			diag.setCode(entry.getString(K_CODE));
			diag.setDescription(entry.getString(K_DESCRIPTION));
			// The timestamp and the primary flag are read as Date and Boolean, and not as strings;
			// the reverse map must use setDate and setBoolean to match.
			diag.setObservationTimestamp(entry.getDate(K_DIAGNOSIS_TIMESTAMP));
			// The flag is kept as a Boolean object and not a primitive, so a missing value can
			// stay null instead of becoming false.
			diag.setPrimaryDiagnosis(entry.getBoolean(K_PRIMARY_DIAGNOSIS));
			
			// The associations are copied over unchanged so they can be followed later.
			Set<String> associationKeys = entry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				diag.setAssociation(key, assoc);
			}
			return diag;
		}

		@Override
		public DataEntry map(EMRDiagnosis diag, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			
			entry.setString(K_ID, diag.getId());
			entry.setString(K_TYPE, diag.getType());
			entry.setString(K_DIAGNOSIS_CLASS, diag.getDiagnosisClass());
			entry.setString(K_CODE, diag.getCode());
			entry.setString(K_DESCRIPTION, diag.getDescription());
			entry.setDate(K_DIAGNOSIS_TIMESTAMP, diag.getObservationTimestamp());
			// The Boolean is passed on as it is, so a null flag stays null in the entry.
			entry.setBoolean(K_PRIMARY_DIAGNOSIS, diag.isPrimaryDiagnosis());
			
			Set<String> associationKeys = diag.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = diag.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}

		// The names checked here must match the key constants used in both map methods.
		@Override
		public Object getEntityAttribute(EMRDiagnosis diag, String oDataAttributeName) {
			Object value;
			
			if (K_ID.equals(oDataAttributeName)) {
				value = diag.getId();
			} else if (K_TYPE.equals(oDataAttributeName)) {
				value = diag.getType();
			} else if (K_DIAGNOSIS_CLASS.equals(oDataAttributeName)) {
				value = diag.getDiagnosisClass();
			} else if (K_CODE.equals(oDataAttributeName)) {
				value = diag.getCode();
			} else if (K_DESCRIPTION.equals(oDataAttributeName)) {
				value = diag.getDescription();
			} else if (K_DIAGNOSIS_TIMESTAMP.equals(oDataAttributeName)) {
				value = diag.getObservationTimestamp();
			} else if (K_PRIMARY_DIAGNOSIS.equals(oDataAttributeName)) {
				// The Boolean is returned as it is and may be null.
				value = diag.isPrimaryDiagnosis();
			} else {
				// Unknown attribute names fail at once, so a null result only ever means a known
				// property that is unset.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName 
												   + "' cannot be mapped to an entity property.");
			}
			return value;
		}
	};

	/**
	 * The Id of this diagnosis
	 */
	private String id;
	
	/**
	 * The type of this diagnosis
	 */
	private String type;
	
	/**
	 * The diagnosis class of this diagnosis
	 */
	private String diagnosisClass;
	
	/**
	 * The code of this diagnosis
	 */
	private String code;
	
	/**
	 * The description of this diagnosis
	 */
	private String description;
	
	/**
	 * The timestamp when the diagnosis was noted
	 */
	private Date observationTimestamp;
	
	/**
	 * Boolean indicating whether this is a primary diagnosis
	 */
	private Boolean primaryDiagnosis;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getDiagnosisClass() {
		return diagnosisClass;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Date getObservationTimestamp() {
		return observationTimestamp;
	}

	@Override
	public Boolean isPrimaryDiagnosis() {
		return primaryDiagnosis;
	}

	/**
	 * Sets the Id of this diagnosis
	 * @param id - Id of this diagnosis
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Sets the type of this diagnosis
	 * @param type - type of this diagnosis
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets the diagnosis class of this diagnosis
	 * @param diagnosisClass - diagnosis class of this diagnosis
	 */
	public void setDiagnosisClass(String diagnosisClass) {
		this.diagnosisClass = diagnosisClass;
	}

	/**
	 * Sets the code of this diagnosis
	 * @param code - code of this diagnosis
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Sets the description of this diagnosis
	 * @param description - description of this diagnosis
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Sets the timestamp when the diagnosis was noted
	 * @param diagnosisTimestamp - timestamp when the diagnosis was noted
	 */
	public void setObservationTimestamp(Date diagnosisTimestamp) {
		this.observationTimestamp = diagnosisTimestamp;
	}
	
	/**
	 * Sets a boolean indicating whether this is a primary diagnosis
	 * @param primaryDiagnosis - boolean indicating whether this is a primary diagnosis
	 */
	public void setPrimaryDiagnosis(Boolean primaryDiagnosis) {
		this.primaryDiagnosis = primaryDiagnosis;
	}

	@Override
	public String toString() {
		// Each field goes on its own labelled line, and unset fields print as "null".
		StringBuilder b = new StringBuilder();
		
		b.append("Diagnosis:\n");
		b.append("-- Id:                ").append(id).append("\n");
		b.append("-- Type:              ").append(type).append("\n");
		b.append("-- Class:             ").append(diagnosisClass).append("\n");
		b.append("-- Code:              ").append(code).append("\n");
		b.append("-- Description:       ").append(description).append("\n");
		b.append("-- Timestamp:         ").append(observationTimestamp).append("\n");
		b.append("-- Primary Diagnosis: ").append(primaryDiagnosis).append("\n");
		
		return b.toString();
	}
}
