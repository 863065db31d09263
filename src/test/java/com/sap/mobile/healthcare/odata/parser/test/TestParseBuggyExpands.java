/*
 * Parses buggy_attachments.xml against the expand-test metadata and walks every entry's links.
 * Each entry must have links, and each link reporting inline entries must yield a non-empty list.
 * Expanded and unexpanded links are printed. Unlike TestParseExpands there is no count of expanded
 * links, so the test passes whenever parsing succeeds and these checks hold.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataParser;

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

public class TestParseBuggyExpands {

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
		
		// The service document is parsed and checked non-null but not used afterwards; it only
		// confirms the fixture parses.
		ODataParser sdParser = new ODataParser();
		ServiceDocument serviceDocument = sdParser.parseServiceDocument(serviceDocumentIn);
		
		Assert.assertNotNull(schema);
		Assert.assertNotNull(serviceDocument);
		Assert.assertEquals("MOBILE_EMR", schema.getNamespace());
		
		File feedFile = new File("./testdata/expand-tests/buggy_attachments.xml");
		FileInputStream feedIn = new FileInputStream(feedFile);
		
		// Only confirms the metadata declares ProgressNote; the parser is given the whole schema,
		// not this type.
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
				// hasInlineEntries picks the branch. When it is true, getInlineEntries must be
				// non-null and non-empty, so a link flagged as expanded but carrying zero entries
				// fails the test.
				if(link.hasInlineEntries()) {
					System.out.println("Found an expanded link: " + link.getTitle());
					
					List<ODataEntry> expandedEntries = link.getInlineEntries();
					Assert.assertNotNull(expandedEntries);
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
	}

}
