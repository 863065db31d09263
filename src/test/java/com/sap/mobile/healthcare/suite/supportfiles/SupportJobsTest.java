package com.sap.mobile.healthcare.suite.supportfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.DialogFragment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;


/**
 * The developer jobs (support file upload, performance tracing), switched on in the
 * developer settings from the login screen, through the app as it runs on a device, against the
 * stand-in backend (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {

	/**
	 * Found with contains in the raw XML the server returns, so it must hold no character that the
	 * XML would escape (&, <, >, ").
	 */
	private static final String COMMENT = "Patient list stays empty after the night shift";

	/** The menu item BaseActivity adds for the running interaction step. */
	private static final int PERFORMANCE_ITEM = 5344;

	private String rootUrl;

	/** The stand-in runs per test: the failing upload stops it. */
	@Before
	public void startServer() throws Exception {
		rootUrl = AppRun.startServer();
		// Must come before launch, so the app starts against this server.
		AppRun.pointAt(rootUrl);
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@After
	public void stopServer() {
		// Also runs after aFailedUploadShowsItsMessage has already stopped the server, so stopping
		// twice must not fail.
		StubServer.stop();
	}

	@Test
	public void supportFilesAreZippedAndSentWithTheUsersComment() throws Exception {
		Activity overview = loginWithDeveloperSetting("preferences_supportfile_upload");

		DialogFragment dialog = openUploadDialog(overview);
		View shown = dialog.getDialog().getWindow().getDecorView();
		((EditText) shown.findViewById(R.id.supportfile_upload_userinput)).setText(COMMENT);
		shown.findViewById(R.id.supportfile_upload_confirm_button).performClick();

		assertEquals(overview.getString(R.string.supportfile_upload_success_toast), awaitResult(shown));
		String stored = readFromServer("SupportFileCollection");
		assertTrue(stored, stored.contains(COMMENT));
		assertTrue(stored, stored.contains("com.sap.mobile.healthcare.emr"));
		assertTrue(stored, stored.contains("application/zip"));
		// The first file sent: the category log, zipped.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.getMimeDecoder().decode(firstBinaryOf(stored))));
		// Only the prefix is checked, so a suffix after the log name still passes.
		assertTrue(zip.getNextEntry().getName().startsWith("category.log"));
		// readAll stops at the end of the current zip entry, so only the first file is read.
		assertTrue(new String(readAll(zip), StandardCharsets.UTF_8).contains("Changing Logging Level"));
	}

	@Test
	public void aFailedUploadShowsItsMessage() throws Exception {
		Activity overview = loginWithDeveloperSetting("preferences_supportfile_upload");
		DialogFragment dialog = openUploadDialog(overview);
		View shown = dialog.getDialog().getWindow().getDecorView();

		// The server can no longer be reached.
		StubServer.stop();
		shown.findViewById(R.id.supportfile_upload_confirm_button).performClick();

		assertEquals(overview.getString(R.string.supportfile_upload_unsuccess_toast), awaitResult(shown));
	}

	@Test
	public void theUploadGoesOnWhenTheDialogIsClosedWhileItRuns() throws Exception {
		Activity overview = loginWithDeveloperSetting("preferences_supportfile_upload");
		DialogFragment dialog = openUploadDialog(overview);
		View shown = dialog.getDialog().getWindow().getDecorView();
		((EditText) shown.findViewById(R.id.supportfile_upload_userinput)).setText(COMMENT);
		shown.findViewById(R.id.supportfile_upload_confirm_button).performClick();

		// the user closes the dialog before the upload is done
		dialog.dismiss();
		// Detaches the fragment now rather than on a later loop pass, so getActivity below is
		// already null.
		overview.getFragmentManager().executePendingTransactions();
		assertNull(dialog.getActivity());

		final View result = shown.findViewById(R.id.supportfile_upload_result_container);
		AppRun.idleUntil("the end of the upload", new AppRun.Condition() {
			public boolean holds() {
				// Checks visibility, not isShown: the view is detached with the dialog, and
				// isShown is false for a detached view.
				return result.getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(readFromServer("SupportFileCollection").contains(COMMENT));
	}

	@Test
	public void performanceTracingWritesTheStepsToTheCsvAndTheMenuShowsTheCurrentStep() throws Exception {
		Activity overview = loginWithDeveloperSetting("preferences_performance_tracing");
		// Lets the options menu be built before it is read.
		AppRun.settle();

		// Only the developer setting switched on adds its menu item.
		assertNull(shadowOf(overview).getOptionsMenu().findItem(R.id.menu_supportfile_upload));
		MenuItem step = shadowOf(overview).getOptionsMenu().findItem(PERFORMANCE_ITEM);
		assertEquals("Performance Logging: Login", step.getTitle().toString());
		File csv = new File(SAPLogManager.getLogDirectory(), "performanceLog.csv");
		// Rows are only appended when a step stops, so the file does not exist yet.
		assertTrue(!csv.exists());

		// A tap on the item stops the step; it is written to the csv.
		AppRun.clickMenuItem(overview, PERFORMANCE_ITEM);

		assertEquals("Performance Logging: Login stopped.",
				shadowOf(overview).getOptionsMenu().findItem(PERFORMANCE_ITEM).getTitle().toString());
		// The row is written inside the stop call, so the file is complete once the click returns.
		String rows = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
		assertTrue(rows, rows.contains("com.sap.mobile.healthcare.emr,Login,"));
		// The row columns run application, step, start, duration, interval, type, ms, as in
		// "com.sap.mobile.healthcare.emr,Login,<start>,<ms>,Total,EndToEnd,<ms>".
		assertTrue(rows, rows.contains(",Total,EndToEnd,"));
		// The cache's reads of the login's answers (the HTTP helpers of the foundation are unused).
		assertTrue(rows, rows.contains(",PersistenceRead,"));
	}

	// ------------------------------------------------------------------------------------------

	/** Switches a developer setting on from the login screen's settings, then logs in. */
	private static Activity loginWithDeveloperSetting(String key) throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		login.get().findViewById(R.id.login_settings_button).performClick();
		login.pause().stop();
		ActivityController<? extends Activity> settings = AppRun.startNext(login.get());
		// 2 is the position of the developer header; a reordered header list breaks this.
		AppRun.clickHeader((PreferenceActivity) settings.get(), 2);
		// The click toggles the setting, so a setting that was already on would come out unchecked
		// and fail here.
		assertTrue(((CheckBoxPreference) AppRun.clickPreference(settings.get(), key)).isChecked());
		settings.pause().stop().destroy();
		login.restart().start().resume();
		AppRun.settle();

		Activity overview = AppRun.loginWithForm(login.get(), "AHALE", "Welcome1").get();
		AppRun.waitForPatients(overview);
		return overview;
	}

	private static DialogFragment openUploadDialog(Activity overview) {
		AppRun.clickMenuItem(overview, R.id.menu_supportfile_upload);
		return (DialogFragment) overview.getFragmentManager().findFragmentByTag("supportfileUploadDialog");
	}

	private static String awaitResult(View shown) throws InterruptedException {
		final TextView result = (TextView) shown.findViewById(R.id.supportfile_upload_result_text);
		AppRun.idleUntil("the result of the upload", new AppRun.Condition() {
			public boolean holds() {
				return result.isShown();
			}
		});
		return result.getText().toString();
	}

	/** The base64 content of the first binary property of a feed. */
	private static String firstBinaryOf(String feed) {
		// Searching for '>' skips attributes such as m:type. For example, <d:BinaryContent
		// m:type="Edm.Binary">QUJD</d:BinaryContent> gives "QUJD".
		int start = feed.indexOf('>', feed.indexOf("<d:BinaryContent")) + 1;
		return feed.substring(start, feed.indexOf("</d:BinaryContent>", start));
	}

	/** A read of the stand-in over HTTP, as any OData client of the server would do it. */
	private String readFromServer(String path) throws Exception {
		// The client id goes in the sap-client query, and the user is given by Basic auth.
		HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl + "/" + path + "?sap-client=" + AppRun.CLIENT_ID)
				.openConnection();
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("AHALE:Welcome1".getBytes(StandardCharsets.ISO_8859_1)));
		// A status of 400 or more makes getInputStream throw, so a missing collection fails the
		// test.
		InputStream in = connection.getInputStream();
		try {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Stops at -1, which marks the end of the stream or of the current zip entry.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
