package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.caching.Cache;
import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.lang.ref.WeakReference;

/**
 * This class is responsible for invalidating specific cache entries. Using an
 * instance of this class requires care, particularly to make sure that the
 * backend data is and keeps in sync with the cache.<br>
 * All methods in this class allow to delete cache entries of a certain type.
 * 
 *
 */
public class CacheControlImpl implements CacheControl {
	
	/**
	 * $value extension
	 */
	private static final String DOLLAR_VALUE_EXTENSION = "/$value";
	
	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 4113276299797857786L;
	
	/**
	 * Logger instance
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(CacheControlImpl.class);
	
	/**
	 * The Cache reference.
	 */
	private WeakReference<Cache> cacheReference;
	
	/**
	 * Constructor. Always bound to a Cache instance.
	 * 
	 * @param cache The cache instance this class is working with.
	 */
	public CacheControlImpl(final Cache cache) {
		// Only a weak reference is kept, so this control does not keep the cache alive; once the
		// cache is collected every invalidation below only logs a warning.
		this.cacheReference = new WeakReference<Cache>(cache);
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CacheControl#invalidateCache(java.lang.String)
	 */
	@Override
	public void invalidateCache(final String entryType) {
		Cache cache = cacheReference.get();
		
		if (cache != null) {
			cache.removeEntriesOfType(entryType);
		} else {
			logger.warn("Warning! Reference to Cache in CacheControl has been garbage " + 
					"collected. Cache invalidation will have no effect, since cache " + 
					"reference is no longer in use.");
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CacheControl#invalidateCache(java.lang.String[])
	 */
	@Override
	public void invalidateCache(final String... entryTypes) {
		Cache cache = cacheReference.get();
		
		if (cache != null) {
			// Types are removed one by one; a null array throws, while an empty array does
			// nothing.
			for (String entryType : entryTypes) {
				cache.removeEntriesOfType(entryType);
			}
		} else {
			logger.warn("Warning! Reference to Cache in CacheControl has been garbage " +
					"collected. Cache invalidation will have no effect, since cache " + 
					"reference is no longer in use.");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CacheControl#invalidateCacheForAsscociation
	 * (com.sap.mobile.healthcare.foundation.DataEntry.Association)
	 */
	@Override
	public void invalidateCacheForAsscociation(final DataEntry.Association association) {
		
		if (association == null) {
			throw new IllegalArgumentException("Error! Association must not be null.");
		}
		
		// Only associations created by DataEntryImpl are accepted; any other implementation causes
		// a ClassCastException.
		DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl) association;
		
		String href = associationImpl.getHref();
		
		Cache cache = cacheReference.get();
		
		if (cache != null) {
			// The association href is treated as a wildcard, so all entries matching it are
			// removed, not just one.
			cache.removeEntryForWildcard(href);
		} else {
			logger.warn("Warning! Reference to Cache in CacheControl has been garbage " +
					"collected. Cache invalidation will have no effect, since cache " + 
					"reference is no longer in use.");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CacheControl#
	 * invalidateCacheForAssociation(com.sap.mobile.healthcare.foundation.DataEntry.Association, boolean)
	 */
	@Override
	public void invalidateCacheForAssociation(final DataEntry.Association association, final boolean removeBinary) {
		
		// Entries for the href itself are always cleared first, even when removeBinary is false.
		invalidateCacheForAsscociation(association);
		
		if (removeBinary == true) {
			
			DataEntryImpl.AssociationImpl associationImpl = (DataEntryImpl.AssociationImpl) association;
			
			String href = associationImpl.getHref();
			
			// Appending "/$value" addresses the raw binary content, for example
			// "Patients('1')/Photo" becomes "Patients('1')/Photo/$value".
			href = href + DOLLAR_VALUE_EXTENSION;
			
			Cache cache = cacheReference.get();

			if (cache != null) {
				cache.removeEntryForWildcard(href);
			} else {
				logger.warn("Warning! Reference to Cache in CacheControl has been garbage " +
						"collected. Cache invalidation will have no effect, since cache " + 
						"reference is no longer in use.");
			}
		}
	}

	@Override
	public void invalidateCacheForEntryTypeWildCard(final String wildCard) {
		Cache cache = cacheReference.get();

		if (cache != null) {
			cache.removeEntryForTypeWildcard(wildCard);
		} else {
			logger.warn("Warning! Reference to Cache in CacheControl has been garbage " +
					"collected. Cache invalidation will have no effect, since cache " + 
					"reference is no longer in use.");
		}
	}
}
