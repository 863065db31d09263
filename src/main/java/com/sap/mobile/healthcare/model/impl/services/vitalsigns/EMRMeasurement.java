/*
 * Converts between backend DataEntry records of type "MOBILE_EMR.VitalSign" and EMRMeasurement
 * objects with an id, type, numeric value and timestamp. One direction copies the entry's fields
 * and every association onto a new entity; the other builds a fresh entry from a factory and
 * copies them back. The value travels as a string in the entry and as a Double on the entity.
 * getEntityAttribute lets callers read an entity field by its entry property name.
 */
package com.sap.mobile.healthcare.model.impl.services.vitalsigns;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;

import java.util.Date;
import java.util.Set;

public class EMRMeasurement extends EMREntity implements Measurement {
	/**
	 * Shared mapper instance; the anonymous class keeps no fields, so one instance serves every
	 * conversion.
	 */
	public static final MappingStrategy<EMRMeasurement> MAPPING_STRATEGY = new MappingStrategy<EMRMeasurement>() {
		
		@Override
		public EMRMeasurement map(DataEntry entry) {
			EMRMeasurement entity = new EMRMeasurement();
			
			entity.setId(entry.getString(K_ID));
			entity.setType(entry.getString(K_TYPE));
			entity.setTimestamp(entry.getDate(K_TIMESTAMP));
			// The value string goes through new Double(String), so a missing value throws
			// NullPointerException and non-numeric text throws NumberFormatException, and either
			// one ends the mapping; for example "72" becomes 72.0.
			entity.setValue(new Double(entry.getString(K_VALUE)));
			
			//Add all associations
			Set<String> associationKeys = entry.getAssociationKeys();
			// Every association key on the entry is stored on the entity under the same key, so
			// later reads can follow links such as the ones the service resolves.
			for(String k : associationKeys) {
				DataEntry.Association a = entry.getAssociation(k);
				entity.setAssociation(k, a);
			}
			
			return entity;
		}

		@Override
		public DataEntry map(EMRMeasurement object, DataEntry.Factory factory) {
			final String entityType = EMRMeasurement.ENTITY_TYPE;
			DataEntry entry = factory.newDataEntry(entityType);
			
			entry.setString(K_ID, object.getId());
			entry.setString(K_TYPE, object.getType());
			// getValue() is unboxed here, so a null value throws NullPointerException; a value of
			// 72.0 is written as the string "72.0".
			entry.setString(K_VALUE, new Double(object.getValue()).toString());
			entry.setDate(K_TIMESTAMP, object.getTimestamp());
			
			//associations
			Set<String> associationKeys = object.getAssociationKeys();
			for(String k : associationKeys) {
				DataEntry.Association a = object.getAssociation(k);
				entry.addAssociation(k, a);
			}
			
			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRMeasurement vitalSign,
				String oDataAttributeName) {
			Object result;
			// Matching is exact and case-sensitive against the four property names, and any other
			// name throws IllegalArgumentException; the result keeps the entity's types, such as a
			// Date for Timestamp.
			if (K_ID.equals(oDataAttributeName)) result = vitalSign.getId();
			else if (K_TYPE.equals(oDataAttributeName)) result = vitalSign.getType();
			else if (K_TIMESTAMP.equals(oDataAttributeName)) result = vitalSign.getTimestamp();
			else if (K_VALUE.equals(oDataAttributeName)) result = vitalSign.getValue();
			else throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			return result;
		}
	};

	
	/**
	 * The reverse mapping uses this to create entries, and the vital-signs service uses it to
	 * clear cached measurements.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.VitalSign";
	
	private static final long serialVersionUID = -2612829931924906435L;

	//OData entry properties
	private static final String K_ID = "Id";
	private static final String K_TYPE = "Type";
	private static final String K_VALUE = "Value";
	private static final String K_TIMESTAMP = "Timestamp";

	
	//Measurement properties
	private String id;
	private String type;
	private Double value;
	private Date timestamp;
	
	@Override
	public String getId() { return id; }
	@Override
	public String getType() { return type; }
	@Override
	public Double getValue() { return value; }
	@Override
	public Date getTimestamp() { return timestamp; }
	
	public void setId(String id) { this.id = id; }
	public void setType(String type) { this.type = type; }
	public void setValue(Double value) { this.value = value; }
	public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
	
	/**
	 * Nulls print as "null", and associations are left out of this text.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Vital Sign Measurement:\n");
		b.append("-- Id:        ").append(id).append("\n");
		b.append("-- Type:      ").append(type).append("\n");
		b.append("-- Timestamp: ").append(timestamp).append("\n");
		b.append("-- Value:     ").append(value).append("\n");
		return b.toString();
	}
}
