package com.sap.mobile.healthcare.caching.impl;

import android.content.Context;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;

/**
 * This is a cache wrapper for data collected in the sample mode. This wraps the DefaultCache
 * class making some method calls dummy calls, so nothing is added to or removed from the
 * cache in the sample mode.
 * @see DefaultCache
 *
 */
public class SampleModeCache implements Cache {

	private final DefaultCache cache;
	
	public SampleModeCache(String databaseName, Context context) {
		this(databaseName, context, new DefaultCache(databaseName, context, false));
	}
	
	/**
	 * databaseName and context are not used when the cache is passed in directly.
	 */
	public SampleModeCache(String databaseName, Context context, DefaultCache cache) {
		this.cache = cache;
	}	
	
	@Override
	public synchronized void close() {
		cache.close(false);
	}

	@Override
	public synchronized void removeEntry(String key) {
		// Do nothing and return
		return;
	}

	@Override
	public synchronized void removeEntriesOfType(String type) {
		// Do nothing and return
		return;
	}

	@Override
	public synchronized void addEntry(String key, CacheEntry cacheEntry) {
		// Do nothing and return
		return;
	}

	@Override
	public synchronized CacheEntry getEntry(String key) {
		return cache.getEntry(key);
	}

	@Override
	public synchronized void clear() {
		// Do nothing and return
		return;		
	}

	@Override
	public CacheEntry createEntry() {
		return cache.createEntry();
	}

	@Override
	public synchronized void removeEntryForWildcard(String wildCard) {
		// Do nothing and return
		return;
	}

	@Override
	public void removeEntryForTypeWildcard(String wildCard) {
		// Do nothing and return
		return;
	}
	
}
