package com.sap.mobile.healthcare.caching.impl;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;

import java.io.Serializable;

/**
 * Composite cache that combines two different types of caches.
 */
public class CompositeCache implements Cache, Serializable {

	private static final long serialVersionUID = -1212617465366504438L;
	private Cache cache1;
	private Cache cache2;

	public CompositeCache(Cache cache1, Cache cache2) {
		this.cache1 = cache1;
		this.cache2 = cache2;
	}

	/**
	 * Add entry to both caches.
	 * @param key
	 * @param entry
	 */
	@Override
	public synchronized void addEntry(String key, CacheEntry entry) {
		// cache1 is written first; if it throws, cache2 is not updated and the two caches diverge.
		this.cache1.addEntry(key, entry);
		this.cache2.addEntry(key, entry);
	}

	/**
	 * Retrieve cache entry for key starting with cache1.
	 * @param key
	 * @return cache entry
	 */
	@Override
	public synchronized CacheEntry getEntry(String key) {
		// cache1 is always consulted first, so it should be the faster store; a hit there never
		// touches cache2.
		CacheEntry entry = this.cache1.getEntry(key);
		if (entry == null) {
			// A miss in both caches returns null. A hit found only in cache2 is not copied back
			// into cache1.
			entry = this.cache2.getEntry(key);
		}
		return entry;
	}

	/**
	 * Close both caches.
	 */
	@Override
	public synchronized void close() {
		// If closing cache1 throws, cache2 stays open.
		this.cache1.close();
		this.cache2.close();
	}

	/**
	 * Remove cache entry for key from both caches.
	 */
	@Override
	public synchronized void removeEntry(String key) {
		this.cache1.removeEntry(key);
		this.cache2.removeEntry(key);
	}

	/**
	 * Remove all cache entries of type type from both caches.
	 */
	@Override
	public synchronized void removeEntriesOfType(String type) {
		this.cache1.removeEntriesOfType(type);
		this.cache2.removeEntriesOfType(type);
	}

	/**
	 * Clear both caches.
	 */
	@Override
	public synchronized void clear() {
		this.cache1.clear();
		this.cache2.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized CacheEntry createEntry() {
		// The entry comes from neither wrapped cache, so both must accept a CacheEntryImpl.
		CacheEntry entry = new CacheEntryImpl();
		return entry;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void removeEntryForWildcard(String wildcard) {
		// Both caches get the same pattern, so both must read the wildcard syntax the same way.
		this.cache1.removeEntryForWildcard(wildcard);
		this.cache2.removeEntryForWildcard(wildcard);
	}

	/**
	 * {@inheritDoc}
	 * @param wildCard
	 */
	@Override
	public synchronized void removeEntryForTypeWildcard(String wildCard) {
		this.cache1.removeEntryForTypeWildcard(wildCard);
		this.cache2.removeEntryForTypeWildcard(wildCard);
	}

}
