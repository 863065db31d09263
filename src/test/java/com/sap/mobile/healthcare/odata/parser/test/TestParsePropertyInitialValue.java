/*
 * Checks how string properties are filled in a parsed TimeInterval feed. A helper parses the
 * metadata schema and a one-entry feed, asserting each step along the way. The test then compares
 * five properties of that single entry against either an empty string or null, so the parser must
 * keep those two cases apart.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.properties.ODataStringProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestParsePropertyInitialValue {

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
	public void testEdmStringEmptyString() throws Exception {
		ODataEntry entry = parseTimeIntervalCollection().get(0);

		// Test #1
		assertStringValue(entry, "Id", "");

		// Test #2
		assertStringValue(entry, "CustomField1", "");

		// Test #3
		assertStringValue(entry, "CustomField2", "");

		// Test #4
		assertStringValue(entry, "CustomField3", null);

		// Test #5
		assertStringValue(entry, "CustomField4", null);
	}

	private static List<ODataEntry> parseTimeIntervalCollection() throws FileNotFoundException {
		File schemaFile = new File("./testdata/new_metadata.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);

		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);

		File feedFile = new File("./testdata/timeinterval_collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);

		// This only confirms that the schema knows the type; the feed is then parsed with no type
		// name given.
		EntityType entityType = schema.getEntityType("MOBILE_EMR.TimeInterval");
		Assert.assertNotNull(entityType);

		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);

		Assert.assertNotNull(feed);
		Assert.assertNotNull(feed.getEntries());
		Assert.assertFalse(feed.getEntries().isEmpty());

		List<ODataEntry> entries = feed.getEntries();

		// Exactly one entry is required, so the test's get(0) reads the only entry.
		Assert.assertEquals(1, entries.size());

		return entries;
	}

	private static final void assertStringValue(ODataEntry entry, String propertyName,
			String expectedValue) {
		// The cast throws ClassCastException if the property is not a string property, and a
		// missing property yields null here, so the getValue call below throws
		// NullPointerException.
		ODataStringProperty property = (ODataStringProperty) entry.getProperty(propertyName);
		// With null expected, assertEquals passes only if the parsed value is also null, so "" and
		// null are never treated as equal.
		Assert.assertEquals(expectedValue, property.getValue());
	}

}
