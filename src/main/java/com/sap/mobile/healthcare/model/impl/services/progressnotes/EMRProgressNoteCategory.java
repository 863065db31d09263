/*
 * Holds a progress note category's id and name and maps it to and from a DataEntry of type
 * ENTITY_TYPE under the keys "Id" and "Name". Associations are carried over key by key in both
 * directions, so related entries travel with the category. getEntityAttribute resolves either key
 * to its value and rejects every other name.
 */
package com.sap.mobile.healthcare.model.impl.services.progressnotes;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNoteCategory;

import java.util.Set;

/**
 * EMR {@link ProgressNoteCategory} implementation.
 * 
 */
public class EMRProgressNoteCategory extends EMREntity implements ProgressNoteCategory {

	private static final   long     serialVersionUID   = 5801923865778368218L;
	
	/**
	 * Keys shared by both map directions and by getEntityAttribute.
	 */
	private static final   String   K_ID                    = "Id";
	private static final   String   K_NAME                  = "Name";  
	
	public   static final   String     ENTITY_TYPE         = "MOBILE_EMR.ProgressNoteCategory";
	                                                   	
	private String id;
	private String name;
	
	@Override
	public String getId() { 
		return id;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setId(String id) {
		 this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString()  {
		StringBuilder b = new StringBuilder();
		b.append("Progress Note Category:\n");
		b.append("-- Id:   ").append(id).append("\n");
		b.append("-- Name: ").append(name).append("\n");
		
		return b.toString();
	}
	

	/**
	 * A static mapping strategy used for mapping between entity and data entries.
	 */
	public final static MappingStrategy<EMRProgressNoteCategory> MAPPING_STRATEGY = new MappingStrategy<EMRProgressNoteCategory>() {

		private static final long serialVersionUID = 7703533948948641467L;

		// Creates a new category, copies the two string attributes and then puts every association
		// of the entry on it under the same key.
		@Override
		public EMRProgressNoteCategory map(DataEntry fromEntry) throws MappingException {

			EMRProgressNoteCategory category = new EMRProgressNoteCategory();
			
			category.setId(fromEntry.getString(K_ID));
			category.setName(fromEntry.getString(K_NAME));

			// set all data entry associations:
			Set<String> associationKeys = fromEntry.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = fromEntry.getAssociation(key);
				category.setAssociation(key, assoc);
			}

			return category;
		}

		// Writes the id and name under the keys the reverse map reads, then re-adds the category's
		// associations, so a round trip keeps both values.
		@Override
		public DataEntry map(EMRProgressNoteCategory category, DataEntry.Factory factory) throws MappingException {

			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

			entry.setString(K_ID, category.getId());
			entry.setString(K_NAME, category.getName());

			// set all data entry associations:
			Set<String> associationKeys = category.getAssociationKeys();
			for (String key : associationKeys) {
				DataEntry.Association assoc = category.getAssociation(key);
				entry.addAssociation(key, assoc);
			}

			return entry;

		}

		// For example "Name" yields getName(), while "Title" or a null name falls through to the
		// exception below.
		@Override
		public Object getEntityAttribute(EMRProgressNoteCategory category, String attributeName) throws MappingException {

			Object attr = null;
			if (K_ID.equals(attributeName)) {
				attr = category.getId();
			} else if (K_NAME.equals(attributeName)) {
				attr = category.getName();
			} else {
				throw new IllegalArgumentException ("Error! The OData Attribute name '" + attributeName + "' cannot be mapped to an entity property.");
			}
			return attr;
		}
	};

}
