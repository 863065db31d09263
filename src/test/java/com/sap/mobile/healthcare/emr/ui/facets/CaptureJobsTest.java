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
		Menu menu = shadowOf(detail).getOptionsMenu();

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

	// ~ Helpers ====================================================================================

	/** Picks an item of the activity's options menu and starts the activity it asks for. */
	static Activity choose(Activity activity, int itemId) throws Exception {
		MenuItem item = shadowOf(activity).getOptionsMenu().findItem(itemId);
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return AppRun.start(started).get();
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

	/** A read (or delete) at the stand-in, over HTTP as Dr. Hale; returns the body. */
	static String server(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl + "/" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("AHALE:Welcome1".getBytes(StandardCharsets.UTF_8)));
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
