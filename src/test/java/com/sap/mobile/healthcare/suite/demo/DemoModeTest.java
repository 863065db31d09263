/*
 * Runs the app in demo mode from a fresh install and drives its screens the way a user would.
 * Before each test, a freshly created application has its licence flag accepted. Tests then launch
 * the login screen through AppRun, pick a user from the history list, press login and wait for the
 * patient overview. Some tests compare shown names against fixed lists or wait for given texts on
 * the preview and detail screens. Others write through the model services and read the result
 * back, trigger a refresh, or turn demo mode off and check what is deleted. Waiting is always done
 * through AppRun's idle helpers, never by waiting for real time alone.
 */
package com.sap.mobile.healthcare.suite.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCode;
import com.sap.mobile.healthcare.model.services.favoritecolorcode.FavoriteColorCodeService;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.patientlists.PatientListService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNotesService;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.TodosService;
import com.sap.mobile.healthcare.suite.PatientOverviewActivity;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.LoginActivity;
import com.sap.mobile.healthcare.suite.login.UserHistoryEntry;
import com.sap.mobile.healthcare.suite.model.ClientPatient;

/**
 * Demo mode from a fresh install (demo mode is on by default), through the app as it
 * starts on a device (the manifest's EMRApp, launcher activity), on the packaged assets in
 * src/main/assets made by DemoAssetsRecorder; no backend runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

	/**
	 * The expected names in display order; assertEquals on lists also checks the order.
	 */
	private static final List<String> LISTS = Arrays.asList("Cardiology 3B", "Internal Medicine 2A", "My patients");
	private static final List<String> PATIENTS = Arrays.asList("Lindqvist, Marta", "Okafor, Daniel");

	private SuiteFramework app;

	@Before
	public void freshInstall() {
		app = AppRun.app();
		// Set on the application before any activity in the test is launched.
		app.getPreferences().setEulaAccepted(true);
	}

	/** The packaged demo users are on the login screen; the password is preset. */
	@Test
	public void demoUsersAppearAndLogInWithThePresetPassword() throws Exception {
		Activity login = AppRun.launch().get();
		ListView users = (ListView) login.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		// Collects the display name of every row the login list holds, not only the visible ones.
		for (int i = 0; i < users.getCount(); i++) {
			names.add(((UserHistoryEntry) users.getItemAtPosition(i)).getDisplayName());
		}
		assertTrue(names.toString(), names.contains("Dr. Amelia Hale") && names.contains("Dr. Jonas K. Brandt"));

		pickUser(login, "AHALE");
		// The password field is already filled in once a demo user is picked, without the test
		// typing anything.
		assertEquals("password", ((EditText) login.findViewById(R.id.password)).getText().toString());
		login.findViewById(R.id.loginbutton).performClick();

		assertEquals(PatientOverviewActivity.class, AppRun.awaitOverview(login).get().getClass());
		assertEquals("AHALE", app.getModel().getUserSession().getUser().getLogin());
	}

	/** Patient lists, patients, the preview and a facet of the detail come from the recorded cache. */
	@Test
	public void patientListsPatientsPreviewAndFacetsShowTheRecordedData() throws Exception {
		Activity overview = loginAs("JBRANDT");
		assertEquals(LISTS, AppRun.waitForPatientLists(overview));
		assertEquals(PATIENTS, AppRun.waitForPatients(overview));
		// The current tab's content view is the list of patients for the selected list.
		ListView patients = (ListView) ((TabHost) overview.findViewById(R.id.patientListFilterTabHost)).getCurrentView();
		// The adapter can hold rows that are not patients. The loop skips to the first
		// ClientPatient row, which is the first name in PATIENTS.
		int marta = 0;
		while (!(patients.getAdapter().getItem(marta) instanceof ClientPatient)) {
			marta++;
		}
		patients.performItemClick(null, marta, patients.getAdapter().getItemId(marta));
		// The item click starts the preview screen, which startNext then launches.
		Activity preview = startNext(overview);
		waitForText(preview, "Penicillin (Rash)");
		waitForText(preview, "Reason for admission");

		// Walks up from the name view to the first ancestor with a click listener, the view that
		// opens the detail when clicked.
		View header = preview.findViewById(R.id.patientheader_name);
		while (!header.hasOnClickListeners()) {
			header = (View) header.getParent();
		}
		header.performClick();
		Activity detail = startNext(preview);
		waitForText(detail, "Furosemide 40 mg i.v. twice daily");
	}

	/** Memo, progress note, clinical task, favourite colour, patient picture and image album stay in the session. */
	@Test
	public void demoWritesShowInTheSession() throws Exception {
		loginAs("AHALE");
		Model model = app.getModel();
		PatientService patients = model.getService(PatientService.class);
		// Uses the first patient of the first patient list for every write below.
		Patient patient = patients.getPatients(model.getService(PatientListService.class).getPatientLists(app.getApplicationIdentifier()).get(0)).get(0);

		MemosService memos = model.getService(MemosService.class);
		Memo memo = memos.getMemos(patient).get(0);
		memo.setText("Demo memo");
		memos.updateMemo(memo, patient);
		assertEquals("Demo memo", memos.getMemos(patient).get(0).getText());

		ProgressNotesService notes = model.getService(ProgressNotesService.class);
		ProgressNote note = model.getEntityFactory(ProgressNote.class).newEntityInstance();
		note.setTitle("Demo note");
		notes.createProgressNote(note, patient);
		List<String> noteTitles = new ArrayList<String>();
		// A null interval reads the notes as the preview does, without a time interval.
		for (ProgressNote shown : notes.getProgressNotesIncludingAttachments(patient, null)) {
			noteTitles.add(shown.getTitle());
		}
		assertTrue(noteTitles.contains("Demo note"));

		TodosService todos = model.getService(TodosService.class);
		Todo todo = model.getEntityFactory(Todo.class).newEntityInstance();
		todo.setText("Demo task");
		todos.createTodo(todo, patient);
		boolean found = false;
		for (Todo shown : todos.getTodosIncludingAttachments(patient, null)) {
			// The |= keeps found true once any task matches, whatever follows.
			found |= "Demo task".equals(shown.getText());
		}
		assertTrue(found);

		FavoriteColorCodeService colours = model.getService(FavoriteColorCodeService.class);
		FavoriteColorCode colour = colours.getFavoriteColorCodes().get(0);
		colour.setLabel("Demo colour");
		colours.updateFavoriteColorCode(colour);
		List<String> labels = new ArrayList<String>();
		for (FavoriteColorCode shown : colours.getFavoriteColorCodes()) {
			labels.add(shown.getLabel());
		}
		assertTrue(labels.contains("Demo colour"));

		// The byte values are arbitrary; the check below only needs the same three bytes to come
		// back.
		Binary picture = new EMRBinary();
		picture.setData(new byte[] { 1, 2, 3 });
		patients.setBinaryData(patient, picture);
		assertArrayEquals(new byte[] { 1, 2, 3 }, patients.getBinaryData(patient).getData());

		ImagesService images = model.getService(ImagesService.class);
		ImageGroup album = model.getEntityFactory(ImageGroup.class).newEntityInstance();
		album.setTitle("Demo album");
		images.createImageGroup(album, patient);
		List<String> titles = new ArrayList<String>();
		for (ImageGroup group : images.getImageGroups(patient, null)) {
			titles.add(group.getTitle());
		}
		assertTrue(titles.contains("Demo album"));
	}

	/** A refresh clears nothing from the demo cache. */
	@Test
	public void refreshKeepsTheRecordedDataShown() throws Exception {
		Activity overview = loginAs("AHALE");
		AppRun.waitForPatients(overview);
		// The refresh is triggered by sending the menu item straight to onOptionsItemSelected,
		// without opening the menu.
		overview.onOptionsItemSelected(shadowOf(overview).getOptionsMenu().findItem(R.id.refreshMenuItem));
		// Gives the refresh 1.5 seconds of idling before the lists are compared again.
		AppRun.idleFor(1500);
		assertEquals(LISTS, AppRun.waitForPatientLists(overview));
		assertEquals(PATIENTS, AppRun.waitForPatients(overview));
	}

	/** Demo mode off in the settings: logout, the demo data is removed, the login form asks for the real server's user. */
	@Test
	public void switchingDemoModeOffBringsTheLoginForTheRealServer() throws Exception {
		AppRun.waitForPatients(loginAs("AHALE"));
		AppRun.idleFor(1500);

		// as the settings screen's switch stores it
		app.getPreferences().setDemoMode(false);
		// Gives the preference change time to trigger the logout and start the login screen.
		AppRun.idleFor(1000);

		// A null model shows that the session was shut down.
		assertNull(app.getModel());
		Intent loginAgain = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
		Activity login = AppRun.start(loginAgain).get();
		// The field for another user's login id is present, so the form asks for a server user.
		assertNotNull(login.findViewById(R.id.otherprofile_username));
		// Neither the recorded cache nor the user history is left on disk.
		assertFalse(app.getDatabasePath("unLocalizedCache.db").exists());
		assertFalse(new File(app.getFilesDir(), "user.history").exists());
	}

	// ------------------------------------------------------------------------------------------

	private static Activity loginAs(String userId) throws Exception {
		Activity login = AppRun.launch().get();
		pickUser(login, userId);
		login.findViewById(R.id.loginbutton).performClick();
		return AppRun.awaitOverview(login).get();
	}

	private static void pickUser(Activity login, String userId) {
		ListView users = (ListView) login.findViewById(android.R.id.list);
		for (int row = 0; row < users.getCount(); row++) {
			// Matches on the login id, not on the display name shown in the row.
			if (userId.equals(((UserHistoryEntry) users.getItemAtPosition(row)).getId())) {
				// After the click, idling lets the login screen handle the selection before the
				// caller continues.
				users.performItemClick(users.getChildAt(row), row, users.getItemIdAtPosition(row));
				AppRun.idle();
				return;
			}
		}
		// Reached only when no row carries the given id.
		throw new AssertionError(userId + " is not on the login screen");
	}

	/** Starts the screen the activity (or the application, for EMRApp's detail screen) asked for. */
	private static Activity startNext(Activity from) throws Exception {
		// The activity is checked first. The detail screen is started by the application, so its
		// intent is looked for there when the activity started nothing.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(from.getApplication()).getNextStartedActivity();
		}
		assertNotNull("no screen started", next);
		return AppRun.start(next).get();
	}

	private static void waitForText(final Activity activity, final String text) throws Exception {
		// The description appears in the failure message, for example a quoted text followed by
		// "on" and the activity's simple class name.
		AppRun.idleUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), new AppRun.Condition() {
			public boolean holds() {
				for (String shown : AppRun.texts(activity.getWindow().getDecorView())) {
					// labels put texts together; spaces may be non-breaking
					if (shown.replace('\u00a0', ' ').contains(text)) {
						return true;
					}
				}
				return false;
			}
		});
	}
}
