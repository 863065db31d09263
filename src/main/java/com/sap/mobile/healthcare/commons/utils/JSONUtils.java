package com.sap.mobile.healthcare.commons.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convenience Class with some utility methods for JSON handling
 */
public class JSONUtils {

	/**
	 * Converts a JSONObject into a map, recursively: nested objects become maps, arrays become
	 * lists and JSON null becomes null.
	 * 
	 * @param object the JSONObject; null gives null
	 * @return the map of the object's names to their values
	 * @throws JSONException if a value cannot be read
	 */
	public static Map<String, Object> toMap(JSONObject object) throws JSONException {
		if (object == null) {
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// A JSON null arrives as JSONObject.NULL and is stored as a null value, so the key is
			// still present in the map.
			map.put(key, toJava(object.get(key)));
		}
		return map;
	}

	private static List<Object> toList(JSONArray array) throws JSONException {
		// Array order is kept; nested arrays and objects are converted the same way.
		List<Object> list = new ArrayList<Object>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(toJava(array.get(i)));
		}
		return list;
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		} else if (value instanceof JSONArray) {
			return toList((JSONArray) value);
		} else if (value == JSONObject.NULL) {
			return null;
		}
		// Numbers, strings and booleans pass through unchanged.
		return value;
	}
}
