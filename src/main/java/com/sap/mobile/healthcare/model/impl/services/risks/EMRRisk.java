/*
 * Holds one risk record (id, name, indication timestamp) and converts it to and from the
 * foundation layer's DataEntry through the shared MAPPING_STRATEGY. Reading copies the three
 * attributes and every association of the entry onto a new EMRRisk. Writing builds an entry of
 * type MOBILE_EMR.Risk the same way, so a risk that is read and then written back keeps its
 * association links. The same key constants drive both directions and the attribute lookup, so
 * renaming one key changes all three paths at once.
 */
package com.sap.mobile.healthcare.model.impl.services.risks;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.risks.Risk;

import java.util.Date;
import java.util.Set;

public class EMRRisk extends EMREntity implements Risk {

	private static final long serialVersionUID = -1118402131240264551L;

	/**
	 * Public because the risks service passes it to cache invalidation to drop every cached risk
	 * at once.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Risk";
	private static final String K_ID                    = "Id";
	private static final String K_NAME                  = "Name";
	private static final String K_INDICATION_TIMESTAMP  = "IndicationTimestamp";

	private String id;
	private String name;
	private Date indicationTimestamp;
	
	/**
	 * Shared by all callers; the risks service hands it to EntryListMapper to turn each entry it
	 * reads into an EMRRisk.
	 */
	public static final MappingStrategy<EMRRisk> MAPPING_STRATEGY = new MappingStrategy<EMRRisk>() {

		private static final long serialVersionUID = -1565176203328546459L;

		@Override
		public EMRRisk map(DataEntry entry) {
			EMRRisk risk = new EMRRisk();
			risk.setId(entry.getString(K_ID));
			risk.setName(entry.getString(K_NAME));
			risk.setIndicationTimestamp(entry.getDate(K_INDICATION_TIMESTAMP));
			
			// Copying each association keeps the entry's navigation links on the entity, so
			// related data can later be read by following them.
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				risk.setAssociation(key, assoc);
			}
			
			return risk;
		}

		@Override
		public DataEntry map(EMRRisk type, DataEntry.Factory dataEntryFactory) {
			DataEntry entry = dataEntryFactory.newDataEntry(ENTITY_TYPE);
			entry.setString(K_ID, type.getId());
			entry.setString(K_NAME, type.getName());
			entry.setDate(K_INDICATION_TIMESTAMP, type.getIndicationTimestamp());
			Set<String> associationKeys = type.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = type.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			
			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRRisk entity, String oDataAttributeName) {
			final Object value;
			
			// Matching uses case-sensitive equals, so "name" instead of "Name" falls through to
			// the exception; for "IndicationTimestamp" the Date field itself is returned.
			if(K_ID.equals(oDataAttributeName))
				value = entity.getId();
			else if(K_NAME.equals(oDataAttributeName))
				value = entity.getName();
			else if(K_INDICATION_TIMESTAMP.equals(oDataAttributeName))
				value = entity.getIndicationTimestamp();
			else
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");

			return value;
		}
	};
	
	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Date getIndicationTimestamp() {
		return this.indicationTimestamp;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIndicationTimestamp(Date indicationTimestamp) {
		this.indicationTimestamp = indicationTimestamp;
	}

	@Override
	public String toString() {
		// Null fields are appended as the text null, and the timestamp is printed with Date's own
		// toString.
		final StringBuilder b = new StringBuilder();
		b.append("Risk:\n");
		b.append("-- Id:                     ").append(this.id).append("\n");
		b.append("-- Name:                   ").append(this.name).append("\n");
		b.append("-- Indication Timestamp:   ").append(this.indicationTimestamp).append("\n");
		return b.toString();
	}
}
