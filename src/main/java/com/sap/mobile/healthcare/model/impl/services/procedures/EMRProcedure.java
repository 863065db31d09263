/*
 * Holds one performed procedure: its id, conduction timestamp, description, code and a boxed
 * primary-procedure flag, plus the associations kept by EMREntity. MAPPING_STRATEGY turns a
 * DataEntry into this entity by reading each field through its K_ key and then copying every
 * association. It also builds a new entry typed ENTITY_TYPE from an entity, and returns the value
 * of one field given its OData attribute name. The key strings are shared by all three directions,
 * so they must match the backend field names exactly.
 */
package com.sap.mobile.healthcare.model.impl.services.procedures;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.procedures.Procedure;

import java.util.Date;
import java.util.Set;

public class EMRProcedure extends EMREntity implements Procedure {

	
	/**
	 * Type name for new entries; EMRProceduresService uses it to invalidate cached procedures of
	 * all patients.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Procedure";

	/**
	 * The only boolean field: it is read with getBoolean and written with setBoolean, unlike the
	 * string and date keys below.
	 */
	private static final String K_PRIMARY_PROCEDURE = "PrimaryProcedure";

	private static final String K_CODE = "Code";

	private static final String K_DESCRIPTION = "ProcedureDescription";

	private static final String K_CONDUCTION_TIMESTAMP = "ConductionTimestamp";

	private static final String K_ID = "Id";

	/**
	 * Fixed serialization id; changing it makes instances serialized with the old value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 7900907468012578102L;

	private String id;
	private Date conductionTimestamp;
	private String description;
	private String code;
	/**
	 * Boxed, so the field can hold null as well as true or false; code that unboxes the getter
	 * result must check for null first.
	 */
	private Boolean primaryProcedure;
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public Date getConductionTimestamp() {
		return conductionTimestamp;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public Boolean isPrimaryProcedure() {
		return primaryProcedure;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setConductionTimestamp(Date conductionTimestamp) {
		this.conductionTimestamp = conductionTimestamp;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setPrimaryProcedure(Boolean primaryProcedure) {
		this.primaryProcedure = primaryProcedure;
	}
	
	/**
	 * Multi-line debug text; a null field, including an unset primary flag, prints as the word
	 * null.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Procedure:\n");
		b.append("-- Id:                   ").append(id).append("\n");
		b.append("-- Conduction Timestamp: ").append(conductionTimestamp).append("\n");
		b.append("-- Description:          ").append(description).append("\n");
		b.append("-- Code:                 ").append(code).append("\n");
		b.append("-- Is Primary Procedure: ").append(primaryProcedure).append("\n");
		return b.toString();
	}

	/**
	 * A single stateless instance shared by all callers; EMRProceduresService passes it to
	 * EntryListMapper for each response.
	 */
	public static final MappingStrategy<EMRProcedure> MAPPING_STRATEGY = new MappingStrategy<EMRProcedure>() {

		@Override
		public EMRProcedure map(DataEntry entry) {
			EMRProcedure proc = new EMRProcedure();
			proc.setId(entry.getString(K_ID));
			proc.setConductionTimestamp(entry.getDate(K_CONDUCTION_TIMESTAMP));
			proc.setDescription(entry.getString(K_DESCRIPTION));
			proc.setCode(entry.getString(K_CODE));
			// Passes the Boolean read from the entry straight to the setter, keeping it boxed with
			// no conversion to a primitive.
			proc.setPrimaryProcedure(entry.getBoolean(K_PRIMARY_PROCEDURE));
			// Copies associations key by key, so the procedure keeps the links of its source entry
			// for later navigation.
			Set<String> associationKeys = entry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				proc.setAssociation(key, assoc);
			}
			return proc;
		}

		@Override
		public DataEntry map(EMRProcedure proc, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			entry.setString(K_ID, proc.getId());
			entry.setDate(K_CONDUCTION_TIMESTAMP, proc.getConductionTimestamp());
			entry.setString(K_DESCRIPTION, proc.getDescription());
			entry.setString(K_CODE, proc.getCode());
			// Writes the flag back still boxed, so whatever value the entity holds, including
			// null, is what the entry receives.
			entry.setBoolean(K_PRIMARY_PROCEDURE, proc.isPrimaryProcedure());
			// Writes back every association the entity holds, so a round trip through both map
			// methods keeps the same links.
			Set<String> associationKeys = proc.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = proc.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}

		// Matches the exact, case-sensitive field name: "PrimaryProcedure" returns the boxed flag,
		// which may be null, while any other unlisted name, such as "Title", throws
		// IllegalArgumentException.
		@Override
		public Object getEntityAttribute(EMRProcedure proc, String oDataAttributeName) {
			Object value;
			if (K_ID.equals(oDataAttributeName)) {
				value = proc.getId();
			} else if (K_CONDUCTION_TIMESTAMP.equals(oDataAttributeName)) {
				value = proc.getConductionTimestamp();
			} else if (K_DESCRIPTION.equals(oDataAttributeName)) {
				value = proc.getDescription();
			} else if (K_CODE.equals(oDataAttributeName)) {
				value = proc.getCode();
			} else if (K_PRIMARY_PROCEDURE.equals(oDataAttributeName)) {
				value = proc.isPrimaryProcedure();
			} else {
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			return value;
		}
		
	};
}
