/*
 * Parses a service document file and checks that it has two workspaces and that the THINGS and
 * DATA workspaces carry the titles Things and Data. It also checks that the DATA workspace's
 * collection hrefs match an expected set exactly, with no extra, missing or repeated entries.
 */
package com.sap.mobile.healthcare.odata.parser.test;

import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.metadata.Workspace;
import com.sap.mobile.healthcare.odata.metadata.WorkspaceCollection;
import com.sap.mobile.healthcare.odata.metadata.WorkspaceSemantics;
import com.sap.mobile.healthcare.odata.parser.ODataParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestParseServiceDocument {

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
	public void test() throws Exception {

		ODataParser parser = new ODataParser();

		File serviceFile = new File("./testdata/service_document.xml");
		FileInputStream serviceFileIn = new FileInputStream(serviceFile);

		ServiceDocument serviceDocument = parser.parseServiceDocument(serviceFileIn);
		// The stream is closed right after parsing, so the returned ServiceDocument must already
		// hold everything the assertions read.
		serviceFileIn.close();

		Assert.assertNotNull(serviceDocument);

		Assert.assertEquals(serviceDocument.getWorkspaces().size(), 2);

		// Only the first workspace for each semantics value is checked; iterator().next() throws
		// NoSuchElementException if there is none.
		Assert.assertEquals("Things", serviceDocument.getWorkspaces(WorkspaceSemantics.THINGS)
				.iterator().next().getTitle());

		Workspace workspace = serviceDocument.getWorkspaces(WorkspaceSemantics.DATA).iterator()
				.next();
		Assert.assertEquals("Data", workspace.getTitle());

		// expected collection hrefs
		Set<String> expCollectionHrefs = new HashSet<String>();
		expCollectionHrefs.add("DoctorCollection");
		expCollectionHrefs.add("PatientCollection");
		expCollectionHrefs.add("WardCollection");
		expCollectionHrefs.add("AllergyCollection");
		expCollectionHrefs.add("SettingCollection");
		expCollectionHrefs.add("ConditionCollection");
		expCollectionHrefs.add("LabResultCollection");
		expCollectionHrefs.add("FacetCollection");
		expCollectionHrefs.add("WebFacetCollection");
		expCollectionHrefs.add("TimeIntervalCollection");
		expCollectionHrefs.add("ImageGroupCollection");
		expCollectionHrefs.add("ImageCollection");
		expCollectionHrefs.add("ImageThumbnailCollection");
		expCollectionHrefs.add("ImageSeriesCollection");
		expCollectionHrefs.add("LabMeasureTypeCollection");
		expCollectionHrefs.add("DiagnosisCollection");
		expCollectionHrefs.add("ProblemCollection");
		expCollectionHrefs.add("DocumentCollection");
		expCollectionHrefs.add("ProcedureCollection");
		expCollectionHrefs.add("VitalSignTypeCollection");
		expCollectionHrefs.add("VitalSignCollection");
		expCollectionHrefs.add("PatientInfoCollection");
		expCollectionHrefs.add("ProgressNoteCollection");
		expCollectionHrefs.add("MedicalRequestCollection");
		expCollectionHrefs.add("EmployerCollection");
		expCollectionHrefs.add("InsuranceDataCollection");
		expCollectionHrefs.add("NextKinsCollection");
		expCollectionHrefs.add("PhysicianCollection");
		expCollectionHrefs.add("ContactCollection");
		expCollectionHrefs.add("PhotoUploadCollection");
		expCollectionHrefs.add("ImagePrefetchCollection");
		expCollectionHrefs.add("SupportFileCollection");

		// test collection hrefs
		for (WorkspaceCollection collection : workspace.getCollections()) {
			String href = collection.getHref();
			Assert.assertNotNull(href);

			// Because hrefs are removed as they are matched, a second occurrence of the same href
			// also fails here, since remove returns false once it is gone.
			if (!expCollectionHrefs.remove(href)) {
				Assert.fail("Unexpected href: " + href);
			}
		}

		// Anything left in the set was never listed by the workspace, so it is reported as
		// missing.
		if (expCollectionHrefs.size() != 0) {
			Assert.fail("The following hrefs have not been found: " + expCollectionHrefs);
		}

		System.out.println(serviceDocument);
	}
}
