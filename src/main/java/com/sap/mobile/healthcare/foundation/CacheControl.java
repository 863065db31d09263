package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;

/**
 * Lets callers drop cached responses after a change so that later reads go back to the backend.
 */
public interface CacheControl extends Serializable {
	
	/**
	 * Invalidates the foundation response cache for a given entry type. 
	 * @param entryType the entity type to be invalidated
	 */
	public void invalidateCache(String entryType);

	/**
	 * Invalidates the foundation cache for an entry type wildcard
	 * @param entryType the entry type
	 */
	public void invalidateCacheForEntryTypeWildCard(String entryType);

	/**
	 * Invalidates the foundation cache for the given entry types
	 * @param entryType the entity types to invalidate
	 */
	public void invalidateCache(String... entryType);

	/**
	 * Invalidates the cache for an association
	 * @param association the associate to invalidate
	 */
	public void invalidateCacheForAsscociation(DataEntry.Association association);

	/**
	 * Invalidates the cache for an association
	 * @param association the association to invalidate
	 * @param parent the parent flag
	 */
	public void invalidateCacheForAssociation(DataEntry.Association association ,boolean parent);

}
