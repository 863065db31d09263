/*
 * Parses a schema from the metadata file and a Procedure feed from an error-test file using that
 * schema. For each parsed entry it prints the entry and reads PrimaryProcedure as a boolean
 * property, so the test passes only if every entry yields a non-null Boolean there.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.properties.ODataBooleanProperty;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestParsePlanorgBug {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void test() throws FileNotFoundException {
		ODataParser parser = new ODataParser();

		File buggyFile = new File("./testdata/error-tests/planorg-bug.xml");
		FileInputStream errorIn = new FileInputStream(buggyFile);

		File schemaFile = new File("./testdata/new_metadata.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);

		Schema schema = parser.parseSchema(schemaIn);

		ODataCollection procedureCollection = parser.parseODataCollection(errorIn, schema,
				"MOBILE_EMR.Procedure");

		List<ODataEntry> entries = procedureCollection.getEntries();
		for (ODataEntry entry : entries) {
			System.out.println();
			System.out.println(entry.toString());
			System.out.println();

			ODataProperty oDataProp = entry.getProperty("PrimaryProcedure");
			// The cast throws ClassCastException if the parser built another property type for
			// PrimaryProcedure.
			Boolean booleanObject = ((ODataBooleanProperty) oDataProp).getValue();
			if (booleanObject == null) {
				System.out.println("Boolean is null!");
			}
			// Unboxing a null Boolean throws NullPointerException, so a null value fails the test
			// right after the message above is printed.
			boolean booleanPrimitive = booleanObject.booleanValue();
		}
	}

}
