/*
 * Hosts the settings screen: the header list comes from a preferences XML resource, and each
 * header opens one of three nested PreferenceFragment classes, each inflating its own XML. The
 * options menu adds two reset actions that act on the SuiteFramework application object: one
 * deletes the user history, the other clears the stored preferences and closes the screen.
 */
package com.sap.mobile.healthcare.suite.preferences;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;

import java.util.List;

/**
 * Activity for handling user preferences and settings.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reports the event as handled for both reset items; any other item goes to the base
		// class, whose result is returned.
		boolean consumeEvent = true;
		if (item.getItemId() == R.id.settings_reset_history) {
			resetUserHistory();
			Toast.makeText(this, R.string.settings_resetUserHistory_done,
					Toast.LENGTH_SHORT).show();
		} else if (item.getItemId() == R.id.settings_reset_personalization) {
			resetPersonalization();
			Toast.makeText(this, R.string.settings_resetPersonalization_done,
					Toast.LENGTH_SHORT).show();
		} else {
			consumeEvent = super.onOptionsItemSelected(item);
		}
		return consumeEvent;
	}

	private void resetUserHistory() {
		SuiteFramework app = (SuiteFramework) getApplication();
		app.getUserHistory().delete();
	}

	/**
	 * The screen is finished after clearing, unlike the history reset, so it is not left showing
	 * settings that were just wiped.
	 */
	private void resetPersonalization() {
		SuiteFramework app = (SuiteFramework) getApplication();
		app.getPreferences().clear();
		
		finish();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers whose fragment class is not accepted by isValidFragment below cannot be opened.
		loadHeadersFromResource(R.xml.preferences, target);
	}

	/**
	 * Only the three settings fragments of this class may be shown from a header.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return Client.class.getName().equals(fragmentName) || Server.class.getName().equals(fragmentName)
				|| DeveloperSettings.class.getName().equals(fragmentName);
	}

	public static class Client extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.client_preferences);

			// Builds the summary of the version preference as "title version", e.g. "App 2.1"; a
			// null part is skipped, so a null version leaves "App " with a trailing space.
			SuiteFramework mainApplication = (SuiteFramework) getActivity()
					.getApplication();
			String applicationTitle = mainApplication.getApplicationName();
			String applicationVersion = mainApplication.getApplicationVersion();
			StringBuilder applicationTitleAndVersion = new StringBuilder();

			EditTextPreference versionText = (EditTextPreference) findPreference("preferences_version");

			if (applicationTitle != null) {
				applicationTitleAndVersion.append(applicationTitle).append(" ");
			}

			if (applicationVersion != null) {
				applicationTitleAndVersion.append(applicationVersion);
			}

			// When both parts are null the builder stays empty, and the summary from the XML
			// resource is kept.
			if (applicationTitleAndVersion.length() > 0) {
				versionText.setSummary(applicationTitleAndVersion.toString());
			}
		}
	}

	public static class Server extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.server_preferences);
		}
	}

	public static class DeveloperSettings extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.developer_preferences);
		}

	}

}
