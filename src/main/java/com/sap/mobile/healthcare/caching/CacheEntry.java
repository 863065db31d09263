/*
 * A serializable cache record holding content, a type string, an expiration time and a size hint,
 * each read and written by accessors.
 */
package com.sap.mobile.healthcare.caching;

import java.io.Serializable;

public interface CacheEntry extends Serializable {

	public static final long NO_EXPIRATION = -1L;

	public Serializable getContent();

	public void setContent(Serializable content);

	public String getType();

	public void setType(String type);

	public long getExpTime();

	public void setExpTime(long expTime);

	public long getSizeHint();

	public void setSizeHint(long sizeHint);

}
