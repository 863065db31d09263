/*
 * Drives the app under Robolectric through its settings import against a local test server:
 * settings-scheme links opened as VIEW intents, a link tapped inside the info page's web view, and
 * seed data written to the app's files directory for the device-management client. The server is
 * started once for the class and stopped after the last test, and every test begins with the
 * licence marked accepted. Link-driven tests reach the import screen through openLink or
 * startResolved, which resolve an intent as the platform would and build the chosen activity. Each
 * test then checks the dialog contents, the stored preferences and which activity the app starts
 * next.
 */
package com.sap.mobile.healthcare.suite.settingsimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.afaria.AfariaSeedDataApi;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.InfoPageActivity;
import com.sap.mobile.healthcare.suite.login.LoginActivity;

/**
 * Importing settings by a com-sap-mobile-emr-v2://settings link (also from the info
 * page) and from the device-management client (the stand-in in stubs/afaria), through the app as
 * it runs on a device, against the stand-in backend (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsImportJobsTest {

	/**
	 * Lists expected after logging in as AHALE; assertEquals on lists compares element by element,
	 * so the order matters as well as the names.
	 */
	private static final List<String> HALES_LISTS = Arrays.asList("Cardiology 3B", "Internal Medicine 2A", "My patients");
	/**
	 * Parsed to a colour int by the test and compared with the text view's current colour, which
	 * is how a marked address is detected.
	 */
	private static final String WARNING_RED = "#ff4444";

	private static String rootUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		rootUrl = AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	/** A device on its first start: licence accepted, no server set yet. */
	@Before
	public void acceptEula() {
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void linkShowsTheImportDialogAndConfirmingStoresTheValues() throws Exception {
		// The link points at the test server's own root URL, so the values it carries can later be
		// used for a real login.
		Activity importScreen = openLink("com-sap-mobile-emr-v2://settings/backendurl=" + rootUrl + "&clientid=100").get();

		DialogFragment dialog = (DialogFragment) importScreen.getFragmentManager().findFragmentByTag("url_settings_import_dialog");
		View shown = dialog.getDialog().getWindow().getDecorView();
		TextView backend = (TextView) shown.findViewById(R.id.backendurl_textview);
		// The label shows only the host of the URL, not its scheme or path.
		assertEquals("Server URL: 127.0.0.1", backend.getText().toString());
		// http: the address is marked and the warning shown.
		assertEquals(Color.parseColor(WARNING_RED), backend.getCurrentTextColor());
		assertTrue(shown.findViewById(R.id.error_message_textview).isShown());

		shown.findViewById(R.id.yes_button).performClick();
		// Settling runs the work queued by the click, storing the values and starting the next
		// screen, before anything is asserted.
		AppRun.settle();

		Preferences preferences = AppRun.app().getPreferences();
		assertEquals(rootUrl, preferences.getBackendUrl());
		assertEquals("100", preferences.getBackendClientId());
		assertFalse(preferences.isDemoMode());
		// Confirming both closes the import screen and starts the login screen; logging in there
		// with the imported values proves they were stored in a usable form.
		assertTrue(importScreen.isFinishing());
		Intent loginAgain = AppRun.awaitStartedByApp("the login screen after the import");
		assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
		Activity login = AppRun.start(loginAgain).get();
		assertEquals(HALES_LISTS, AppRun.waitForPatientLists(AppRun.loginWithForm(login, "AHALE", "Welcome1").get()));
	}

	@Test
	public void malformedLinksShowTheirErrors() throws Exception {
		// A pair without "=".
		Activity importScreen = openLink("com-sap-mobile-emr-v2://settings/backendurl&clientid=100").get();
		// assertError checks the message and closes the error dialog, so the next link starts from
		// a fresh import screen.
		assertError(importScreen, R.string.settingsimport_error_malformed_settings_url);

		// A server URL without protocol.
		importScreen = openLink("com-sap-mobile-emr-v2://settings/backendurl=127.0.0.1/emr/odata&clientid=100").get();
		assertError(importScreen, R.string.settingsimport_error_malformed_backend_url);

		// Neither malformed link stored anything; the backend URL is still unset, as on a device
		// that has never been configured.
		assertNull(AppRun.app().getPreferences().getBackendUrl());
	}

	@Test
	public void onceLoggedInTheServersRulesDecideWhichLinksMayImport() throws Exception {
		Preferences preferences = AppRun.app().getPreferences();
		// Logging in first loads the server's settings, and those rules govern which links may
		// import from then on.
		AppRun.pointAt(rootUrl);
		Activity login = AppRun.launch().get();
		AppRun.waitForPatientLists(AppRun.loginWithForm(login, "AHALE", "Welcome1").get());

		// The stand-in's settings allow links to its own host only.
		Activity importScreen = openLink("com-sap-mobile-emr-v2://settings/backendurl=https://emr.hospital.example/emr/odata&clientid=100").get();
		assertError(importScreen, R.string.settingsimport_error_settings_import_forbidden);
		// The refused link left the stored backend URL as it was.
		assertEquals(rootUrl, preferences.getBackendUrl());

		// A link to the server's own host with a new client id is accepted, so the confirmation
		// dialog appears instead of an error.
		importScreen = openLink("com-sap-mobile-emr-v2://settings/backendurl=" + rootUrl + "&clientid=200"
				+ "&ssourl=https://sso.hospital.example/login").get();
		DialogFragment dialog = (DialogFragment) importScreen.getFragmentManager().findFragmentByTag("url_settings_import_dialog");
		// the secure SSO server that would be stored is shown too
		View sso = dialog.getDialog().getWindow().getDecorView().findViewById(R.id.ssourl_textview);
		assertTrue(sso.isShown());
		assertEquals("SSO Server URL: sso.hospital.example", ((TextView) sso).getText().toString());
	}

	@Test
	public void anotherAppCannotHandTheImportASettingsMap() throws Exception {
		AppRun.pointAt(rootUrl);
		java.util.HashMap<String, Object> settings = new java.util.HashMap<String, Object>();
		settings.put(SettingsImportUtility.BACKEND_URL, "https://emr.hospital.example/emr/odata");

		// the app's entry that other apps may start is the one that takes the links
		ResolveInfo entry = AppRun.app().getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsImportUtility.URL_IMPORT_FORM)), 0);
		// An explicit intent to the component that takes links, carrying a settings map as an
		// extra; on this path no confirmation dialog is shown and the stored URL is not changed.
		Activity importScreen = startResolved(new Intent().setClassName(entry.activityInfo.packageName,
				entry.activityInfo.name).putExtra(SettingsImportActivity.AFARIA_CONFIGS_KEY_MAP, settings)).get();

		assertNull(importScreen.getFragmentManager().findFragmentByTag("afaria_settings_import_dialog"));
		assertEquals(rootUrl, AppRun.app().getPreferences().getBackendUrl());
	}

	@Test
	public void seedDataOfTheDeviceManagementClientIsImportedWhenTheAppComesToTheForeground() throws Exception {
		AppRun.pointAt(rootUrl);
		// The seed data is a JSON object whose "settings" member holds the values to import; it
		// must be written before launch so the app finds it when it comes to the foreground.
		placeSeedData("{\"settings\":{\"BackendURL\":\"" + rootUrl + "\",\"ClientId\":\"200\","
				+ "\"InfoPageURL\":\"https://info.hospital.example/emr\"}}");

		AppRun.launch();
		Intent imported = AppRun.awaitStartedByApp("the settings import");
		Activity importScreen = AppRun.start(imported).get();

		DialogFragment dialog = (DialogFragment) importScreen.getFragmentManager().findFragmentByTag("afaria_settings_import_dialog");
		View shown = dialog.getDialog().getWindow().getDecorView();
		assertEquals("Server URL: 127.0.0.1", ((TextView) shown.findViewById(R.id.backendurl_textview)).getText().toString());
		assertEquals("Info Page URL: info.hospital.example",
				((TextView) shown.findViewById(R.id.infopageurl_textview)).getText().toString());
		// This dialog is confirmed with confirm_button, not the yes_button used by the link
		// dialog.
		shown.findViewById(R.id.confirm_button).performClick();
		AppRun.settle();

		Preferences preferences = AppRun.app().getPreferences();
		assertEquals("200", preferences.getBackendClientId());
		assertEquals("https://info.hospital.example/emr", preferences.getPreferencesInfoPageUrl());
		// Besides the individual values, the raw configuration is kept and still contains the
		// InfoPageURL key.
		assertTrue(preferences.getAfariaConfiguration().contains("InfoPageURL"));
		assertEquals(LoginActivity.class.getName(),
				AppRun.awaitStartedByApp("the login screen after the import").getComponent().getClassName());
	}

	@Test
	public void withoutSeedDataTheForegroundOnlyLogsTheFailure() throws Exception {
		AppRun.pointAt(rootUrl);

		AppRun.launch();
		// No seed file is placed here, so the retrieval fails; the test idles until the error line
		// appears in the log instead of waiting a fixed time.
		AppRun.idleUntil("the log line of the failed retrieval", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.categoryLog().contains("Error during Afaria processing!");
			}
		});

		// After the failure no activity was started, no configuration was stored and the client id
		// still reads "100".
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
		assertNull(AppRun.app().getPreferences().getAfariaConfiguration());
		assertEquals("100", AppRun.app().getPreferences().getBackendClientId());
	}

	@Test
	public void infoPageShowsTheUrlOfTheSettingsAndItsSettingsLinksLeadToTheImport() throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		// The info button stays hidden while no info page URL is set.
		assertFalse(login.get().findViewById(R.id.login_info_button).isShown());
		login.get().findViewById(R.id.login_settings_button).performClick();
		// Pausing and stopping the login screen mirrors what the platform does when the settings
		// screen covers it.
		login.pause().stop();
		ActivityController<? extends Activity> settings = AppRun.startNext(login.get());
		// The header at index 1 opens the screen that holds the info page URL field filled in on
		// the next line.
		AppRun.clickHeader((PreferenceActivity) settings.get(), 1);
		AppRun.enterText(settings.get(), "preferences_info_page_url", "https://info.hospital.example/emr");
		settings.pause().stop().destroy();
		// Bringing the login screen back to the front lets it pick up the new preference and show
		// the info button.
		login.restart().start().resume();
		AppRun.settle();

		login.get().findViewById(R.id.login_info_button).performClick();
		Activity infoPage = AppRun.startNext(login.get()).get();
		assertEquals(InfoPageActivity.class, infoPage.getClass());
		WebView page = (WebView) infoPage.findViewById(R.id.infopage_webview);
		assertEquals("https://info.hospital.example/emr", shadowOf(page).getLastLoadedUrl());

		// Robolectric shows no pages: a tap on a settings link of the page reaches the page's client.
		String link = "com-sap-mobile-emr-v2://settings/backendurl=" + rootUrl + "&clientid=100";
		// A true result means the page's client took the link itself and started an activity for
		// it instead of loading it in the web view.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
		Intent view = shadowOf(infoPage).getNextStartedActivity();
		// The started intent carries the tapped link unchanged, so resolving it below reaches the
		// same import screen as an external link.
		assertEquals(Uri.parse(link), view.getData());
		Activity importScreen = startResolved(view).get();
		assertTrue(importScreen.getFragmentManager().findFragmentByTag("url_settings_import_dialog") != null);
	}

	// ------------------------------------------------------------------------------------------

	/** Opens a link as a browser or mail app does: a VIEW intent, resolved by the platform. */
	private static ActivityController<? extends Activity> openLink(String link) throws Exception {
		// The platform matches an intent only to filters that list all of its categories, so
		// BROWSABLE restricts resolution to entries that browsers may open; NEW_TASK matches a
		// start from outside the app.
		return startResolved(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private static ActivityController<? extends Activity> startResolved(Intent intent) throws Exception {
		ResolveInfo target = AppRun.app().getPackageManager().resolveActivity(intent, 0);
		// Fails the test with the link in the message when no activity of the app takes the
		// intent.
		assertTrue("No activity takes " + intent.getData(), target != null);
		// a link reaches the activity through its alias
		String activity = target.activityInfo.targetActivity != null ? target.activityInfo.targetActivity : target.activityInfo.name;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(activity).asSubclass(Activity.class),
				new Intent(intent).setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
		// Idling runs work the activity posted during startup, such as showing its dialog, before
		// the caller inspects it.
		AppRun.idle();
		return controller;
	}

	/** The error dialog shows the message; its button closes the import screen. */
	private static void assertError(Activity importScreen, int message) {
		// Only the most recently shown alert dialog is checked, so this must be called right after
		// the error appears.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(importScreen.getString(message), shadowOf(error).getMessage().toString());
		// The neutral button is the error dialog's only action; clicking it must finish the import
		// screen.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppRun.settle();
		assertTrue(importScreen.isFinishing());
	}

	private static void placeSeedData(String json) throws Exception {
		// The file goes into the app's files directory under the name the seed-data API reads,
		// replacing any earlier file.
		OutputStream out = new FileOutputStream(new File(AppRun.app().getFilesDir(), AfariaSeedDataApi.SEED_DATA_FILE_NAME));
		try {
			out.write(json.getBytes("UTF-8"));
		} finally {
			// Closing in finally releases the file even when the write fails.
			out.close();
		}
	}
}
