/*
 * Runs fixture feeds through the parser and back out through ODataMarshaller. Each test first
 * parses a schema and a service document, because the marshaller is built from both. It then
 * parses a collection against the schema and marshals either the whole collection or one entry to
 * an XML string. The output is only printed, so these tests fail on exceptions or null parse
 * results, not on the content of the generated XML.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataMarshaller;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import junit.framework.Assert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestODataMarshaller {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testMarshalODataCollection() throws IOException, ODataParserException {
		// Relative paths resolve against the JVM working directory, so the tests must run from the
		// directory holding testdata.
		File schemaFile = new File("./testdata/metadata.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);
		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);
		schemaIn.close();
		
		File serviceFile = new File("./testdata/service_document.xml");
		FileInputStream serviceFileIn = new FileInputStream(serviceFile);
		ServiceDocument serviceDocument = parser.parseServiceDocument(serviceFileIn);
		serviceFileIn.close();
		
		File feedFile = new File("./testdata/patient_collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		// The lookup uses the namespace-qualified name and is only asserted to exist; the parser
		// below receives the whole schema, not this type.
		EntityType entityType = schema.getEntityType("MOBILE_EMR.Patient");
		Assert.assertNotNull(entityType);
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		
		// Both the schema and the service document must be parsed before the marshaller is built.
		// The same parser instance has handled schema, service document and feed in sequence.
		ODataMarshaller marshaller = new ODataMarshaller(schema, serviceDocument);
		String xml = marshaller.marshalCollection(feed);
		
		System.out.println("Created XML: \n" + xml);
	}

	@Test
	public void testMarshalODataEntry() throws IOException, ODataParserException {
		File schemaFile = new File("./testdata/metadata.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);
		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);
		schemaIn.close();
		
		File serviceFile = new File("./testdata/service_document.xml");
		FileInputStream serviceFileIn = new FileInputStream(serviceFile);
		ServiceDocument serviceDocument = parser.parseServiceDocument(serviceFileIn);
		serviceFileIn.close();
		
		File feedFile = new File("./testdata/patient_collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		EntityType entityType = schema.getEntityType("MOBILE_EMR.Patient");
		Assert.assertNotNull(entityType);
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		List<ODataEntry> entries = feed.getEntries();
		// get(0) throws IndexOutOfBoundsException if the feed has no entries, so
		// patient_collection.xml must hold at least one patient.
		ODataEntry patient = entries.get(0);
		
		ODataMarshaller marshaller = new ODataMarshaller(schema, serviceDocument);
		String xml = marshaller.marshalEntry(patient);
		
		System.out.println("Created Entry XML: \n" + xml);
	}
	
	@Test
	public void testMarshalDeepInserts() throws FileNotFoundException, ODataParserException {
		File schemaFile = new File("./testdata/expand-tests/metadata_document.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);
		
		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);
		
		File serviceDocumentFile = new File("./testdata/expand-tests/service_document.xml");
		FileInputStream serviceDocumentIn = new FileInputStream(serviceDocumentFile);
		
		// In the deep-insert tests, the service document goes through its own ODataParser
		// instance, while the first instance parses the schema and the feed.
		ODataParser sdParser = new ODataParser();
		ServiceDocument serviceDocument = sdParser.parseServiceDocument(serviceDocumentIn);
		
		Assert.assertNotNull(schema);
		Assert.assertNotNull(serviceDocument);
		// The namespace check confirms the expand-test metadata was read, since the entity type
		// names below are qualified with MOBILE_EMR.
		Assert.assertEquals("MOBILE_EMR", schema.getNamespace());
		
		File feedFile = new File("./testdata/expand-tests/expanded_collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		
		EntityType entityType = schema.getEntityType("MOBILE_EMR.ImageGroup");
		Assert.assertNotNull(entityType);
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		
		Assert.assertNotNull(feed.getEntries());
		// An empty feed would marshal without entries or their expanded links, leaving the
		// deep-insert path unexercised.
		Assert.assertFalse(feed.getEntries().isEmpty());
		
		ODataMarshaller marshaller = new ODataMarshaller(schema, serviceDocument);
		String xml = marshaller.marshalCollection(feed);
		
		System.out.println("Marshalled deep insert collection: " + xml);
	}
	
	@Test
	public void testMarshalDeepMLEInserts() throws FileNotFoundException, ODataParserException {
		File schemaFile = new File("./testdata/expand-tests/metadata_document.xml");
		FileInputStream schemaIn = new FileInputStream(schemaFile);
		
		ODataParser parser = new ODataParser();
		Schema schema = parser.parseSchema(schemaIn);
		
		File serviceDocumentFile = new File("./testdata/expand-tests/service_document.xml");
		FileInputStream serviceDocumentIn = new FileInputStream(serviceDocumentFile);
		
		ODataParser sdParser = new ODataParser();
		ServiceDocument serviceDocument = sdParser.parseServiceDocument(serviceDocumentIn);
		
		Assert.assertNotNull(schema);
		Assert.assertNotNull(serviceDocument);
		Assert.assertEquals("MOBILE_EMR", schema.getNamespace());
		
		// Same flow as the previous test, but TestParseExpands asserts that this fixture's inline
		// entries are all media link entries. This exercises marshalling of nested media link
		// entries.
		File feedFile = new File("./testdata/expand-tests/expanded-mle-collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		
		EntityType entityType = schema.getEntityType("MOBILE_EMR.ProgressNote");
		Assert.assertNotNull(entityType);
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		
		Assert.assertNotNull(feed.getEntries());
		Assert.assertFalse(feed.getEntries().isEmpty());
		
		ODataMarshaller marshaller = new ODataMarshaller(schema, serviceDocument);
		String xml = marshaller.marshalCollection(feed);
		
		System.out.println("Marshalled deep insert collection of MLEs: " + xml);
	}
	
}
