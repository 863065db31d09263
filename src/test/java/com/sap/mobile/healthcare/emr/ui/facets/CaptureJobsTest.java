package com.sap.mobile.healthcare.emr.ui.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture.ClinicalTasksCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.capture.MemoCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture.ProgressNotesCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.patientdetail.FacetNavigationAdapter;
import com.sap.mobile.healthcare.emr.ui.patientdetail.PatientDetailActivity;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;

/**
 * Issue [J]: memos, progress notes and clinical tasks, through the app as it starts on a device
 * (login, patient overview, the patient's detail on a tablet), against the stand-in backend
 * (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CaptureJobsTest {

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
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void createMenuOffersMemoProgressNoteAndClinicalTask() throws Exception {
		Activity detail = openDetail();
		Menu menu = menu(detail);

		MenuItem create = menu.findItem(R.id.create_menu);
		assertTrue(create.isVisible());
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < create.getSubMenu().size(); i++) {
			if (create.getSubMenu().getItem(i).isVisible()) {
				offered.add(create.getSubMenu().getItem(i).getTitle().toString());
			}
		}
		assertEquals(3, offered.size());

		assertEquals(MemoCaptureActivity.class, choose(detail, R.id.create_menu_memo).getClass());
		assertEquals(ProgressNotesCaptureActivity.class, choose(detail, R.id.create_menu_progress_note).getClass());
		assertEquals(ClinicalTasksCaptureActivity.class, choose(detail, R.id.create_menu_clinical_task).getClass());
	}

	@Test
	public void memoIsCreatedThenEditedAndShownInDemographics() throws Exception {
		// Mrs. Lindqvist's memo is removed at the stand-in, so the capture screen creates one.
		server("DELETE", "MemoCollection('ME1')");
		Activity detail = openDetail();
		showFacet(detail, "demographics");

		final Activity create = choose(detail, R.id.create_menu_memo);
		final EditText text = (EditText) create.findViewById(R.id.capture_fulltext);
		AppRun.idleUntil("the memo editor", new AppRun.Condition() {
			public boolean holds() {
				return text.isShown();
			}
		});
		assertEquals("", text.getText().toString());
		assertFalse(menu(create).findItem(com.sap.mobile.healthcare.commons.R.id.update).isVisible());
		text.setText("Daughter calls at noon.");
		create.onOptionsItemSelected(menu(create).findItem(com.sap.mobile.healthcare.commons.R.id.create));
		assertTrue(create.isFinishing());
		awaitText(detail, "Daughter calls at noon.");
		assertTrue(server("GET", "PatientCollection('P1')/Memos").contains("Daughter calls at noon."));

		final Activity edit = choose(detail, R.id.create_menu_memo);
		final EditText editText = (EditText) edit.findViewById(R.id.capture_fulltext);
		AppRun.idleUntil("the memo editor", new AppRun.Condition() {
			public boolean holds() {
				return editText.isShown();
			}
		});
		assertEquals("Daughter calls at noon.", editText.getText().toString());
		editText.setText("Daughter calls at noon; son at 17:00.");
		edit.onOptionsItemSelected(menu(edit).findItem(com.sap.mobile.healthcare.commons.R.id.update));
		awaitText(detail, "Daughter calls at noon; son at 17:00.");
		String stored = server("GET", "PatientCollection('P1')/Memos");
		assertTrue(stored, stored.contains("Daughter calls at noon; son at 17:00."));
		assertEquals(1, stored.split("<entry").length - 1);
	}

	// ~ Helpers ====================================================================================

	/** Picks an item of the activity's options menu and starts the activity it asks for. */
	static Activity choose(Activity activity, int itemId) throws Exception {
		MenuItem item = menu(activity).findItem(itemId);
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return AppRun.start(started).get();
	}

	/** The activity's options menu, as the action bar shows it. */
	static Menu menu(Activity activity) {
		if (activity instanceof PatientDetailActivity) {
			activity.invalidateOptionsMenu();
			AppRun.settle();
			return shadowOf(activity).getOptionsMenu();
		}
		// The capture screens build their menu without the platform's part, which Robolectric
		// records; their (flat) menu is built into a menu of Robolectric's instead.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Logs in as Dr. Hale, lets the overview select the first patient, and taps its header. */
	static Activity openDetail() throws Exception {
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.waitForPatientLists(overview);
		AppRun.waitForPatients(overview);
		final View header = overview.getFragmentManager()
				.findFragmentById(com.sap.mobile.healthcare.suite.R.id.patientHeaderFragment).getView();
		AppRun.idleUntil("the patient header", new AppRun.Condition() {
			public boolean holds() {
				return header.isShown();
			}
		});
		header.performClick();
		Intent started = shadowOf(AppRun.app()).getNextStartedActivity();
		assertEquals(PatientDetailActivity.class.getName(), started.getComponent().getClassName());
		Activity detail = AppRun.start(started).get();
		AppRun.settle();
		return detail;
	}

	/** Taps a facet in the detail's navigation list. */
	static void showFacet(Activity detail, String facetId) throws Exception {
		final View root = detail.getWindow().getDecorView();
		AppRun.idleUntil("the facet navigation", new AppRun.Condition() {
			public boolean holds() {
				AdapterView<?> nav = AppRun.findAdapterView(root, FacetNavigationAdapter.class);
				return nav != null && nav.getCount() > 0;
			}
		});
		AdapterView<?> nav = AppRun.findAdapterView(root, FacetNavigationAdapter.class);
		for (int i = 0; i < nav.getCount(); i++) {
			if (facetId.equals(((FacetDescriptor) nav.getItemAtPosition(i)).getId())) {
				nav.performItemClick(nav.getChildAt(i - nav.getFirstVisiblePosition()), i, nav.getItemIdAtPosition(i));
				AppRun.settle();
				return;
			}
		}
		throw new AssertionError("No facet " + facetId);
	}

	/** Waits until the activity's screen shows the text. */
	static void awaitText(Activity activity, final String text) throws Exception {
		final View root = activity.getWindow().getDecorView();
		AppRun.idleUntil("\"" + text + "\"", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.texts(root).contains(text);
			}
		});
	}

	/** A read (or delete) at the stand-in, over HTTP as Dr. Hale; returns the body. */
	static String server(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl + "/" + path + "?sap-client=" + AppRun.CLIENT_ID).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("AHALE:Welcome1".getBytes(StandardCharsets.UTF_8)));
		assertTrue(method + " " + path, connection.getResponseCode() < 300);
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		connection.disconnect();
		return out.toString("UTF-8");
	}
}
