package com.sap.mobile.healthcare.commons.preferences;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * This class provides basic functionality for storing user preferences via key-value pairs.
 */
public class UserPreferences implements Serializable {
	/**
	 * Changing this value makes instances serialized earlier incompatible with this class.
	 */
	private static final long serialVersionUID = 9115223081069796099L;

	/**
	 * A SharedPreferences instance for storing the user's preferences.
	 */
	private SharedPreferences userPrefs;
	
	/**
	 * Constructor of a new UserPreferences instance.
	 * 
	 * @param androidUserPreferences The shared preferences to be used for
	 * 	storing the user preferences.
	 */
	UserPreferences(SharedPreferences androidUserPreferences) {
		if (androidUserPreferences == null) {
			// Rejected at construction so every later method can use userPrefs without a null
			// check.
			throw new IllegalArgumentException("SharedPrefrences instance must not be null.");
		}
		
		// SharedPreferences is not Serializable, so this field does not survive Java serialization
		// of this class even though the class implements Serializable.
		this.userPrefs = androidUserPreferences;
	}
	
	/**
	 * Saves a boolean in the user preferences via boolean-key-pair.
	 * 
	 * @param key The key to associate with the boolean value.
	 * @param value The boolean value to store.
	 */
	public void putBoolean(String key, boolean value) {
		// commit() writes synchronously and blocks until the value is stored, so these setters
		// should not be called where disk I/O on the calling thread is a problem.
		this.userPrefs.edit().putBoolean(key, value).commit();
	}
	
	/**
	 * Saves a float in the user preferences via float-key-pair.
	 * 
	 * @param key The key to associate with the float value.
	 * @param value The float value to store.
	 */
	public void putFloat(String key, float value) {
		this.userPrefs.edit().putFloat(key, value).commit();
	}
	
	/**
	 * Saves an int in the user preferences via int-key-pair.
	 * 
	 * @param key The key to associate with the int value.
	 * @param value The int value to store.
	 */
	public void putInt(String key, int value) {
		this.userPrefs.edit().putInt(key, value).commit();
	}
	
	/**
	 * Saves a string in the user preferences via string-key-pair.
	 * 
	 * @param key The key to associate with the string value.
	 * @param value The string value to store.
	 */
	public void putString(String key, String value) {
		// A null value removes the entry in SharedPreferences rather than storing null.
		this.userPrefs.edit().putString(key, value).commit();
	}
	
	/**
	 * Saves a set of strings in the user preferences via (string-set)-key-pair.
	 * 
	 * @param key The key to associate with the string set value.
	 * @param value The string set value to store.
	 */
	public void putStringSet(String key, Set<String> value) {
		// The set is stored as given; changing it after storing may not be reflected in the saved
		// state.
		this.userPrefs.edit().putStringSet(key, value).commit();
	}
	
	/**
	 * Retrieves a boolean value from the user preferences.
	 * 
	 * @param key The key associated with the requested value.
	 * @param defValue The default value in case the stored entry does not exist.
	 * @return Either the stored boolean value associated with the given key, or the default 
	 * 	value in case the entry does not exist.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		// Throws ClassCastException if the key holds a value of a different type; the default is
		// returned only when the key is absent.
		return this.userPrefs.getBoolean(key, defValue);
	}
	
	/**
	 * Retrieves a float value from the user preferences.
	 * 
	 * @param key The key associated with the requested value.
	 * @param defValue The default value in case the stored entry does not exist.
	 * @return Either the stored float value associated with the given key, or the default 
	 * 	value in case the entry does not exist.
	 */
	public float getFloat(String key, float defValue) {
		return this.userPrefs.getFloat(key, defValue);
	}
	
	/**
	 * Retrieves an int value from the user preferences.
	 * 
	 * @param key The key associated with the requested value.
	 * @param defValue The default value in case the stored entry does not exist.
	 * @return Either the stored int value associated with the given key, or the default 
	 * 	value in case the entry does not exist.
	 */
	public int getInt(String key, int defValue) {
		return this.userPrefs.getInt(key, defValue);
	}
	
	/**
	 * Retrieves a string value from the user preferences.
	 * 
	 * @param key The key associated with the requested value.
	 * @param defValue The default value in case the stored entry does not exist.
	 * @return Either the stored string value associated with the given key, or the default 
	 * 	value in case the entry does not exist.
	 */
	public String getString(String key, String defValue) {
		return this.userPrefs.getString(key, defValue);
	}
	
	/**
	 * Retrieves a set of strings from the user preferences.
	 * 
	 * @param key The key associated with the requested value.
	 * @param defValue The default value in case the stored entry does not exist.
	 * @return Either the stored set of strings value associated with the given key, or the default 
	 * 	value in case the entry does not exist.
	 */
	public Set<String> getStringSet(String key, Set<String> defValue) {
		// The returned set should not be modified, since it may be the instance held by
		// SharedPreferences.
		return this.userPrefs.getStringSet(key, defValue);
	}
	
	/**
	 * Retrieves a map of all (key, value)-pairs that are currently stored
	 * in the user preferences.
	 *  
	 * @return A mapping of all (key, value)-pairs in the user preferences.
	 */
	public Map<String, ?> getAll() {
		// The map reflects the current state but must not be modified; writes go through the put
		// methods.
		return this.userPrefs.getAll();
	}
	
	/**
	 * Removes a stored value from the user preferences.
	 * 
	 * @param key The key for which the entry shall be removed.
	 */
	public void remove(String key) {
		this.userPrefs.edit().remove(key).commit();
	}
	
	/**
	 * Clears the user preferences. All stored user specific settings will be lost.
	 */
	public void clear() {
		// Removes every key in this preferences file, including those written by any other code
		// that shares it.
		this.userPrefs.edit().clear().commit();
	}
}
