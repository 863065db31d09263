package com.sap.mobile.healthcare.caching.impl;

import android.content.Context;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;

/**
 * This is a cache wrapper for recording data. This wraps the DefaultCache
 * class making some method calls void and changing some others. Removing and
 * clearing are not implemented, and added entries never expire, so recorded
 * data is kept.
 * @see DefaultCache
 *
 */
public class RecordingCache implements Cache {

	private final DefaultCache cache;
	
	public RecordingCache(String databaseName, Context context) {
		this(databaseName, context, new DefaultCache(databaseName, context, false));
	}
	
	/**
	 * databaseName and context are not used when the cache is passed in directly.
	 */
	public RecordingCache(String databaseName, Context context, DefaultCache cache) {
		this.cache = cache;
	}
	
	@Override
	public CacheEntry createEntry() {
		return cache.createEntry();
	}

	/**
	 * Closes the wrapped cache with <code>false</code>.
	 */
	@Override
	public synchronized void close() {
		cache.close(false);
	}

	/**
	 * Recorded data should not be deleted
	 */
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

	public synchronized void addEntry(String key, CacheEntry cacheEntry) {
		// Mutates the caller's entry: -1 marks it as never expiring, so earlier expiry settings
		// are lost.
		cacheEntry.setExpTime(-1l);
		cache.addEntry(key, cacheEntry);
	}

	@Override
	public synchronized CacheEntry getEntry(String key) {
		return cache.getEntry(key);
	}

	/**
	 * Recorded data should not be cleared
	 */
	@Override
	public synchronized void clear() {
		// Do nothing and return
		return;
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
