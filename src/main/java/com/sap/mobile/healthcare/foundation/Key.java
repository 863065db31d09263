package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;
import java.util.Date;

/**
 * A key abstraction that contains Key-Value pairs.  Used to associate uniquely between entities
 * 
 *
 */
public interface Key extends Serializable {
	/**
	 * Adds a key to query by 
	 * @param key the Key 
	 * @param valueName the String key
	 */
	public void addKey(String key, String valueName);

	/**
	 * One overload per key value type, so a composite key can hold parts of different types under
	 * separate names.
	 */
	public void addKey(String string, Byte b);

	public void addKey(String string, Short sh);

	public void addKey(String string, Integer in);
	
	public void addKey(String string, byte[] bytes);

	public void addKey(String string, Long ln);

	public void addKey(String string, Float fl);

	public void addKey(String string, Double db);

	public void addKey(String string, Boolean b);

	public void addKey(String string, Date date);

	/**
	 * newKey() gives an empty key to fill with addKey; newKey(name, value) builds a single-part
	 * string key in one call.
	 */
	public interface Factory {
		public Key newKey();
		public Key newKey(String name, String value);
	}
}
