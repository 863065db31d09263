/*
 * Holds one patient summary row from the EMR OData backend, with an id, a label, a text and a flag
 * for an attached binary document, and converts it to and from the foundation layer's DataEntry.
 * The static MAPPING_STRATEGY does the conversion: map(DataEntry) reads the four attributes by
 * their OData keys and copies every association onto a fresh instance, and map(entity, factory)
 * writes them back into a new DataEntry of ENTITY_TYPE. getEntityAttribute returns a single
 * property for its OData attribute name. The key constants feed all three paths, so changing one
 * changes reads, writes and lookups together.
 */
package com.sap.mobile.healthcare.model.impl.services.patientsummary;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryEntry;

import java.util.Set;

/**
 * Implementation of the {@link PatientSummaryEntry} interface for the EMR OData backend.
 */
public class EMRPatientSummaryEntry
	extends EMREntity
	implements PatientSummaryEntry
{
	/**
	 * OData type name given to the factory when an entry is written back; EMRPatientSummaryService
	 * also uses it to drop every cached summary entry in one call.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.PatientInfo";
	
	private static final long serialVersionUID = 5092902768711963694L;

	/*
	 * ODATA attribute names of EMR PatientSummaryEntry
	 */
	private static final String K_HAS_BINARY_DOCUMENT = "HasBinaryDocument";
	private static final String K_ID 				  = "Id";
	private static final String K_LABEL 			  = "Label";
	private static final String K_TEXT 				  = "Text";

	
	@Override
	public String getId() {
		return id;
	}

	
	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public Boolean hasBinaryDocument() {
		// Returns the boxed field, so the result is null on an instance whose flag was never set.
		return hasBinaryDocument;
	}


	/*
	 * Getters & Setters
	 */
	
	public Boolean isHasBinaryDocument() {
		// Reads the same field as hasBinaryDocument(), so both accessors always agree.
		return hasBinaryDocument;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setHasBinaryDocument(Boolean hasBinaryDocument) {
		this.hasBinaryDocument = hasBinaryDocument;
	}

	
	/*
	 * Mapping Strategy for EMRPatientSummaryEntry-DataEntry mapping
	 */
	
	/**
	 * Implementation of the {@link MappingStrategy} interface
	 * providing conversion from {@link EMRPatientSummaryEntry} instances to
	 * {@link DataEntry} objects and vice versa.
	 */
	public static final MappingStrategy<EMRPatientSummaryEntry> MAPPING_STRATEGY = 
		new MappingStrategy<EMRPatientSummaryEntry>()
	{
		@Override
		public EMRPatientSummaryEntry map(DataEntry entry) {
			EMRPatientSummaryEntry summary = new EMRPatientSummaryEntry();
			
			summary.setId(entry.getString(K_ID));
			summary.setLabel(entry.getString(K_LABEL));
			summary.setText(entry.getString(K_TEXT));
			summary.setHasBinaryDocument(entry.getBoolean(K_HAS_BINARY_DOCUMENT));
			
			// Every association key on the entry is carried over, so the reverse mapping below can
			// hand the same associations to a new DataEntry.
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String key: associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				summary.setAssociation(key, assoc);
			}
			
			return summary;
		}

		@Override
		public DataEntry map(EMRPatientSummaryEntry summary, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			
			entry.setString(K_ID, summary.getId());
			entry.setString(K_LABEL, summary.getLabel());
			entry.setString(K_TEXT, summary.getText());
			// The flag goes out boxed, so a null flag is passed to setBoolean unchanged.
			entry.setBoolean(K_HAS_BINARY_DOCUMENT, summary.hasBinaryDocument());
			
			Set<String> associationKeys = summary.getAssociationKeys();
			for(String key: associationKeys) {
				DataEntry.Association assoc = summary.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			
			return entry;
		}

        @Override
        public Object getEntityAttribute(EMRPatientSummaryEntry entityObject, String oDataAttributeName) {

            Object attribute;

            // Names match case-sensitively through equals: "Label" yields the label, while "label"
            // or a null name falls through every branch and throws.
            if (K_ID.equals(oDataAttributeName)) {
                attribute = entityObject.getId();
            } else if (K_LABEL.equals(oDataAttributeName)) {
                attribute = entityObject.getLabel();
            } else if (K_TEXT.equals(oDataAttributeName)) {
                attribute = entityObject.getText();
            } else if (K_HAS_BINARY_DOCUMENT.equals(oDataAttributeName)) {
                attribute = entityObject.hasBinaryDocument();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' "
                        + "cannot be mapped to an entity property.");
            }

            return attribute;

        }
    };

    
	@Override
	public String toString() {
		// Builds one line per field; unset fields print as "null" because StringBuilder.append
		// renders null that way.
		StringBuilder b = new StringBuilder();
		
		b.append("Patient Summary Entry:\n");
		b.append("-- Id:             ").append(id).append("\n");
		b.append("-- Label:          ").append(label).append("\n");
		b.append("-- Text:           ").append(text).append("\n");
		b.append("-- Has Binary Doc: ").append(hasBinaryDocument).append("\n");
		
		return b.toString();
	}
	
	
	/*
	 * Fields
	 */
		
	private String id;
	private String label;
	private String text;
	private Boolean hasBinaryDocument;
}
