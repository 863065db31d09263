/*
 * Drives the app's login flow through the AppRun helpers against the stub backend, which is
 * started once per class and serves every test at the shared rootUrl. Before each test the app's
 * preferences are pointed at that URL. Each test then launches the launcher activity and works
 * through one path: the licence dialog, the login form for a new user, the list of remembered
 * users, the settings screen that clears that list, or a logout followed by a second login.
 * Remembered users come from the app's UserHistory, which rememberUser fills and saves before
 * launch.
 */
package com.sap.mobile.healthcare.suite.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.PatientOverviewActivity;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.preferences.PreferencesActivity;

/**
 * The login jobs, through the app as it starts on a device (the manifest's
 * application, the launcher activity), against the stand-in backend (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	/** Dr. Hale's patient lists in stubs/server/data.xml, and the patients of the first one. */
	private static final List<String> HALES_LISTS = Arrays.asList("Cardiology 3B", "Internal Medicine 2A", "My patients");
	/**
	 * The names waitForPatients returns, with the trailing gender and age part cut off;
	 * assertEquals on lists also checks their order.
	 */
	private static final List<String> CARDIOLOGY_PATIENTS = Arrays.asList("Lindqvist, Marta", "Okafor, Daniel");

	/**
	 * Set once before the class and read before every test.
	 */
	private static String rootUrl;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server pick a free loopback port; the data file is the one -Dstub.data
		// names, or the shipped one.
		rootUrl = AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void pointAppAtServer() {
		// Turns demo mode off and sets the server URL and client id "100", so every login in the
		// test goes to the stub backend.
		AppRun.pointAt(rootUrl);
	}

	@Test
	public void acceptingTheEulaShowsTheLoginForm() throws Exception {
		// The licence has not been accepted yet, so the launcher shows the dialog fragment tagged
		// "eula" instead of the form.
		ActivityController<? extends Activity> login = AppRun.launch();
		Activity first = login.get();
		DialogFragment eula = (DialogFragment) first.getFragmentManager().findFragmentByTag("eula");
		eula.getDialog().findViewById(R.id.acceptEulaButton).performClick();
		AppRun.settle();

		assertTrue(AppRun.app().getPreferences().isEulaAccepted());
		// Accepting recreates the activity, so the controller now holds a new instance;
		// assertNotSame checks that.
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

		// Declining finishes the activity and leaves the accepted flag unset.
		assertTrue(login.get().isFinishing());
		assertFalse(AppRun.app().getPreferences().isEulaAccepted());
	}

	@Test
	public void firstTimeUserLogsInWithUserAndPassword() throws Exception {
		// Accepting beforehand skips the licence dialog, so the empty login form shows at once.
		AppRun.app().getPreferences().setEulaAccepted(true);
		Activity login = AppRun.launch().get();

		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();

		assertEquals(PatientOverviewActivity.class, overview.getClass());
		assertEquals(HALES_LISTS, AppRun.waitForPatientLists(overview));
		assertEquals(CARDIOLOGY_PATIENTS, AppRun.waitForPatients(overview));
		// A successful login puts the user first in the history.
		assertEquals("AHALE", AppRun.app().getUserHistory().getUserHistory().get(0).getId());
	}

	@Test
	public void knownUserLogsInWithPasswordOnly() throws Exception {
		// A remembered user makes the login screen show the user list instead of the empty form.
		rememberUser("AHALE");
		Activity login = AppRun.launch().get();

		Activity overview = loginAsKnownUser(login, 0, "Welcome1").get();

		assertEquals(HALES_LISTS, AppRun.waitForPatientLists(overview));
		assertEquals(CARDIOLOGY_PATIENTS, AppRun.waitForPatients(overview));
	}

	@Test
	public void emptyPasswordShowsNoCredentials() throws Exception {
		rememberUser("AHALE");
		Activity login = AppRun.launch().get();
		pickUser(login, 0);

		// No password has been typed, so this click must only raise the no_credentials toast and
		// start no activity.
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
		AppRun.fillForm(login, "AHALE", "wrong");
		login.findViewById(R.id.otherprofile_loginbutton).performClick();
		// The login button shows again once the failed login has ended and the form is back.
		AppRun.idleUntil("the login to fail", new AppRun.Condition() {
			public boolean holds() {
				return login.findViewById(R.id.otherprofile_loginbutton).isShown();
			}
		});

		// The stand-in answered 401; the model's login module reports it as a failed login.
		assertEquals("Logon failed: user name or password is wrong.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// The failed attempt clears the password field and records no user.
		assertEquals("", ((EditText) login.findViewById(R.id.otherprofile_password)).getText().toString());
		assertTrue(AppRun.app().getUserHistory().isEmpty());

		// The same activity must still log in after the failure.
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		assertEquals(HALES_LISTS, AppRun.waitForPatientLists(overview));
	}

	@Test
	public void clearingTheUserHistoryEmptiesTheList() throws Exception {
		rememberUser("AHALE");
		ActivityController<? extends Activity> login = AppRun.launch();
		// One remembered user gives exactly one row.
		assertEquals(1, ((ListView) login.get().findViewById(android.R.id.list)).getCount());

		// Settings, menu "Reset User History", back to the login screen.
		login.get().findViewById(R.id.login_settings_button).performClick();
		Intent settingsIntent = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settingsIntent.getComponent().getClassName());
		// Stopping the login screen while settings runs, then restarting it, follows the lifecycle
		// a back press would cause.
		login.pause().stop();
		ActivityController<? extends Activity> settings = AppRun.start(settingsIntent);
		shadowOf(settings.get()).clickMenuItem(R.id.settings_reset_history);
		settings.pause().stop().destroy();
		login.restart().start().resume();
		AppRun.settle();

		assertTrue(AppRun.app().getUserHistory().isEmpty());
		// With the history empty, the layout has no user list at all.
		assertNull(login.get().findViewById(android.R.id.list));
		assertTrue(login.get().findViewById(R.id.otherprofile_username).isShown());
	}

	@Test
	public void afterLogoutTheLoginScreenComesBackAndASecondLoginLoadsData() throws Exception {
		AppRun.app().getPreferences().setEulaAccepted(true);
		ActivityController<? extends Activity> login = AppRun.launch();
		ActivityController<? extends Activity> overview = AppRun.loginWithForm(login.get(), "AHALE", "Welcome1");
		AppRun.waitForPatients(overview.get());

		// The options menu must already exist, or clickMenuItem would have nothing to select.
		assertNotNull(shadowOf(overview.get()).getOptionsMenu().findItem(R.id.menu_logout));
		shadowOf(overview.get()).clickMenuItem(R.id.menu_logout);
		AppRun.settle();
		// Logout asks for confirmation first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] loginAgain = new Intent[1];
		AppRun.idleUntil("the login screen after the logout", new AppRun.Condition() {
			public boolean holds() {
				// The application, not the overview, starts the new login screen, so its intent is
				// read from the application's shadow.
				loginAgain[0] = shadowOf(AppRun.app()).getNextStartedActivity();
				return loginAgain[0] != null;
			}
		});
		// Logging out drops the app's model.
		assertNull(AppRun.app().getModel());
		assertEquals(login.get().getComponentName(), loginAgain[0].getComponent());

		// NEW_TASK|CLEAR_TOP: the overview and the old login screen close, a new login screen starts.
		overview.pause().stop().destroy();
		login.pause().stop().destroy();
		// The first login stored AHALE in the history, so the second login uses the
		// remembered-user path.
		Activity secondLogin = AppRun.start(loginAgain[0]).get();
		Activity secondOverview = loginAsKnownUser(secondLogin, 0, "Welcome1").get();
		assertEquals(HALES_LISTS, AppRun.waitForPatientLists(secondOverview));
		assertEquals(CARDIOLOGY_PATIENTS, AppRun.waitForPatients(secondOverview));
	}

	// ------------------------------------------------------------------------------------------

	/** The history a login of this user leaves behind, stored by the app's own UserHistory. */
	private static void rememberUser(String userId) {
		// Also accepts the licence, so the launch lands on the login screen and not on the dialog.
		AppRun.app().getPreferences().setEulaAccepted(true);
		UserHistory history = AppRun.app().getUserHistory();
		history.add(new UserHistoryEntry(userId, userId, new DateTime()));
		// Saved before launch, so the login activity created afterwards finds the entry.
		history.save();
	}



	private static void pickUser(Activity login, int row) {
		ListView users = (ListView) login.findViewById(android.R.id.list);
		// getChildAt uses the row as a child index, which matches only while the list is scrolled
		// to its top.
		users.performItemClick(users.getChildAt(row), row, users.getItemIdAtPosition(row));
		AppRun.settle();
	}

	private static ActivityController<? extends Activity> loginAsKnownUser(Activity login, int row, String password)
			throws Exception {
		// The remembered-user form has its own password field and login button, separate from the
		// otherprofile ones on the new-user form.
		pickUser(login, row);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.loginbutton).performClick();
		return AppRun.awaitOverview(login);
	}




}
