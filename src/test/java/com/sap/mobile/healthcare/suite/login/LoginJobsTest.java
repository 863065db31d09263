package com.sap.mobile.healthcare.suite.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.PatientOverviewActivity;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientlist.ClientPatientList;
import com.sap.mobile.healthcare.suite.patientlist.PatientListCollectionAdapter;
import com.sap.mobile.healthcare.suite.preferences.PreferencesActivity;

/**
 * Issue [F]: the login jobs, through the app as it starts on a device (the manifest's
 * application, the launcher activity), against the stand-in backend (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/** Dr. Hale's patient lists in stubs/server/data.xml, and the patients of the first one. */
	private static final List<String> HALES_LISTS = Arrays.asList("Cardiology 3B", "Internal Medicine 2A", "My patients");
	private static final List<String> CARDIOLOGY_PATIENTS = Arrays.asList("Lindqvist, Marta", "Okafor, Daniel");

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
	public void acceptingTheEulaShowsTheLoginForm() throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		Activity first = login.get();
		DialogFragment eula = (DialogFragment) first.getFragmentManager().findFragmentByTag("eula");
		eula.getDialog().findViewById(R.id.acceptEulaButton).performClick();
		AppRun.settle();

		assertTrue(AppRun.app().getPreferences().isEulaAccepted());
		Activity recreated = login.get();
		assertNotSame(first, recreated);
		assertNull(recreated.getFragmentManager().findFragmentByTag("eula"));
		assertTrue(recreated.findViewById(R.id.otherprofile_username).isShown());
	}

	@Test
	public void decliningTheEulaClosesTheApp() throws Exception {
		ActivityController<? extends Activity> login = AppRun.launch();
		DialogFragment eula = (DialogFragment) login.get().getFragmentManager().findFragmentByTag("eula");
		eula.getDialog().findViewById(R.id.declineEulaButton).performClick();
		AppRun.settle();

		assertTrue(login.get().isFinishing());
		assertFalse(AppRun.app().getPreferences().isEulaAccepted());
	}

	@Test
	public void firstTimeUserLogsInWithUserAndPassword() throws Exception {
		AppRun.app().getPreferences().setEulaAccepted(true);
		Activity login = AppRun.launch().get();

		Activity overview = loginWithForm(login, "AHALE", "Welcome1").get();

		assertEquals(PatientOverviewActivity.class, overview.getClass());
		assertEquals(HALES_LISTS, waitForPatientLists(overview));
		assertEquals(CARDIOLOGY_PATIENTS, waitForPatients(overview));
		assertEquals("AHALE", AppRun.app().getUserHistory().getUserHistory().get(0).getId());
	}

	@Test
	public void knownUserLogsInWithPasswordOnly() throws Exception {
		rememberUser("AHALE");
		Activity login = AppRun.launch().get();

		Activity overview = loginAsKnownUser(login, 0, "Welcome1").get();

		assertEquals(HALES_LISTS, waitForPatientLists(overview));
		assertEquals(CARDIOLOGY_PATIENTS, waitForPatients(overview));
	}

	@Test
	public void emptyPasswordShowsNoCredentials() throws Exception {
		rememberUser("AHALE");
		Activity login = AppRun.launch().get();
		pickUser(login, 0);

		login.findViewById(R.id.loginbutton).performClick();
		AppRun.settle();

		assertEquals(login.getString(R.string.no_credentials), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.loginbutton).isShown());
	}

	@Test
	public void wrongPasswordShowsTheRefusalAndKeepsTheFormUsable() throws Exception {
		AppRun.app().getPreferences().setEulaAccepted(true);
		final Activity login = AppRun.launch().get();
		fillForm(login, "AHALE", "wrong");
		login.findViewById(R.id.otherprofile_loginbutton).performClick();
		AppRun.idleUntil("the login to fail", new AppRun.Condition() {
			public boolean holds() {
				return login.findViewById(R.id.otherprofile_loginbutton).isShown();
			}
		});

		// The stand-in answered 401; the model's login module reports it as a failed login.
		assertEquals("Logon failed: user name or password is wrong.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", ((EditText) login.findViewById(R.id.otherprofile_password)).getText().toString());
		assertTrue(AppRun.app().getUserHistory().isEmpty());

		Activity overview = loginWithForm(login, "AHALE", "Welcome1").get();
		assertEquals(HALES_LISTS, waitForPatientLists(overview));
	}

	@Test
	public void clearingTheUserHistoryEmptiesTheList() throws Exception {
		rememberUser("AHALE");
		ActivityController<? extends Activity> login = AppRun.launch();
		assertEquals(1, ((ListView) login.get().findViewById(android.R.id.list)).getCount());

		// Settings, menu "Reset User History", back to the login screen.
		login.get().findViewById(R.id.login_settings_button).performClick();
		Intent settingsIntent = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settingsIntent.getComponent().getClassName());
		login.pause().stop();
		ActivityController<? extends Activity> settings = AppRun.start(settingsIntent);
		shadowOf(settings.get()).clickMenuItem(R.id.settings_reset_history);
		settings.pause().stop().destroy();
		login.restart().start().resume();
		AppRun.settle();

		assertTrue(AppRun.app().getUserHistory().isEmpty());
		assertNull(login.get().findViewById(android.R.id.list));
		assertTrue(login.get().findViewById(R.id.otherprofile_username).isShown());
	}

	@Test
	public void afterLogoutTheLoginScreenComesBackAndASecondLoginLoadsData() throws Exception {
		AppRun.app().getPreferences().setEulaAccepted(true);
		ActivityController<? extends Activity> login = AppRun.launch();
		ActivityController<? extends Activity> overview = loginWithForm(login.get(), "AHALE", "Welcome1");
		waitForPatients(overview.get());

		assertNotNull(shadowOf(overview.get()).getOptionsMenu().findItem(R.id.menu_logout));
		shadowOf(overview.get()).clickMenuItem(R.id.menu_logout);
		AppRun.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] loginAgain = new Intent[1];
		AppRun.idleUntil("the login screen after the logout", new AppRun.Condition() {
			public boolean holds() {
				loginAgain[0] = shadowOf(AppRun.app()).getNextStartedActivity();
				return loginAgain[0] != null;
			}
		});
		assertNull(AppRun.app().getModel());
		assertEquals(login.get().getComponentName(), loginAgain[0].getComponent());

		// NEW_TASK|CLEAR_TOP: the overview and the old login screen close, a new login screen starts.
		overview.pause().stop().destroy();
		login.pause().stop().destroy();
		Activity secondLogin = AppRun.start(loginAgain[0]).get();
		Activity secondOverview = loginAsKnownUser(secondLogin, 0, "Welcome1").get();
		assertEquals(HALES_LISTS, waitForPatientLists(secondOverview));
		assertEquals(CARDIOLOGY_PATIENTS, waitForPatients(secondOverview));
	}

	// ------------------------------------------------------------------------------------------

	/** The history a login of this user leaves behind, stored by the app's own UserHistory. */
	private static void rememberUser(String userId) {
		AppRun.app().getPreferences().setEulaAccepted(true);
		UserHistory history = AppRun.app().getUserHistory();
		history.add(new UserHistoryEntry(userId, userId, new DateTime()));
		history.save();
	}

	private static void fillForm(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.otherprofile_username)).setText(user);
		((EditText) login.findViewById(R.id.otherprofile_password)).setText(password);
	}

	private static ActivityController<? extends Activity> loginWithForm(Activity login, String user, String password)
			throws Exception {
		fillForm(login, user, password);
		login.findViewById(R.id.otherprofile_loginbutton).performClick();
		return awaitOverview(login);
	}

	private static void pickUser(Activity login, int row) {
		ListView users = (ListView) login.findViewById(android.R.id.list);
		users.performItemClick(users.getChildAt(row), row, users.getItemIdAtPosition(row));
		AppRun.settle();
	}

	private static ActivityController<? extends Activity> loginAsKnownUser(Activity login, int row, String password)
			throws Exception {
		pickUser(login, row);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginbutton).performClick();
		return awaitOverview(login);
	}

	/** Waits for the login to start the next screen, and starts it. */
	private static ActivityController<? extends Activity> awaitOverview(final Activity login) throws Exception {
		final Intent[] started = new Intent[1];
		AppRun.idleUntil("the patient overview", new AppRun.Condition() {
			public boolean holds() {
				started[0] = shadowOf(login).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return AppRun.start(started[0]);
	}

	/** Waits for the action bar's list navigation; returns the names of the lists it offers. */
	private static List<String> waitForPatientLists(Activity overview) throws Exception {
		final ActionBar actionBar = overview.getActionBar();
		AppRun.idleUntil("the patient lists", new AppRun.Condition() {
			public boolean holds() {
				return actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && actionBar.getNavigationItemCount() > 0;
			}
		});
		AdapterView<?> navigation = findAdapterView(overview.getWindow().getDecorView(), PatientListCollectionAdapter.class);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < navigation.getCount(); i++) {
			names.add(((ClientPatientList) navigation.getItemAtPosition(i)).getName());
		}
		return names;
	}

	/**
	 * Waits for the patients of the selected list; returns their names. (Robolectric's TabHost
	 * keeps tab contents out of the view tree, so the list is taken from the current tab.)
	 */
	private static List<String> waitForPatients(Activity overview) throws Exception {
		final TabHost tabs = (TabHost) overview.findViewById(R.id.patientListFilterTabHost);
		AppRun.idleUntil("the patients", new AppRun.Condition() {
			public boolean holds() {
				return tabs.getVisibility() == View.VISIBLE && tabs.getCurrentView() != null
						&& ((ListView) tabs.getCurrentView()).getAdapter().getCount() > 0;
			}
		});
		Adapter patients = ((ListView) tabs.getCurrentView()).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < patients.getCount(); i++) {
			if (patients.getItem(i) instanceof ClientPatient) {
				String label = ((ClientPatient) patients.getItem(i)).getPatientListNameLabel("");
				// "Lindqvist, Marta (female | 68)": the name without age and gender
				names.add(label.replaceAll(" \\(.*\\)$", ""));
			}
		}
		return names;
	}

	private static AdapterView<?> findAdapterView(View view, Class<?> adapterClass) {
		if (view instanceof AdapterView && adapterClass.isInstance(((AdapterView<?>) view).getAdapter())) {
			return (AdapterView<?>) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				AdapterView<?> found = findAdapterView(((ViewGroup) view).getChildAt(i), adapterClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
