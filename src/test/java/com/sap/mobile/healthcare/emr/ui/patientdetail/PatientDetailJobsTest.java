package com.sap.mobile.healthcare.emr.ui.patientdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.preview.PatientPreviewListAdapter;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.DemographicsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.LabResultsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.patientsummary.PatientSummaryFacet;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * Opening the patient detail on a tablet, from the launcher and the login screen against
 * the stand-in backend (stubs/server): from the patient header, a preview section and the
 * allergies and risks of the preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PatientDetailJobsTest extends StandInRun {

	/** The facets of stubs/server/data.xml (FacetCollection) in their order. */
	private static final List<String> SERVER_FACETS = Arrays.asList("patient_summary", "charts", "lab_results",
			"documents", "images", "notes", "todos", "clinical_orders", "coded_data", "demographics", "ward_portal");
	private static final List<String> SERVER_LABELS = Arrays.asList("Summary", "Vital Signs", "Lab Results",
			"Documents", "Images", "Progress Notes", "Clinical Tasks", "Clinical Orders", "Coding", "Demographics",
			"Ward Portal");

	@Test
	public void headerOpensTheDetailWithTheServersFacetsAndTheirIcons() throws Exception {
		final Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();

		assertEquals("Lindqvist, Marta", detail.getActionBar().getTitle());
		ListView navigation = AppRun.navigation(detail);
		assertEquals(SERVER_FACETS, AppRun.facetIds(navigation));
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < navigation.getCount(); i++) {
			FacetDescriptor facet = (FacetDescriptor) navigation.getItemAtPosition(i);
			labels.add(facet.getLabel());
			// the server's icon, decoded from the bytes in data.xml (the app's own icons are the same
			// pictures, decoded from its resources)
			assertNotNull(facet.getId(), shadowOf(facet.getIcon()).getCreatedFromBytes());
		}
		assertEquals(SERVER_LABELS, labels);
		for (int i = 0; i < navigation.getChildCount(); i++) {
			View row = navigation.getChildAt(i);
			assertEquals(SERVER_LABELS.get(i).toUpperCase(), AppRun.texts(row).get(0));
			Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
			assertNotNull(icon);
		}
		// the first facet is shown and marked
		assertTrue(AppRun.shownFacet(detail) instanceof PatientSummaryFacet);
		assertEquals(0, navigation.getCheckedItemPosition());
		AppRun.idleUntil("the summary's texts", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.texts(AppRun.shownFacet(detail).getView()).contains("REASON FOR ADMISSION");
			}
		});
	}

	@Test
	public void previewSectionHeaderOpensTheDetailOnThatFacet() throws Exception {
		Activity overview = AppRun.overviewWithPatient(0);
		AdapterView<?>[] preview = new AdapterView<?>[1];
		int labResults = awaitPreviewSection(preview, overview, "lab_results");
		// (the section lies below the visible rows; a tap on it as after scrolling there)
		preview[0].performItemClick(null, labResults, labResults);

		Activity detail = AppRun.awaitPatientDetail().get();
		assertTrue(AppRun.shownFacet(detail) instanceof LabResultsFacet);
		assertEquals(SERVER_FACETS.indexOf("lab_results"), AppRun.navigation(detail).getCheckedItemPosition());
	}

	@Test
	public void allergiesAndRisksOfThePreviewOpenTheDemographics() throws Exception {
		Activity overview = AppRun.overviewWithPatient(0);
		AdapterView<?>[] previews = new AdapterView<?>[1];
		awaitPreviewSection(previews, overview, "demographics");
		AdapterView<?> preview = previews[0];
		PatientPreviewListAdapter adapter = (PatientPreviewListAdapter) preview.getAdapter();
		// the row under "Allergies and risks" that lists the allergies
		assertFalse(adapter.isSectionHeader(1) || adapter.isFacetPreview(1));
		assertTrue(AppRun.texts(preview.getChildAt(1)).toString().contains("Penicillin (Rash)"));
		preview.performItemClick(preview.getChildAt(1), 1, adapter.getItemId(1));

		Activity detail = AppRun.awaitPatientDetail().get();
		assertTrue(AppRun.shownFacet(detail) instanceof DemographicsFacet);
		assertEquals(SERVER_FACETS.indexOf("demographics"), AppRun.navigation(detail).getCheckedItemPosition());
	}

	// ------------------------------------------------------------------------------------------

	/**
	 * Waits for the overview's preview list with the allergies and risks on top and the section
	 * of the given facet; returns the position of that section's header.
	 */
	private static int awaitPreviewSection(final AdapterView<?>[] preview, final Activity overview, final String facetId)
			throws Exception {
		final int[] section = new int[1];
		AppRun.idleUntil("the preview", new AppRun.Condition() {
			public boolean holds() {
				preview[0] = AppRun.findAdapterView(overview.getWindow().getDecorView(), PatientPreviewListAdapter.class);
				if (preview[0] == null || !preview[0].isShown()
						|| !AppRun.texts(preview[0]).toString().contains("Penicillin (Rash)")) {
					return false;
				}
				PatientPreviewListAdapter adapter = (PatientPreviewListAdapter) preview[0].getAdapter();
				for (section[0] = 0; section[0] < adapter.getCount(); section[0]++) {
					if (adapter.isSectionHeader(section[0])
							&& facetId.equals(adapter.getFacetForSectionHeader(section[0]).getId())) {
						return true;
					}
				}
				return false;
			}
		});
		return section[0];
	}
}
