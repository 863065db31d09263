/*
 * Collects the property values that identify one entity, each Java type in its own lazily created
 * map keyed by property name. Instances come only from the nested KeyFactory, since both
 * constructors are private. The addKey overloads fill the maps, and the typed getters read them
 * back, returning null for anything not added.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.Key;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class KeyImpl implements Key {

	/**
	 * Each map stays null until the first addKey of its type, and the getters treat a null map as
	 * absent. A property added under two types keeps both values, one per map.
	 */
	private Map<String, String> stringKeys;
	private Map<String, Integer> integerKeys;
	private Map<String, byte[]> byteArrayKeys;
	private Map<String, Date> dateKeys;
	private Map<String, Boolean> booleanKeys;
	private Map<String, Byte> byteKeys;
	private Map<String, Double> doubleKeys;
	private Map<String, Float> floatKeys;
	private Map<String, Long> longKeys;
	private Map<String, Short> shortKeys;

	private static final long serialVersionUID = 3672401036304784181L;

	/**
	 * The only way to create keys from outside this class: newKey() gives an empty key, and
	 * newKey(key, value) gives one holding a single string property.
	 */
	public static final class KeyFactory implements Factory {

		@Override
		public Key newKey() {
			return new KeyImpl();
		}

		@Override
		public Key newKey(final String key, final String value) {
			return new KeyImpl(key, value);
		}
	}

	/***
	 * Empty Constructor
	 */
	private KeyImpl() {
	}

	/***
	 * Constructor
	 *
	 * @param key   String key for the single key object
	 * @param value String value of the key
	 */
	private KeyImpl(String key, String value) {
		// Created eagerly so a one-property key needs no later addKey call; further string
		// properties go into this same map.
		stringKeys = new HashMap<String, String>();
		stringKeys.put(key, value);
	}

	@Override
	public void addKey(String property, String value) {

		if (stringKeys == null) {
			stringKeys = new HashMap<String, String>();
		}

		// No null check on property or value, unlike DataEntryImpl's setters; HashMap accepts a
		// null key, and a repeated property replaces its earlier value.
		stringKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Integer value) {

		if (integerKeys == null) {
			integerKeys = new HashMap<String, Integer>();
		}

		// The overload is chosen by the argument's static type: addKey("id", 7) boxes to Integer
		// and lands here, while addKey("id", 7L) goes to the Long map. getIntegerKey("id") sees
		// only the first.
		integerKeys.put(property, value);
	}

	@Override
	public void addKey(String property, byte[] value) {

		if (byteArrayKeys == null) {
			byteArrayKeys = new HashMap<String, byte[]>();
		}
		// The array is stored without copying, so later edits by the caller change the key.
		byteArrayKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Date value) {

		if (dateKeys == null) {
			dateKeys = new HashMap<String, Date>();
		}
		dateKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Boolean value) {

		if (booleanKeys == null) {
			booleanKeys = new HashMap<String, Boolean>();
		}
		booleanKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Byte value) {

		if (byteKeys == null) {
			byteKeys = new HashMap<String, Byte>();
		}
		byteKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Short value) {

		if (shortKeys == null) {
			shortKeys = new HashMap<String, Short>();
		}
		shortKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Long value) {

		if (longKeys == null) {
			longKeys = new HashMap<String, Long>();
		}
		longKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Float value) {

		if (floatKeys == null) {
			floatKeys = new HashMap<String, Float>();
		}
		floatKeys.put(property, value);
	}

	@Override
	public void addKey(String property, Double value) {

		if (doubleKeys == null) {
			doubleKeys = new HashMap<String, Double>();
		}
		doubleKeys.put(property, value);
	}

	public byte[] getByteArrayKey(String property) {
		// Returns null in three cases: no byte-array property exists yet, this property is absent,
		// or null was added for it. The other getters follow the same rule for their own maps.
		return this.byteArrayKeys == null ? null : this.byteArrayKeys.get(property);
	}

	public String getStringKey(String property) {
		return this.stringKeys == null ? null : this.stringKeys.get(property);
	}

	public Boolean getBooleanKey(String property) {
		return this.booleanKeys == null ? null : this.booleanKeys.get(property);
	}

	public Byte getByteKey(String property) {
		return this.byteKeys == null ? null : this.byteKeys.get(property);
	}

	public Date getDateKey(String property) {
		return this.dateKeys == null ? null : this.dateKeys.get(property);
	}

	public Double getDoubleKey(String property) {
		return this.doubleKeys == null ? null : this.doubleKeys.get(property);
	}

	public Float getFloatKey(String property) {
		return this.floatKeys == null ? null : this.floatKeys.get(property);
	}

	public Integer getIntegerKey(String property) {
		return this.integerKeys == null ? null : this.integerKeys.get(property);
	}

	public Long getLongKey(String property) {
		return this.longKeys == null ? null : this.longKeys.get(property);
	}

	public Short getShortKey(String property) {
		return this.shortKeys == null ? null : this.shortKeys.get(property);
	}
}
