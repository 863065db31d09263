/*
 * Checks how ODataParser handles expanded navigation links in feeds parsed against the expand-test
 * metadata. The first test walks expanded_collection.xml, counts the links that have inline
 * entries and requires exactly seven. The second walks expanded-mle-collection.xml, whose inline
 * entries must all be media link entries, and converts each to ODataMediaLinkEntry to print its
 * media resource type, URI and properties. In both tests every entry must have at least one link.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.ODataMediaLinkEntry;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataParser;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.List;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestParseExpands {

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
	public void testParseNormalExpands() throws Exception {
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
		
		File feedFile = new File("./testdata/expand-tests/expanded_collection.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		
		// Only confirms the metadata declares ImageGroup; the parser below receives the whole
		// schema.
		Assert.assertNotNull(schema.getEntityType("MOBILE_EMR.ImageGroup"));
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		
		Assert.assertNotNull(feed.getEntries());
		Assert.assertFalse(feed.getEntries().isEmpty());
		
		// The counter runs across all entries, not per entry, so the final assertion checks the
		// total for the whole feed.
		int numberOfExpandedLinks = 0;
		
		for(ODataEntry entry : feed.getEntries()) {
			Collection<ODataEntryLink> links = entry.getLinks();
			Assert.assertNotNull(links);
			Assert.assertFalse(links.isEmpty());
			
			for(ODataEntryLink link : links) {
				if(link.hasInlineEntries()) {
					
					numberOfExpandedLinks++;
					System.out.println("Found an expanded link: " + link.getTitle());
					
					List<ODataEntry> expandedEntries = link.getInlineEntries();
					Assert.assertNotNull(expandedEntries);
					// A link claiming inline entries must deliver a non-empty list here; the media
					// link test below does not make this check.
					Assert.assertFalse(expandedEntries.isEmpty());
					
					System.out.println("Number of expands: " + expandedEntries.size());
					
					for(ODataEntry expandedEntry : expandedEntries) {
						
						System.out.println("Expanded Entry ID: " + expandedEntry.getId());
					}
				} else {
					System.out.println("Link is not expanded: " + link.getTitle() + " Rel: " + link.getRel());
				}
			}
		}
		
		// Tied to the fixture: expanded_collection.xml must contain seven expanded links in total.
		// For example, seven entries with one expanded link each and one entry with seven both
		// pass.
		Assert.assertEquals(7, numberOfExpandedLinks);
	}
	
	@Test
	public void testParseMediaLinkEntryExpands() throws Exception {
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
		
		File feedFile = new File("./testdata/expand-tests/expanded-mle-collection.xml");
		// This fixture differs from the one above in that its inline entries are expected to be
		// media link entries.
		FileInputStream feedIn = new FileInputStream(feedFile);
		
		Assert.assertNotNull(schema.getEntityType("MOBILE_EMR.ProgressNote"));
		
		ODataCollection feed = parser.parseODataCollection(feedIn, schema, null);
		Assert.assertNotNull(feed);
		
		Assert.assertNotNull(feed.getEntries());
		Assert.assertFalse(feed.getEntries().isEmpty());
		
		for(ODataEntry entry : feed.getEntries()) {
			Collection<ODataEntryLink> links = entry.getLinks();
			Assert.assertNotNull(links);
			Assert.assertFalse(links.isEmpty());
			
			for(ODataEntryLink link : links) {
				if(link.hasInlineEntries()) {
					System.out.println("Found an expanded link: " + link.getTitle());
					
					List<ODataEntry> expandedEntries = link.getInlineEntries();
					// Only non-null is required here, so an expanded link with an empty list
					// passes and simply skips the inner loop.
					Assert.assertNotNull(expandedEntries);
					
					System.out.println("Number of expands: " + expandedEntries.size());
					
					for(ODataEntry expandedEntry : expandedEntries) {
						// Every inline entry must be a media link entry; convertToMediaLinkEntry
						// is called only after this check has passed.
						Assert.assertTrue(expandedEntry.isMediaLinkEntry());
						
						// The converted object is asserted non-null before its media resource
						// type, URI and properties are read.
						ODataMediaLinkEntry mle = expandedEntry.convertToMediaLinkEntry();
						Assert.assertNotNull(mle);
						
						System.out.println("------------------------------------------------------------------------");
						System.out.println("Expanded Entry ID:                  " + expandedEntry.getId());
						System.out.println("Expanded Entry is Media Link Entry: " + expandedEntry.isMediaLinkEntry());
						System.out.println("Media Resource Mime Type:           " + mle.getMediaResourceMimeType());
						System.out.println("Media Resource URI:                 " + mle.getMediaResourceURI());
						System.out.println("MLE Properties:                     ");
						
						for(ODataProperty prop : mle.getProperties()) {
							// Names come from the metadata through getEntityTypeProperty, so what
							// is printed is the declared property name.
							System.out.println("-- " + prop.getEntityTypeProperty().getName());
						}
						
						System.out.println("------------------------------------------------------------------------");
					}
				} else {
					System.out.println("Link is not expanded: " + link.getTitle() + " Rel: " + link.getRel());
				}
			}
		}
		
	}

}
