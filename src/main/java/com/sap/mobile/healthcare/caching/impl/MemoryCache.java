package com.sap.mobile.healthcare.caching.impl;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.caching.CacheEntry;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/**
 * In-memory Cache backed by a HashMap; every method that touches the map is synchronized.
 */
public class MemoryCache implements Cache, Serializable {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -7448934818726238809L;
			
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(MemoryCache.class); 
	
	/**
	 * Cache entries by key. Expired entries are removed when they are accessed.
	 */
	private Map<String, CacheEntry> cacheEntries;
	
	/**
	 * Compared with a strict greater-than, so the map can grow to maxCacheEntries + 1 entries
	 * before the next add clears it.
	 */
	private int maxCacheEntries;
	private long maxEntrySizeThreshold;
	
	public MemoryCache(int maxCacheEntries, long maxEntrySizeThreshold) {
		this.cacheEntries = new HashMap<String, CacheEntry>();
		this.maxCacheEntries =  maxCacheEntries;
		this.maxEntrySizeThreshold = maxEntrySizeThreshold;
	}
	
	/**
	 * Removes the cache entry for the given key.
	 * Logs a warning if no cache entry was found.
	 * 
	 * 
	 * @throws IllegalArgumentException
	 * 		If the given key is <code>null</code>.
	 */
	public synchronized void removeEntry(String key) {		
		if(key == null) {
			throw new IllegalArgumentException("Error! Key must not be null.");
		}
		
		// A missing key is only logged, never thrown, so removing twice is harmless.
		CacheEntry removedEntry = cacheEntries.remove(key);
		if(removedEntry == null) {
			logger.warn("Warning! Could not remove Entry for key: " + key);
		} else {
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Removed cache entry for key: " + key);
			}
		}		
	}
	
	/**
	 * Removes every entry whose type equals the given type; a null type is logged and ignored
	 * rather than thrown.
	 */
	public synchronized void removeEntriesOfType(String type) {
		// check input
		if(type == null) {
			logger.warn("Cache Entry type is null. Ignoring call to removeEntriesOfType.");
			return;
		}
		
		Collection<CacheEntry> cacheEntriesValues = cacheEntries.values();
		Iterator<CacheEntry> cacheEntriesIt = cacheEntriesValues.iterator();
		
		// iterating cache entries
		while(cacheEntriesIt.hasNext()) {
			CacheEntry cacheEntry = cacheEntriesIt.next();
			// caution if inconsistent cache (shouldn't happen)
			if(cacheEntry == null) {
				// Null values are dropped through the iterator; removing through the map while
				// iterating would throw ConcurrentModificationException.
				cacheEntriesIt.remove();
				continue;
			}
			
			// if type equals .. remove entry
			if(type.equals(cacheEntry.getType())) {
				cacheEntriesIt.remove();				
			}			
		}
	}
	
	/**
	 * Stores the given cacheEntry under key, replacing any existing entry.
	 * 
	 * Entries whose size hint exceeds the size threshold or whose expiration
	 * time is 0 are not stored. The whole cache is cleared first if it holds
	 * more than maxCacheEntries entries.
	 * 
	 * @throws IllegalArgumentException
	 * 		If either cacheEntry or key is <code>null</code>.
	 */
	public synchronized void addEntry(String key, CacheEntry cacheEntry) {
		if(cacheEntry == null) {
			throw new IllegalArgumentException("Error! CacheEntry must not be null.");
		}
		if(key == null) {
			throw new IllegalArgumentException("Error! Key must not be null.");
		}
		
		// check if size hint of cache entry exceeds size threshold
		if(cacheEntry.getSizeHint() > maxEntrySizeThreshold) {
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Size Hint of cache entry (exceeding threshold): " + cacheEntry.getSizeHint());
				logger.debug("Cache Entry exceeds size threshold. Not caching in memory cache.");
			}
		} else {
			
			// if too many cache entries in memory
			if(cacheEntries.size() > maxCacheEntries) {
				logger.debug("Cache size has exceeded maximum. Clearing cache.");
				cacheEntries.clear();
			}
			
			// An expiration time of 0 means do not cache; -1 means never expire (see getEntry).
			if(cacheEntry.getExpTime() == 0) {
				logger.debug("Cache entry expiration time is 0. Not adding entry.");
			} else {
				if(logger.isLoggable(Level.FINE)) {
					logger.debug("Size Hint for cache entry that is going to be added: " + cacheEntry.getSizeHint());
				}
				
				// add cache entry
				cacheEntries.put(key, cacheEntry);
				if(logger.isLoggable(Level.FINE)) {
					logger.debug("Memory Cache added entry for key: " + key);
				}
			}
		}	
				
	}
	
	/**
	 * Returns the cache entry for the given key.
	 * Returns <code>null</code> if no entry exists or the entry has expired.
	 * 
	 * @throws IllegalArgumentException
	 * 		If the key is <code>null</code>.
	 */
	public synchronized CacheEntry getEntry(String key) {		
		if(key == null) {
			throw new IllegalArgumentException("Error! Key must not be null.");
		}
		
		CacheEntry entry = cacheEntries.get(key);		
		if(entry == null) {
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Did not find entry in cache for key: " + key);
			}
			entry = null;
		// if entry exists but expired remove it
		} else if(entry.getExpTime() < System.currentTimeMillis() && entry.getExpTime() != -1) {	
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Removing expired cache entry for key: " + key);
			}
			// Reentrant call; the lock is already held by this synchronized method.
			removeEntry(key);
			entry = null;
		} else {
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Found entry in cache for key: " + key + ". Returning entry.");
			}
		}
			
		return entry;			
	}

	public synchronized void clear() {
		cacheEntries.clear();		
	}

	/**
	 * Not synchronized itself, but clear() takes the lock.
	 */
	public void close() {
		clear();		
	}

	public CacheEntry createEntry() {		
		return new CacheEntryImpl();
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.caching.Cache#removeEntryForWildcard(java.lang.String)
	 */
	@Override
	public synchronized void removeEntryForWildcard(String wildCard) {
		// check input
		if(wildCard == null) {
			logger.warn("Warning! Wild card is null. Cannot remove entry for wild card.");
			return;
		}
		
		Set<Map.Entry<String, CacheEntry>> cacheRows = cacheEntries.entrySet();
        Iterator<Map.Entry<String, CacheEntry>> cacheRowsIt = cacheRows.iterator();
		 
		while(cacheRowsIt.hasNext()) {
			Map.Entry<String, CacheEntry> cacheRow = cacheRowsIt.next();
			CacheEntry cacheEntry = cacheRow.getValue();			
			String cacheEntryKey = cacheRow.getKey();
			
			// if cache entry key contains the wild card, remove it
			if(cacheEntryKey.contains(wildCard)) {
				cacheRowsIt.remove();
				if(logger.isLoggable(Level.FINE)) {
					logger.debug("Removed entry for wild card \"" + wildCard+ "\" removed cache entry: " + cacheEntry.toString());
				}
			} 			
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.caching.Cache#removeEntryForTypeWildcard(java.lang.String)
	 */	
	public synchronized void removeEntryForTypeWildcard(String wildCard) {
		// check input
		if(wildCard == null) {
			logger.warn("Warning! Wild card is null. Cannot remove entry for type wild card.");
			return;
		}

		Set<Map.Entry<String, CacheEntry>> cacheRows = cacheEntries.entrySet();
        Iterator<Map.Entry<String, CacheEntry>> cacheRowsIt = cacheRows.iterator();
		 
		while(cacheRowsIt.hasNext()) {
			Map.Entry<String, CacheEntry> cacheRow = cacheRowsIt.next();
			CacheEntry cacheEntry = cacheRow.getValue();			
			// Assumes no null values; removeEntriesOfType tolerates them but this loop would throw
			// on one.
			String cacheEntryType = cacheEntry.getType();
			
			// if cache entry type is not null and contains the wild card remove it
			if(cacheEntryType != null && cacheEntryType.contains(wildCard) ) {
				cacheRowsIt.remove();
				if(logger.isLoggable(Level.FINE)) {
					logger.debug("Removed entry for type wild card \"" + wildCard + "\" removed cache entry: " + cacheEntry.toString());
				}
			} 			
		}		
	}	
}
