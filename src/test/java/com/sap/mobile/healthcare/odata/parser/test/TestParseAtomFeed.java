/*
 * Parses the patient fixture feed against metadata.xml and checks its shape: the entry count, a
 * non-empty string Id in every entry, and the number of links per entry. A second test alters the
 * feed in memory to add an element the metadata does not declare, and checks that all entries
 * still come out.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;
import com.sap.mobile.healthcare.odata.properties.ODataStringProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestParseAtomFeed {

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
	public void testPatients() throws Exception {
		File schemaFile = new File("./testdata/metadata.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);
		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);
		schemaIn.close();
		
		File feedFile = new File("./testdata/patient_collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		EntityType entityType = schema.getEntityType("MOBILE_EMR.Patient");
		Assert.assertNotNull(entityType);
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		
		List<ODataEntry> oDataEntries = feed.getEntries();
		// 21 entries, and the 23 links per entry asserted below, are fixture counts for
		// patient_collection.xml; editing that file means updating both numbers.
		Assert.assertEquals(21, oDataEntries.size());

		//iterate all entries to check them            	
		for(ODataEntry oDataEntry : oDataEntries) {
			Collection<ODataProperty> properties = oDataEntry.getProperties();
			boolean idFound = false;
			for(ODataProperty property : properties) {  
				// Properties are matched by their metadata name, so this check relies on each
				// parsed property carrying its EntityTypeProperty.
				if(property.getEntityTypeProperty().getName().equals("Id")) {
					// The cast assumes the metadata declares Id as a string property; any other
					// type would make the cast throw ClassCastException.
					ODataStringProperty stringProperty = (ODataStringProperty) property;
					Assert.assertNotNull(stringProperty.getValue());
					Assert.assertTrue(stringProperty.getValue().length() > 0);
					idFound = true; 
				}
			}
			
			//check that the ID was found
			Assert.assertTrue(idFound);
						
			//check that the Patients have the right number of links 
			Assert.assertEquals(23, oDataEntry.getLinks().size());
		}
		
		feedIn.close();
		
		System.out.println(feed);
	}
	
	@Test
	public void testPatientsWithPropertyNotInMetadata() throws Exception {
		FileInputStream schemaIn = new FileInputStream(new File("./testdata/metadata.xml"));
		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);
		schemaIn.close();

		// a server newer than the metadata sends an element the metadata does not name
		String feed = new String(Files.readAllBytes(new File("./testdata/patient_collection.xml").toPath()), "UTF-8")
				.replace("<m:properties>", "<m:properties><d:NotInMetadata>x</d:NotInMetadata>");
		// replace changes every occurrence, so each entry's m:properties gets d:NotInMetadata as
		// its first child. The same 21 entries must still be returned, showing that the unknown
		// element does not stop parsing.
		ODataCollection parsed = parser.parseODataCollection(new ByteArrayInputStream(feed.getBytes("UTF-8")), schema, null);
		Assert.assertEquals(21, parsed.getEntries().size());
	}

	@Test
	public void testLabResult() throws Exception {

	}

}
