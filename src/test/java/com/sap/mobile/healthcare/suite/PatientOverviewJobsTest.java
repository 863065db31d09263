package com.sap.mobile.healthcare.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;

import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.LoginActivity;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.model.FavoriteColor;
import com.sap.mobile.healthcare.suite.patientlist.PatientListCollectionAdapter;

/**
 * The patient overview jobs on a phone-size screen (the list alone; a selection opens
 * PatientOverviewBaseActivity): patient lists and filter tabs, search, selection, logout and auto
 * logout. Each test logs in from the login screen against the stand-in backend (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class PatientOverviewJobsTest {

	@Before
	public void startServerAndPointAppAtIt() throws Exception {
		// A fresh server for every test, stopped after it, so each test starts from the shipped
		// data and the timeout test can swap in its own.
		AppRun.pointAt(AppRun.startServer());
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void patientListsAndFilterTabsAreShownAndRememberedPerUser() throws Exception {
		ActivityController<? extends Activity> overview = logIn("AHALE", "Welcome1");
		assertEquals(Arrays.asList("Cardiology 3B", "Internal Medicine 2A", "My patients"),
				AppRun.waitForPatientLists(overview.get()));
		assertEquals(Arrays.asList("All", "New", "Disch"), tabs(overview.get()));

		// Sections by the patients' grouping, each row with photo, favourite stripes and attention pill.
		assertEquals(Arrays.asList("Room 12", "Lindqvist, Marta", "Room 4", "Okafor, Daniel"), rows(overview.get()));
		final ClientPatient lindqvist = (ClientPatient) patientList(overview.get()).getAdapter().getItem(1);
		// Photos load after the rows, so the test waits for the image before comparing it with the
		// row's.
		AppRun.idleUntil("the patient photos", new AppRun.Condition() {
			public boolean holds() {
				return lindqvist.getImage() != null;
			}
		});
		View row = row(overview.get(), 1);
		// The same bitmap object, not just an equal one, is expected in the row.
		assertSame(lindqvist.getImage(), ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, row.findViewById(R.id.fav1).getVisibility());
		// One favourite colour (yellow) is set for this patient, so only the first stripe shows.
		assertEquals(FavoriteColor.YELLOW.value(), ((ColorDrawable) row.findViewById(R.id.fav1).getBackground()).getColor());
		assertEquals(View.GONE, row.findViewById(R.id.fav2).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.attention).getVisibility());
		// The second patient has no attention pill.
		assertEquals(View.GONE, row(overview.get(), 3).findViewById(R.id.attention).getVisibility());

		// Dr. Hale picks the second list and its filter "Iso".
		pickList(overview.get(), 1);
		// Picking a list reloads it, so the rows are awaited rather than read at once.
		awaitRows(overview.get(), "Room 4", "Okafor, Daniel", "Room 7", "Pereira, Sofia");
		assertEquals(Arrays.asList("All", "New", "Iso"), tabs(overview.get()));
		pickTab(overview.get(), 2);
		assertEquals(Arrays.asList("Room 4", "Okafor, Daniel"), rows(overview.get()));

		// Dr. Brandt starts on the first list; Dr. Hale comes back to hers.
		overview = logInAgain(overview, "JBRANDT", "Welcome2");
		assertEquals("Cardiology 3B", selectedList(overview.get()));
		assertEquals(0, ((TabHost) overview.get().findViewById(R.id.patientListFilterTabHost)).getCurrentTab());
		overview = logInAgain(overview, "AHALE", "Welcome1");
		assertEquals("Internal Medicine 2A", selectedList(overview.get()));
		awaitRows(overview.get(), "Room 4", "Okafor, Daniel");
	}

	@Test
	public void searchFiltersTheListThenSearchesTheServerAndBackReturns() throws Exception {
		ActivityController<? extends Activity> overview = logIn("AHALE", "Welcome1");
		SearchView search = searchField(overview.get());

		// Typing filters the list, after a short pause, with a row to search the server on top.
		search.setIconified(false);
		// Not submitted: the text only filters the local list.
		search.setQuery("okafor", false);
		// While filtering, the row to search the server is on top, at index 0.
		awaitRows(overview.get(), "Search on server", "Room 4", "Okafor, Daniel");

		// A patient of another ward is found on the server only (GlobalPatientSearch).
		search.setQuery("pereira", false);
		// No local match: only the server row is left.
		awaitRows(overview.get(), "Search on server");
		clickRow(overview.get(), 0);
		awaitRows(overview.get(), "Room 7", "Pereira, Sofia");

		// Back returns to the list instead of logging out.
		overview.get().onBackPressed();
		awaitRows(overview.get(), "Room 12", "Lindqvist, Marta", "Room 4", "Okafor, Daniel");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A server search that finds nobody says so; Back returns from it as well.
		search.setQuery("nobody", false);
		awaitRows(overview.get(), "Search on server");
		clickRow(overview.get(), 0);
		final View noPatients = overview.get().findViewById(R.id.noPatientsLayout);
		AppRun.idleUntil("the empty search result", new AppRun.Condition() {
			public boolean holds() {
				return noPatients.isShown();
			}
		});
		assertEquals(overview.get().getString(R.string.patient_selection_list_nopatients),
				AppRun.texts(noPatients).get(0));
		overview.get().onBackPressed();
		awaitRows(overview.get(), "Room 12", "Lindqvist, Marta", "Room 4", "Okafor, Daniel");
		// The rows come from the tab's adapter, which can hold them before the reload has swapped
		// the empty result for the list.
		AppRun.idleUntil("the empty search result to give way to the list", new AppRun.Condition() {
			public boolean holds() {
				return !noPatients.isShown();
			}
		});
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onAPhoneSelectingAPatientOpensItsHeaderAndPreview() throws Exception {
		ActivityController<? extends Activity> overview = logIn("AHALE", "Welcome1");
		// The phone layout shows the list without the patient header.
		assertNull(overview.get().findViewById(R.id.patientHeaderFragment));
		// The list alone offers no favourite colours (there is no patient to set them for).
		assertNull(shadowOf(overview.get()).getOptionsMenu().findItem(R.id.menu_favorite));

		// Row 3 is the second patient; see the row order above.
		clickRow(overview.get(), 3);
		Intent opened = shadowOf(overview.get()).getNextStartedActivity();
		assertEquals(PatientOverviewBaseActivity.class.getName(), opened.getComponent().getClassName());
		// Paused and stopped as the system does once the new activity covers it.
		overview.pause().stop();
		final Activity patient = AppRun.start(opened).get();
		assertTrue(((android.widget.TextView) patient.findViewById(R.id.patientheader_name)).getText().toString()
				.startsWith("Okafor, Daniel"));
		assertTrue(patient.findViewById(R.id.private_patient_button).isShown());
		assertNotNull(shadowOf(patient).getOptionsMenu().findItem(R.id.menu_favorite));
		AppRun.idleUntil("the preview", new AppRun.Condition() {
			public boolean holds() {
				ListView preview = (ListView) patient.findViewById(R.id.patient_preview_list_view);
				return preview != null && preview.isShown() && preview.getAdapter().getCount() > 0
						&& AppRun.texts(preview.getAdapter().getView(1, null, preview)).contains("Peanuts (Anaphylaxis)");
			}
		});
	}

	@Test
	public void logoutAsksToConfirmUnlessTurnedOffAndShowsTheLoginScreen() throws Exception {
		ActivityController<? extends Activity> overview = logIn("AHALE", "Welcome1");

		// Back on the overview asks first; "No" stays.
		overview.get().onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(overview.get().getString(R.string.logout_confirm), shadowOf(confirm).getTitle());
		// "No" keeps the session: no activity is started and the model stays set.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.settle();
		assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
		assertNotNull(AppRun.app().getModel());

		// With the setting "confirm logout" off (as the settings screen stores it), Back logs out at once.
		PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit()
				.putBoolean("preferences_client_confirmlogout", false).commit();
		// Cleared so the earlier confirmation is not taken for a new one.
		ShadowAlertDialog.reset();
		overview.get().onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent login = AppRun.awaitStartedByApp("the login screen");
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Logging out drops the model.
		assertNull(AppRun.app().getModel());
	}

	@Test
	public void afterLongerInTheBackgroundThanTheServerAllowsTheLoginScreenComesBack() throws Exception {
		// The stand-in's settings with a login timeout of one second (900 in the shipped data).
		StubServer.stop();
		// The first text is replaced by the second in the data file; it has to match the file's
		// text exactly.
		AppRun.pointAt(AppRun.startServerReplacing("SettingKey=\"LOGIN_TIMEOUT\" SettingValue=\"900\"",
				"SettingKey=\"LOGIN_TIMEOUT\" SettingValue=\"1\""));
		ActivityController<? extends Activity> overview = logIn("AHALE", "Welcome1");

		// Home: the app goes to the background; it comes back after the timeout has run out.
		overview.pause().stop();
		// Read by reflection; the field and method names must match the application's.
		final Object autoLogout = ReflectionHelpers.getField(AppRun.app(), "autoLogoutManager");
		AppRun.idleUntil("the login timeout", new AppRun.Condition() {
			public boolean holds() {
				// Polled until the one-second timeout has run out in the background.
				return ReflectionHelpers.<Boolean>callInstanceMethod(autoLogout, "isLogoutRequired");
			}
		});
		overview.restart().start().resume();
		Intent login = AppRun.awaitStartedByApp("the login screen");
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Masked, so other flags the intent carries do not matter; both of these must be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP,
				login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	// ------------------------------------------------------------------------------------------

	/** The search field of the options menu (its item has a title only). */
	private static SearchView searchField(Activity overview) {
		android.view.Menu menu = shadowOf(overview).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Found by title, since the item carries nothing else to identify it.
			if (overview.getString(R.string.search_field_label).equals(menu.getItem(i).getTitle().toString())) {
				return (SearchView) menu.getItem(i).getActionView();
			}
		}
		throw new AssertionError("No search field in the menu");
	}

	private static void clickRow(Activity overview, int position) {
		ListView list = patientList(overview);
		list.performItemClick(row(overview, position), position, list.getItemIdAtPosition(position));
		AppRun.settle();
	}

	private static ActivityController<? extends Activity> logIn(String user, String password) throws Exception {
		return logIn(AppRun.launch(), user, password);
	}

	/** Logs in on the login screen's form; the overview then covers the login screen, which stops. */
	private static ActivityController<? extends Activity> logIn(ActivityController<? extends Activity> login,
			String user, String password) throws Exception {
		ActivityController<? extends Activity> overview = AppRun.loginWithForm(login.get(), user, password);
		// The login screen is paused and stopped as the overview covers it.
		login.pause().stop();
		AppRun.waitForPatients(overview.get());
		return overview;
	}

	/** Logs out through the menu (confirming), then logs in on the login screen that comes back. */
	private static ActivityController<? extends Activity> logInAgain(ActivityController<? extends Activity> overview,
			String user, String password) throws Exception {
		ActivityController<? extends Activity> login = AppRun.start(logOut(overview));
		login.get().findViewById(R.id.other_profile_button).performClick();
		AppRun.settle();
		return logIn(login, user, password);
	}

	/** Menu "Log Out", "Yes": returns the login screen the app starts. */
	private static Intent logOut(ActivityController<? extends Activity> overview) throws Exception {
		AppRun.clickMenuItem(overview.get(), R.id.menu_logout);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent login = AppRun.awaitStartedByApp("the login screen");
		// The old overview is destroyed once the login screen is on its way.
		overview.pause().stop().destroy();
		return login;
	}

	private static ListView patientList(Activity overview) {
		return (ListView) ((TabHost) overview.findViewById(R.id.patientListFilterTabHost)).getCurrentView();
	}

	/** The row the list draws at a position (the tab content is outside Robolectric's view tree). */
	private static View row(Activity overview, int position) {
		ListView list = patientList(overview);
		// Always a new view (no view to reuse), built from the adapter's current data.
		return list.getAdapter().getView(position, null, list);
	}

	/** Section headers and patient names as the list shows them. */
	private static List<String> rows(Activity overview) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = patientList(overview).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			List<String> texts = AppRun.texts(row(overview, i));
			// Rows without text give ""; a trailing part in parentheses is dropped, e.g. "Name
			// (details)" becomes "Name".
			rows.add(texts.isEmpty() ? "" : texts.get(0).replaceAll(" \\(.*\\)$", ""));
		}
		return rows;
	}

	/**
	 * The titles of the filter tabs of the current list. (Robolectric's TabHost holds the tab
	 * indicators itself, not in its TabWidget, and keeps those of earlier lists after clearAllTabs:
	 * the current list's tabs are the ones from the last "All" on.)
	 */
	private static List<String> tabs(Activity overview) {
		List<String> titles = AppRun.texts(overview.findViewById(R.id.patientListFilterTabHost));
		// Throws if no "All" tab is present, as lastIndexOf then gives -1.
		return titles.subList(titles.lastIndexOf("All"), titles.size());
	}

	private static void awaitRows(final Activity overview, String... expected) throws Exception {
		final List<String> rows = Arrays.asList(expected);
		AppRun.idleUntil("the rows " + rows, new AppRun.Condition() {
			public boolean holds() {
				// The tab host may have no current view yet while the list loads.
				return patientList(overview) != null && rows.equals(rows(overview));
			}
		});
	}

	private static String selectedList(Activity overview) throws Exception {
		AdapterView<?> lists = AppRun.findAdapterView(overview.getWindow().getDecorView(), PatientListCollectionAdapter.class);
		return AppRun.waitForPatientLists(overview).get(lists.getSelectedItemPosition());
	}

	/** Picks a list in the action bar's list navigation. */
	private static void pickList(Activity overview, int position) throws Exception {
		AdapterView<?> lists = AppRun.findAdapterView(overview.getWindow().getDecorView(), PatientListCollectionAdapter.class);
		// Selecting the position reloads the list; settle lets that run.
		lists.setSelection(position);
		AppRun.settle();
	}

	/** Picks a filter tab, as a click on its indicator does (Robolectric's TabWidget holds no indicators to click). */
	private static void pickTab(Activity overview, int index) {
		((TabHost) overview.findViewById(R.id.patientListFilterTabHost)).setCurrentTab(index);
		AppRun.settle();
	}
}
