package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Basic data abstraction where data is stored as key-value pairs.  Also enables to navigate associations 
 * 
 *
 */
public interface DataEntry extends Serializable {
	/**
	 * Typed getters read the value stored under a property name; the boxed return types allow null
	 * for an absent value.
	 */
	public String getString(String propertyName);
	public Byte getByte(String propertyName);
	public byte[] getBytes(String propertyName);

	public Double getDouble(String propertyName);
	public Float getFloat(String propertyName);
	public Integer getInt(String propertyName);
	public Long getLong(String propertyName);
	public Short getShort(String propertyName);
	public Boolean getBoolean(String propertyName);
	public Date getDate(String propertyName);

	/**
	 * Typed setters store a value under a property name; boxed parameters allow a null value to be
	 * passed.
	 */
	public void setString(String propertyName, String propertyValue);
	public void setBytes(String propertyName, byte[] propertyValue);
	public void setByte(String propertyName, Byte propertyValue);

	public void setDouble(String propertyName, Double propertyValue);
	public void setFloat(String propertyName, Float propertyValue);
	public void setInt(String propertyName, Integer propertyValue);
	public void setLong(String propertyName, Long propertyValue);
	public void setShort(String propertyName, Short propertyValue);
	public void setBoolean(String propertyName, Boolean propertyValue);
	public void setDate(String propertyName, Date propertyValue);

	/**
	 * Associations are kept by name, separately from plain properties; getAssociationKeys lists
	 * the names currently held.
	 */
	public Association getAssociation(String associationName);
	public Association removeAssociation(String propertyName);
	public void addAssociation(String associationName, Association association);
	public Set<String> getAssociationKeys();

	/**
	 * 
	 * Association between data entries, allows for inline navigation 
	 *
	 */
	public interface Association extends Serializable {
		/**
		 * Checks if there are inline entries
		 * @return boolean if there is an inline entry
		 */
		public boolean hasInlineEntries();
		/**
		 * Returns the inline entries
		 * @return the list of inline DataEntries
		 */
		public List<DataEntry> getInlineEntries();
		/**
		 * Removes all inline entries
		 */
		public void removeInlineEntries();
		/**
		 * Adds the inline entry
		 * @param data the DataEntry to be added
		 * @return boolean if the DataEntry was added
		 */
		public boolean addInlineEntry(DataEntry data);
	}

	/**
	 * 
	 * Factory for DataEntry and Association objects
	 *
	 */
	public interface Factory {
		/**
		 * Returns a new DataEntry
		 * @param entryType the entity type of the DataEntry
		 * @return dataEntry the DataEntry
		 */
		public DataEntry newDataEntry(String entryType);
		/**
		 * Returns an association between a parent and child DataEntry
		 * @param entryType the entity type of the DataEntry
		 * @param parent the parent DataEntry
		 * @param child the child DataEntry
		 * @return association the association between the parent child
		 */
		public Association newAssociation(String entryType, DataEntry parent, DataEntry child);
		/**
		 * Returns an association for a parent DataEntry
		 * @param entryType the entity type of the DataEntry
		 * @param parent the parent DataEntry
		 * @return association the association of the parent
		 */
		public Association newAssociation(String entryType, DataEntry parent);
	}
}
