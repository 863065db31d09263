/*
 * Checks that CharArrayKeyMap returns the stored values for both String keys and char-array slices
 * of the same text, using a HashMap filled with identical pairs as the reference.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.util.CharArrayKeyMap;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestCharArrayKeyMap {

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void test() {
		CharArrayKeyMap<String> map1 = new CharArrayKeyMap<String>();
		Map<String, String> map2 = new HashMap<String, String>();
		String key = "test1";
		String value = "value1";

		map1.put(key, value);
		map2.put(key, value);

		key = "test2";
		value = "value2";
		
		map1.put(key, value);
		map2.put(key, value);

		key = "test3";
		value = "value3";
		
		map1.put(key, value);
		map2.put(key, value);
		
		//test retrieval
		for(Map.Entry<String, String> entry : map2.entrySet()) {
			// assertSame compares identity, so the map must hand back the exact String instance
			// given to put, not an equal copy.
			Assert.assertSame(entry.getValue(), map1.get(entry.getKey()));
		}
		
		for(Map.Entry<String, String> entry : map2.entrySet()) {
			String stringKey = entry.getKey();
			// Looks up by a char-array region: for "test2" the array has five chars, offset 0 and
			// length 5, so the whole array forms the key and must find the entry stored under the
			// String.
			Assert.assertSame(entry.getValue(), map1.get(stringKey.toCharArray(), 0, stringKey.length()));
		}
	}
}
