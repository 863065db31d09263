package com.sap.mobile.healthcare.emr.ui.patientdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.preview.PatientPreviewListAdapter;
import com.sap.mobile.healthcare.emr.ui.facets.coding.CodingFacet;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.DemographicsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.LabResultsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.patientsummary.PatientSummaryFacet;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;

/**
 * Issue [I]: the patient detail jobs on a tablet, from the launcher and the login screen against
 * the stand-in backend (stubs/server): opening it, its facet navigation and the time interval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PatientDetailJobsTest {

	/** The facets of stubs/server/data.xml (FacetCollection) in their order. */
	private static final List<String> SERVER_FACETS = Arrays.asList("patient_summary", "charts", "lab_results",
			"documents", "images", "notes", "todos", "clinical_orders", "coded_data", "demographics", "ward_portal");
	private static final List<String> SERVER_LABELS = Arrays.asList("Summary", "Vital Signs", "Lab Results",
			"Documents", "Images", "Progress Notes", "Clinical Tasks", "Clinical Orders", "Coding", "Demographics",
			"Ward Portal");

	private static String rootUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		rootUrl = AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void pointAppAtServer() {
		AppRun.pointAt(rootUrl);
	}

	@Test
	public void headerOpensTheDetailWithTheServersFacetsAndTheirIcons() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();

		assertEquals("Lindqvist, Marta", detail.getActionBar().getTitle());
		ListView navigation = navigation(detail);
		assertEquals(SERVER_FACETS, facetIds(navigation));
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < navigation.getCount(); i++) {
			FacetDescriptor facet = (FacetDescriptor) navigation.getItemAtPosition(i);
			labels.add(facet.getLabel());
			// the server's icon (32 x 32 in data.xml; the app's own icons are 48 x 48)
			assertEquals(facet.getId(), 32, facet.getIcon().getWidth());
		}
		assertEquals(SERVER_LABELS, labels);
		for (int i = 0; i < navigation.getChildCount(); i++) {
			View row = navigation.getChildAt(i);
			assertEquals(SERVER_LABELS.get(i).toUpperCase(), AppRun.texts(row).get(0));
			Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
			assertNotNull(icon);
		}
		// the first facet is shown and marked
		assertTrue(shownFacet(detail) instanceof PatientSummaryFacet);
		assertEquals(0, navigation.getCheckedItemPosition());
		assertTrue(AppRun.texts(shownFacet(detail).getView()).contains("REASON FOR ADMISSION"));
	}

	@Test
	public void previewSectionHeaderOpensTheDetailOnThatFacet() throws Exception {
		Activity overview = overviewWithPatient(0);
		AdapterView<?>[] preview = new AdapterView<?>[1];
		int labResults = awaitPreviewSection(preview, overview, "lab_results");
		// (the section lies below the visible rows; a tap on it as after scrolling there)
		preview[0].performItemClick(null, labResults, labResults);

		Activity detail = AppRun.awaitPatientDetail().get();
		assertTrue(shownFacet(detail) instanceof LabResultsFacet);
		assertEquals(SERVER_FACETS.indexOf("lab_results"), navigation(detail).getCheckedItemPosition());
	}

	@Test
	public void allergiesAndRisksOfThePreviewOpenTheDemographics() throws Exception {
		Activity overview = overviewWithPatient(0);
		AdapterView<?>[] previews = new AdapterView<?>[1];
		awaitPreviewSection(previews, overview, "demographics");
		AdapterView<?> preview = previews[0];
		PatientPreviewListAdapter adapter = (PatientPreviewListAdapter) preview.getAdapter();
		// the row under "Allergies and risks" that lists the allergies
		assertFalse(adapter.isSectionHeader(1) || adapter.isFacetPreview(1));
		assertTrue(AppRun.texts(preview.getChildAt(1)).toString().contains("Penicillin (Rash)"));
		preview.performItemClick(preview.getChildAt(1), 1, adapter.getItemId(1));

		Activity detail = AppRun.awaitPatientDetail().get();
		assertTrue(shownFacet(detail) instanceof DemographicsFacet);
		assertEquals(SERVER_FACETS.indexOf("demographics"), navigation(detail).getCheckedItemPosition());
	}

	@Test
	public void tappingAFacetShowsIt() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();

		Fragment coding = AppRun.showFacet(detail, "coded_data");

		assertTrue(coding instanceof CodingFacet);
		assertSame(coding, shownFacet(detail));
		assertEquals(SERVER_FACETS.indexOf("coded_data"), navigation(detail).getCheckedItemPosition());
		awaitText(coding, "I50.01 (PRIMARY)");
	}

	@Test
	public void facetOrderChangedByDragAndDropIsKeptForTheUser() throws Exception {
		Activity overview = overviewWithPatient(0);
		ActivityController<? extends Activity> detail = AppRun.openPatientDetail(overview);
		ListView navigation = navigation(detail.get());

		// long press, drag "Vital Signs" down onto "Documents", save
		View charts = navigation.getChildAt(1);
		navigation.getOnItemLongClickListener().onItemLongClick(navigation, charts, 1, 1);
		AppRun.settle();
		View save = detail.get().findViewById(R.id.saveFacetReorderingButton);
		assertTrue(save.isShown());
		drag(navigation, centreY(charts), centreY(navigation.getChildAt(3)));
		save.performClick();
		AppRun.settle();
		List<String> reordered = Arrays.asList("patient_summary", "lab_results", "documents", "charts", "images",
				"notes", "todos", "clinical_orders", "coded_data", "demographics", "ward_portal");
		assertEquals(reordered, facetIds(navigation));
		assertFalse(save.isShown());

		// the detail opened again shows the saved order
		detail.pause().stop().destroy();
		Activity again = AppRun.openPatientDetail(overview).get();
		assertEquals(reordered, facetIds(navigation(again)));
	}

	@Test
	public void navigationCollapsesAndExpands() throws Exception {
		Activity overview = overviewWithPatient(0);
		ActivityController<? extends Activity> detail = AppRun.openPatientDetail(overview);
		View navigationView = detail.get().getFragmentManager().findFragmentById(R.id.facet_navigation_list).getView();
		int expanded = detail.get().getResources().getDimensionPixelSize(R.dimen.facet_navigation_list_width_expanded);
		int collapsed = detail.get().getResources().getDimensionPixelSize(R.dimen.facet_navigation_list_width_collapsed);
		assertEquals(expanded, navigationView.getWidth());

		detail.get().findViewById(R.id.expand_collapse_button).performClick();
		AppRun.settle();
		assertEquals(collapsed, navigationView.getWidth());

		// the detail opened again starts collapsed; expanding it widens it again
		detail.pause().stop().destroy();
		Activity again = AppRun.openPatientDetail(overview).get();
		View navigationAgain = again.getFragmentManager().findFragmentById(R.id.facet_navigation_list).getView();
		assertEquals(collapsed, navigationAgain.getWidth());
		again.findViewById(R.id.expand_collapse_button).performClick();
		AppRun.settle();
		assertEquals(expanded, navigationAgain.getWidth());
	}

	@Test
	public void timeIntervalMenuChangesTheIntervalAndTheFacetReloads() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment coding = AppRun.showFacet(detail, "coded_data");
		awaitText(coding, "I50.01 (PRIMARY)");
		ShadowActivity shadow = shadowOf(detail);
		MenuItem timeInterval = shadow.getOptionsMenu().findItem(R.id.timeinterval_menu);

		detail.onOptionsItemSelected(timeInterval);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		Activity intervals = AppRun.start(request.intent).get();
		ListView list = (ListView) intervals.findViewById(android.R.id.list);
		int earlier = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains("Earlier stay")) {
				earlier = i;
			}
		}
		list.performItemClick(list.getChildAt(earlier), earlier, list.getItemIdAtPosition(earlier));
		assertTrue(intervals.isFinishing());
		shadow.receiveResult(request.intent, shadowOf(intervals).getResultCode(), shadowOf(intervals).getResultIntent());

		// the coding of the earlier stay (its diagnosis lies below the DRG header and the problems)
		final ListView codes = (ListView) coding.getView().findViewById(R.id.list);
		AppRun.idleUntil("the coding of the earlier stay", new AppRun.Condition() {
			public boolean holds() {
				return rowTexts(codes).contains("I48.0 (PRIMARY)");
			}
		});
		assertFalse(rowTexts(codes).contains("I50.01 (PRIMARY)"));
		assertEquals(1, Collections.frequency(rowTexts(codes), "CURRENT DRG"));
		assertEquals("Earlier stay", shadow.getOptionsMenu().findItem(R.id.timeinterval_menu).getTitle().toString());
	}

	// ------------------------------------------------------------------------------------------

	private static Activity overviewWithPatient(int index) throws Exception {
		AppRun.app().getPreferences().setEulaAccepted(true);
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.selectPatient(overview, index);
		return overview;
	}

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

	private static ListView navigation(Activity detail) {
		return (ListView) detail.findViewById(R.id.facetnav_listview);
	}

	private static List<String> facetIds(ListView navigation) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < navigation.getCount(); i++) {
			ids.add(((FacetDescriptor) navigation.getItemAtPosition(i)).getId());
		}
		return ids;
	}

	private static Fragment shownFacet(Activity detail) {
		return detail.getFragmentManager().findFragmentById(R.id.facet_content);
	}

	private static void awaitText(final Fragment facet, final String text) throws Exception {
		try {
			AppRun.idleUntil("\"" + text + "\"", new AppRun.Condition() {
				public boolean holds() {
					return facet.getView() != null && AppRun.texts(facet.getView()).contains(text);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " in " + facet.getClass().getSimpleName() + ", which shows "
					+ (facet.getView() == null ? "nothing" : AppRun.texts(facet.getView())));
		}
	}

	/** The texts of all rows of a list, as the user sees them when scrolling through it. */
	private static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.addAll(AppRun.texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	private static int centreY(View row) {
		return (row.getTop() + row.getBottom()) / 2;
	}

	/** A finger pressed on the list at fromY, moved down to toY and lifted there. */
	private static void drag(ListView list, int fromY, int toY) {
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, fromY, 0));
		for (int y = fromY; y <= toY; y += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + y - fromY, MotionEvent.ACTION_MOVE, 20, y, 0));
			AppRun.idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + toY - fromY + 10, MotionEvent.ACTION_UP, 20, toY, 0));
		AppRun.settle();
	}
}
