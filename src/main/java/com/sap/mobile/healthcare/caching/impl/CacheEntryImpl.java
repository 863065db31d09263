package com.sap.mobile.healthcare.caching.impl;

import java.io.Serializable;

import com.sap.mobile.healthcare.caching.CacheEntry;

/**
 * Plain serializable holder of a cached content with its type, expiry time and size hint.
 * The expiry time starts as {@link CacheEntry#NO_EXPIRATION}; 0 means do not cache, any other
 * value is the expiry in milliseconds since the epoch.
 */
public class CacheEntryImpl implements CacheEntry {

	/**
	 * Fixed serialVersionUID: changing it, or the types of the serialized fields, stops entries
	 * serialized earlier from being read back.
	 */
	private static final long serialVersionUID = 4178336093187740652L;

	private Serializable content;
	private String type;
	private long expTime = NO_EXPIRATION;
	private long sizeHint;

	public Serializable getContent() {
		return content;
	}

	public void setContent(Serializable content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getExpTime() {
		return expTime;
	}

	/**
	 * Takes NO_EXPIRATION, 0 or an absolute time in epoch milliseconds, never a duration; no value
	 * is checked.
	 */
	public void setExpTime(long expTime) {
		this.expTime = expTime;
	}

	public long getSizeHint() {
		return sizeHint;
	}

	/**
	 * Only a hint; nothing here compares it with the content's real size.
	 */
	public void setSizeHint(long sizeHint) {
		this.sizeHint = sizeHint;
	}

}
