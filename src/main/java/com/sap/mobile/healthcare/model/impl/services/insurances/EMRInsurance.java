/*
 * Maps insurance records between the generic DataEntry form of type MOBILE_EMR.InsuranceData and a
 * typed insurance entity, through one shared MAPPING_STRATEGY instance. For an incoming entry,
 * five string attributes go into the setters and every association is stored under its key. An
 * outgoing entry is created by the supplied factory, filled from the getters and given the
 * entity's associations back. getEntityAttribute resolves a single property from its OData
 * attribute name, and toString renders all fields for logging.
 */
package com.sap.mobile.healthcare.model.impl.services.insurances;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.insurances.Insurance;

import java.util.Set;

public class EMRInsurance extends EMREntity implements Insurance {
	private static final long serialVersionUID = 634619948798405831L;

	public static final String ENTITY_TYPE = "MOBILE_EMR.InsuranceData";
	
	private static final String K_ID = "Id";
	/**
	 * The OData attribute is named InsuredID while the Java property is insuranceNumber; mapping
	 * and lookups use the OData name. For example, getEntityAttribute(x, "InsuredID") returns
	 * x.getInsuranceNumber().
	 */
	private static final String K_INSURANCE_NUMBER = "InsuredID";
	private static final String K_INSURER_ID = "InsurerID";
	private static final String K_INSURER_NAME = "InsurerName";
	private static final String K_ADDITIONAL_INSURER = "AdditionalInsurer";
	
	private String id;
	private String insuranceNumber;
	private String insurerId;
	private String insurerName;
	private String additionalInsurer;

	/**
	 * Holds no state, so the single static instance serves every conversion, including the list
	 * mapping done by the insurances service.
	 */
	public static final MappingStrategy<EMRInsurance> MAPPING_STRATEGY = new MappingStrategy<EMRInsurance>() {
		@Override
		public EMRInsurance map(DataEntry entry) {
			EMRInsurance insurance = new EMRInsurance();

			insurance.setId( entry.getString(K_ID) );
			insurance.setInsuranceNumber( entry.getString(K_INSURANCE_NUMBER) );
			insurance.setInsurerId( entry.getString(K_INSURER_ID) );
			insurance.setInsurerName( entry.getString(K_INSURER_NAME) );
			insurance.setAdditionalInsurer( entry.getString(K_ADDITIONAL_INSURER) );
			
			// handle associations
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				insurance.setAssociation(key, assoc);
			}

			return insurance;
		}

		@Override
		public DataEntry map(EMRInsurance insurance, DataEntry.Factory factory) {
			// A fresh entry is made per call; the insurance object is only read.
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

			entry.setString( K_ID, insurance.getId() );
			entry.setString( K_INSURANCE_NUMBER, insurance.getInsuranceNumber() );
			entry.setString( K_INSURER_ID, insurance.getInsurerId() );
			entry.setString( K_INSURER_NAME, insurance.getInsurerName() );
			entry.setString( K_ADDITIONAL_INSURER, insurance.getAdditionalInsurer() );

			// handle associations
			Set<String> associationKeys = insurance.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = insurance.getAssociation(key);
				entry.addAssociation(key, assoc);
			}

			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRInsurance insurance, String oDataAttributeName) {
			// Every attribute of this entity is a string, so the result is held as String before
			// being returned as Object. Names compare with String.equals, so they must be exact
			// and are case-sensitive; an unknown or null name ends in IllegalArgumentException.
			String value;
			
			if (K_ID.equals(oDataAttributeName)) {
				value = insurance.getId();
			} else if (K_INSURANCE_NUMBER.equals(oDataAttributeName)) {
				value = insurance.getInsuranceNumber();
			} else if (K_INSURER_ID.equals(oDataAttributeName)) {
				value = insurance.getInsurerId();
			} else if (K_INSURER_NAME.equals(oDataAttributeName)) {
				value = insurance.getInsurerName();
			} else if (K_ADDITIONAL_INSURER.equals(oDataAttributeName)) {
				value = insurance.getAdditionalInsurer();
			} else {
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName +"' cannot be mapped to an entity property.");
			}
			
			return value;
		}
	};
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getInsuranceNumber() {
		return insuranceNumber;
	}

	@Override
	public String getInsurerId() {
		return insurerId;
	}

	@Override
	public String getInsurerName() {
		return insurerName;
	}

	@Override
	public String getAdditionalInsurer() {
		return additionalInsurer;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	public void setInsuranceNumber(String insuranceNumber) {
		this.insuranceNumber = insuranceNumber;
	}
	public void setInsurerId(String insurerId) {
		this.insurerId = insurerId;
	}
	public void setInsurerName(String insurerName) {
		this.insurerName = insurerName;
	}
	public void setAdditionalInsurer(String additionalInsurer) {
		this.additionalInsurer = additionalInsurer;
	}

	@Override
	public String toString() {
		// One labelled line per field; unset fields show as "null".
		StringBuilder b = new StringBuilder();
		
		b.append("Contact:\n");
		b.append("-- Id:                 ").append(id).append("\n");
		b.append("-- Insurance Number:   ").append(insuranceNumber).append("\n");
		b.append("-- Insurer Id:         ").append(insurerId).append("\n");
		b.append("-- Insurer Name:       ").append(insurerName).append("\n");
		b.append("-- Additional Insurer: ").append(additionalInsurer).append("\n");
		
		return b.toString();
	}

}
