package com.sap.mobile.healthcare.caching;

/**
 * Contract for a key-value store of CacheEntry objects; CompositeCache forwards every mutating
 * call to two of these, so implementations must tolerate keys they never stored.
 */
public interface Cache {

	/**
	 * Add new cache entry.
	 * 
	 * @param key
	 * @param entry
	 */
	public void addEntry(String key, CacheEntry entry);

	/**
	 * Retrieve entry.
	 * 
	 * @param key
	 * @return entry
	 */
	public CacheEntry getEntry(String key);

	/**
	 * Close cache. Ensure that all data is written to the underlying store.
	 */
	public void close();

	/**
	 * Remove instance for key.
	 * 
	 * @param key
	 */
	public void removeEntry(String key);

	/**
	 * Remove entries of type.
	 * 
	 * @param type
	 */
	public void removeEntriesOfType(String type);

	/**
	 * Clear cache.
	 */
	public void clear();

	/**
	 * Create cache entry
	 * 
	 * @return cache entry
	 */
	public CacheEntry createEntry();

	/**
	 * Remove entry for wildcard
	 * 
	 * @param wildcard
	 */
	public void removeEntryForWildcard(String wildcard);

	/**
	 * remove entry for type wildcard
	 * @param wildCard
	 */
	public void removeEntryForTypeWildcard(String wildCard);

}
