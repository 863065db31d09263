/*
 * Holds one text template record (four string attributes plus associations) and converts it to and
 * from the generic DataEntry form. MAPPING_STRATEGY carries three operations that share the K_
 * keys. One turns an entry into an entity. The other turns an entity into an entry of ENTITY_TYPE.
 * getEntityAttribute looks up a single attribute by its name. Both map methods copy the scalar
 * fields first and then every association under its own key, so a round trip keeps the same keys.
 */
package com.sap.mobile.healthcare.model.impl.services.texttemplates;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplate;

import java.util.Set;

/**
 * This class is the EMR implementation of the {@link TextTemplate} interface.
 */
public class EMRTextTemplate extends EMREntity implements TextTemplate
{
	//Entity type of this entity
	public static final String ENTITY_TYPE = "MOBILE_EMR.TextTemplate";
	
	private static final long serialVersionUID = -5953722797779768239L;

	///////////////////////////////////////////////////////////////
	//// Constant definitions
	///////////////////////////////////////////////////////////////
	private static final String K_ID = "Id";
	/**
	 * Key strings are matched exactly and case-sensitively against the entry and in
	 * getEntityAttribute, so renaming one changes all three mapping directions at once.
	 */
	private static final String K_ENTITY_TYPE = "EntityType";
	private static final String K_SHORT_KEY = "ShortKey";
	private static final String K_TEXT = "Text";
	
	
	///////////////////////////////////////////////////////////////
	//// Attribute definitions
	///////////////////////////////////////////////////////////////
	private String id;
	private String entityType;
	private String shortKey;
	private String text;
	
	
	///////////////////////////////////////////////////////////////
	//// Getters and Setters
	///////////////////////////////////////////////////////////////
	@Override
	public String getId()
	{
		return id;
	}
	
	public String getEntityType()
	{
		return entityType;
	}
	
	@Override
	public String getShortKey()
	{
		return shortKey;
	}
	
	@Override
	public String getText()
	{
		return text;	
	}
	
	public void setId(String id)
	{
		this.id = id;
	}
	
	public void setEntityType(String entityType)
	{
		this.entityType = entityType;
	}
	
	public void setShortKey(String shortKey)
	{
		this.shortKey = shortKey;
	}
	
	public void setText(String text)
	{
		this.text = text;	
	}
	
	
	///////////////////////////////////////////////////////////////
	//// String representation
	///////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		// Prints one labelled line per field; StringBuilder.append writes a null field as the text
		// "null" rather than failing.
		StringBuilder b = new StringBuilder();
		b.append("TextTemplate:\n");
		b.append("-- Id:         ").append(this.id).append("\n");
		b.append("-- EntityType: ").append(this.entityType).append("\n");
		b.append("-- ShortKey:   ").append(this.shortKey).append("\n");
		b.append("-- Text:       ").append(this.text).append("\n");
		return b.toString();
	}
	
	
	///////////////////////////////////////////////////////////////
	//// Mapping strategy
	///////////////////////////////////////////////////////////////
	public final static MappingStrategy<EMRTextTemplate> MAPPING_STRATEGY = new MappingStrategy<EMRTextTemplate>()
	{
		@Override
		public EMRTextTemplate map(DataEntry fromEntry) throws MappingException
		{
			// Builds a fresh entity on each call, so entities never share state with the entry or
			// with each other.
			EMRTextTemplate template = new EMRTextTemplate();
			// Scalar attributes
			template.setId(fromEntry.getString(K_ID));
			template.setShortKey(fromEntry.getString(K_SHORT_KEY));
			template.setEntityType(fromEntry.getString(K_ENTITY_TYPE));
			template.setText(fromEntry.getString(K_TEXT));
			// Associations
			Set<String> associationKeys = fromEntry.getAssociationKeys();
			// Copies every association the entry reports, whatever its key; an entry with no
			// association keys gives a template with none.
			for (String key : associationKeys)
			{
				DataEntry.Association assoc = fromEntry.getAssociation(key);
				template.setAssociation(key, assoc);
			}
			return template;
		}
		
		@Override
		public DataEntry map(EMRTextTemplate template, DataEntry.Factory factory) throws MappingException
		{
			// The factory decides the entry's concrete type; ENTITY_TYPE tags it so the foundation
			// layer and its cache can address it by type.
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			// Scalar attributes
			entry.setString(K_ID, template.getId());
			entry.setString(K_ENTITY_TYPE, template.getEntityType());
			entry.setString(K_SHORT_KEY, template.getShortKey());
			entry.setString(K_TEXT, template.getText());
			// Associations
			Set<String> associationKeys = template.getAssociationKeys();
			// Mirrors the loop in the other map, so associations read from the backend are passed
			// back unchanged.
			for (String key : associationKeys)
			{
				DataEntry.Association assoc = template.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRTextTemplate entity, String oDataAttributeName) throws MappingException
		{
			Object value;
			// Dispatches on exact name equality, e.g. "ShortKey" returns getShortKey(), while
			// "shortKey" or a null name falls through to the exception.
			if (K_ID.equals(oDataAttributeName))
			{
				value = entity.getId();
			}
			else if (K_ENTITY_TYPE.equals(oDataAttributeName))
			{
				value = entity.getEntityType();
			}
			else if (K_SHORT_KEY.equals(oDataAttributeName))
			{
				value = entity.getShortKey();
			}
			else if (K_TEXT.equals(oDataAttributeName))
			{
				value = entity.getText();
			}
			else
			{
				// IllegalArgumentException is unchecked, so an unknown name reaches the caller
				// directly instead of as the declared MappingException.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			return value;
		}
	};
}
