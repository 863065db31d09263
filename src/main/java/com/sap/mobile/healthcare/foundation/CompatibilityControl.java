package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;

/**
 * Lets callers ask what the connected service supports before building a request, so unsupported
 * operations can be skipped or hidden instead of failing.
 */
public interface CompatibilityControl extends Serializable {
	
	/**
	 * Checks if a foundation service function is available
	 * @param function the foundation service function 
	 * @return boolean if the function is available
	 */
	public boolean isFunctionAvailable(String function);

	/**
	 * Checks if an entity type is supported to be updated
	 * @param entryType the entity type to check
	 * @return boolean if the type can be updated
	 */
	public boolean isUpdateEntrySupported(String entryType);
	
	/**
	 * Checks if a delete is supported for an entity type
	 * @param entryType the entity type to check
	 * @return boolean if the type can be deleted
	 */
	public boolean isDeleteEntrySupported(String entryType);
	
	/**
	 * Checks if an entity type can be created
	 * @param entryType the entity type to check
	 * @return boolean if the type can be created
	 */
	public boolean isCreateEntrySupported(String entryType);
	
	/**
	 * Checks if an entity can be read in an entity set
	 * @param propertyName the property name to check
	 * @return boolean if the entry can be read in an entity set
	 */
	public boolean isEntrySetSupported(String propertyName);
	
	/**
	 * Checks if a property is available for a specific entity type.
	 * @param entityType the entity type to check
	 * @param propertyName the property to check
	 * @return boolean if the property is available for the entity type
	 */
	public boolean isPropertyAvailable(String entityType, String propertyName);
	
	/**
	 * Checks if an association is available for a specific entity type.
	 * @param entityType the entity type to check
	 * @param associationName the association to check
	 * @return boolean if the association is available for the entity type
	 */
	public boolean isAssociationAvailable(String entityType, String associationName);

}
