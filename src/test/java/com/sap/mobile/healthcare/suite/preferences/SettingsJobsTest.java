package com.sap.mobile.healthcare.suite.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;
import com.sap.mobile.healthcare.suite.login.LoginActivity;
import com.sap.mobile.healthcare.suite.login.UserHistoryEntry;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;

/**
 * The settings jobs (the settings screen from the login screen and the overview's menu,
 * connection settings, demo mode, reset personalisation, the log level and the log files),
 * through the app as it starts on a device, against the stand-in backend (stubs/server). Reset
 * user history is in LoginJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends StandInRun {

	@Before
	public void acceptEula() {
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void changingTheServerUrlWhileLoggedInLogsOutWithItsMessage() throws Exception {
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.waitForPatients(overview);

		AppRun.clickMenuItem(overview, R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) AppRun.startNext(overview).get();
		// The order fixes the header indexes used below: 0 is Client, 1 is Server and 2 is
		// Developer.
		assertEquals(Arrays.asList("Client", "Server", "Developer"), headerTitles(settings));

		AppRun.clickHeader(settings, 1);

		AppRun.enterText(settings, "preferences_server_url", rootUrl + "/");

		assertEquals(rootUrl + "/", AppRun.app().getPreferences().getBackendUrl());
		assertEquals(settings.getString(R.string.toast_backend_config_changed), ShadowToast.getTextOfLatestToast());
		// A null model is how a logout shows here; the login screen being started next confirms
		// it.
		assertNull(AppRun.app().getModel());
		Intent loginAgain = AppRun.awaitStartedByApp("the login screen after the logout");
		assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
	}

	@Test
	public void changingTheProxyWhileLoggedInLogsOutWithItsMessage() throws Exception {
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.waitForPatients(overview);
		AppRun.clickMenuItem(overview, R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) AppRun.startNext(overview).get();
		AppRun.clickHeader(settings, 1);

		// The port is typed as text and must be stored as the Integer 3128.
		AppRun.enterText(settings, "preferences_proxy_port", "3128");

		assertEquals(Integer.valueOf(3128), AppRun.app().getPreferences().getHttpProxyPort());
		assertEquals(settings.getString(R.string.toast_proxy_settings_changed), ShadowToast.getTextOfLatestToast());
		assertNull(AppRun.app().getModel());
		assertEquals(LoginActivity.class.getName(),
				AppRun.awaitStartedByApp("the login screen after the logout").getComponent().getClassName());
	}

	@Test
	public void serverSettingsChangedOnTheLoginScreenAreStoredWithoutALogout() throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		login.get().findViewById(R.id.login_settings_button).performClick();
		PreferenceActivity settings = (PreferenceActivity) AppRun.startNext(login.get()).get();
		AppRun.clickHeader(settings, 1);

		AppRun.enterText(settings, "preferences_server_clientid", "200");
		AppRun.enterText(settings, "preferences_sso_server_url", "https://sso.hospital.example/login");

		Preferences preferences = AppRun.app().getPreferences();
		assertEquals("200", preferences.getBackendClientId());
		assertEquals("https://sso.hospital.example/login", preferences.getSSOServerUrl());
		// Without a session nothing is logged out, so neither the backend toast nor a new activity
		// may appear.
		assertFalse(ShadowToast.showedToast(settings.getString(R.string.toast_backend_config_changed)));
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
	}

	@Test
	public void switchingDemoModeOnWhileLoggedInDropsTheServerBrandingAndLogsOut() throws Exception {
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.waitForPatients(overview);
		// The branding comes from the server at login, so demo mode must be what clears it.
		assertNotNull(AppRun.app().getPreferences().getBrandingJSON());
		AppRun.clickMenuItem(overview, R.id.menu_settings);
		PreferenceActivity settings = (PreferenceActivity) AppRun.startNext(overview).get();
		AppRun.clickHeader(settings, 1);

		CheckBoxPreference demo = (CheckBoxPreference) AppRun.clickPreference(settings, "preferences_demo_mode");

		assertTrue(demo.isChecked());
		assertTrue(AppRun.app().getPreferences().isDemoMode());
		assertNull(AppRun.app().getPreferences().getBrandingJSON());
		assertNull(AppRun.app().getModel());
		// The login screen comes back with the packaged demo users.
		Activity demoLogin = AppRun.start(AppRun.awaitStartedByApp("the login screen after the logout")).get();
		ListView users = (ListView) demoLogin.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		// Every row of the user list is a UserHistoryEntry; its display name is what the screen
		// shows.
		for (int i = 0; i < users.getCount(); i++) {
			names.add(((UserHistoryEntry) users.getItemAtPosition(i)).getDisplayName());
		}
		assertTrue(names.toString(), names.contains("Dr. Amelia Hale") && names.contains("Dr. Jonas K. Brandt"));
	}

	@Test
	public void resettingPersonalisationClearsTheSettingsAndClosesTheScreen() throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		login.get().findViewById(R.id.login_settings_button).performClick();
		// Pausing and stopping the login screen mirrors a device, where the settings screen covers
		// it.
		login.pause().stop();
		ActivityController<? extends Activity> settings = AppRun.startNext(login.get());

		AppRun.clickMenuItem(settings.get(), R.id.settings_reset_personalization);

		assertEquals(settings.get().getString(R.string.settings_resetPersonalization_done), ShadowToast.getTextOfLatestToast());
		// Finishing closes the settings screen by itself.
		assertTrue(settings.get().isFinishing());
		Preferences preferences = AppRun.app().getPreferences();
		assertNull(preferences.getBackendUrl());
		assertNull(preferences.getBackendClientId());
		// This flag was set by acceptEula, so the reset is what cleared it.
		assertFalse(preferences.isEulaAccepted());
		// Back on the login screen: a first start again, with the licence agreement.
		settings.pause().stop().destroy();
		// These lifecycle calls bring the login screen back, as returning from settings would, so
		// its start checks run again.
		login.restart().start().resume();
		AppRun.settle();
		// The licence dialog is found by its fragment tag; it shows because the reset cleared the
		// accepted flag.
		assertNotNull(login.get().getFragmentManager().findFragmentByTag("eula"));
	}

	@Test
	public void logsAreWrittenToTheLogFilesAtTheLevelChosenInTheSettings() throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		// The start logs its level (ERROR, the default), but not the device information (INFO).
		String startLog = AppRun.categoryLog();
		assertTrue(startLog, startLog.contains("SEVERE") && startLog.contains("Changing Logging Level: SEVERE"));
		assertFalse(startLog.contains("Android release:"));

		login.get().findViewById(R.id.login_settings_button).performClick();
		login.pause().stop();
		ActivityController<? extends Activity> settings = AppRun.startNext(login.get());
		// Header 2 is Developer, per the order checked in the first test.
		AppRun.clickHeader((PreferenceActivity) settings.get(), 2);
		choose(settings.get(), "debug_levels", "Info");
		// The choice must reach both the category and the location root loggers.
		assertEquals(Level.INFO, SAPLogManager.getRootCategoryLogger().getLevel());
		assertEquals(Level.INFO, SAPLogManager.getRootLocationLogger().getLevel());
		settings.pause().stop().destroy();
		login.restart().start().resume();
		AppRun.settle();

		AppRun.loginWithForm(login.get(), "AHALE", "Welcome1");
		// The login logs the device information at INFO; its DEBUG lines stay out.
		String loginLog = AppRun.categoryLog().substring(startLog.length());
		assertTrue(loginLog, loginLog.contains("INFO") && loginLog.contains("Android release:"));
		assertFalse(loginLog.contains("Store permanent user settings"));
	}

	/** Taps a choice setting and picks the entry with this text in its dialog. */
	private static void choose(Activity settings, String key, String entry) {
		ListPreference preference = (ListPreference) AppRun.clickPreference(settings, key);
		ListView choices = ((AlertDialog) preference.getDialog()).getListView();
		// The entry is looked up by its shown text, so "Info" is found at its index in getEntries;
		// a missing text gives -1.
		int position = Arrays.asList(preference.getEntries()).indexOf(entry);
		if (position < 0) {
			throw new AssertionError(key + " offers no " + entry);
		}
		// The click goes through the dialog's list as a user's tap would. settle() then lets the
		// preference store the value before the caller checks the loggers.
		choices.performItemClick(choices.getChildAt(position), position, choices.getItemIdAtPosition(position));
		AppRun.settle();
	}

	private static List<String> headerTitles(PreferenceActivity settings) {
		ListAdapter headers = settings.getListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < headers.getCount(); i++) {
			// getTitle with the resources resolves a title given as a resource id as well as one
			// given as text.
			titles.add(String.valueOf(((PreferenceActivity.Header) headers.getItem(i)).getTitle(settings.getResources())));
		}
		return titles;
	}
}
