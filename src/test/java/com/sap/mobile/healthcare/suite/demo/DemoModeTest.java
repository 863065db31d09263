package com.sap.mobile.healthcare.suite.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import com.sap.mobile.healthcare.suite.login.LoginActivity;
import com.sap.mobile.healthcare.suite.login.UserHistoryEntry;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientlist.ClientPatientList;
import com.sap.mobile.healthcare.suite.patientlist.PatientListCollectionAdapter;

/**
 * Issue [M]: demo mode from a fresh install (demo mode is on by default), through the app as it
 * starts on a device (the manifest's EMRApp), on the packaged assets in src/main/assets made by
 * DemoAssetsRecorder; no backend runs.
 */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

	private static final long TIMEOUT = 30000;

	private SuiteFramework app;

	@Before
	public void freshInstall() {
		app = (SuiteFramework) RuntimeEnvironment.getApplication();
		app.getPreferences().setEulaAccepted(true);
	}

	/** The packaged demo users are on the login screen; the password is preset. */
	@Test
	public void demoUsersAppearAndLogInWithThePresetPassword() throws Exception {
		Activity login = launchLogin();
		ListView users = (ListView) login.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < users.getCount(); i++) {
			names.add(((UserHistoryEntry) users.getItemAtPosition(i)).getDisplayName());
		}
		assertTrue(names.toString(), names.contains("Dr. Amelia Hale") && names.contains("Dr. Jonas K. Brandt"));

		pickUser(login, "AHALE");
		assertEquals("password", ((EditText) login.findViewById(R.id.password)).getText().toString());
		login.findViewById(R.id.loginbutton).performClick();

		assertEquals(PatientOverviewActivity.class, awaitOverview(login).getClass());
		assertEquals("AHALE", app.getModel().getUserSession().getUser().getLogin());
	}

	/** Patient lists, patients, the preview and a facet of the detail come from the recorded cache. */
	@Test
	public void patientListsPatientsPreviewAndFacetsShowTheRecordedData() throws Exception {
		Activity overview = loginAs("JBRANDT");
		assertEquals("[Cardiology 3B, Internal Medicine 2A, My patients]", waitForPatientLists(overview).toString());
		assertEquals("[Lindqvist, Marta, Okafor, Daniel]", patientNames(overview).toString());
		ListView patients = patientListView(overview);
		int marta = 0;
		while (!(patients.getAdapter().getItem(marta) instanceof ClientPatient)) {
			marta++;
		}
		patients.performItemClick(null, marta, patients.getAdapter().getItemId(marta));
		Activity preview = startNext(overview);
		waitForText(preview, "Penicillin (Rash)");
		waitForText(preview, "Reason for admission");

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
		assertTrue(titlesOfNotes(notes.getProgressNotesIncludingAttachments(patient, null)).contains("Demo note"));

		TodosService todos = model.getService(TodosService.class);
		Todo todo = model.getEntityFactory(Todo.class).newEntityInstance();
		todo.setText("Demo task");
		todos.createTodo(todo, patient);
		boolean found = false;
		for (Todo shown : todos.getTodosIncludingAttachments(patient, null)) {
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
		waitForPatientLists(overview);
		overview.onOptionsItemSelected(shadowOf(overview).getOptionsMenu().findItem(R.id.refreshMenuItem));
		idleFor(1500);
		assertEquals("[Cardiology 3B, Internal Medicine 2A, My patients]", waitForPatientLists(overview).toString());
		assertEquals("[Lindqvist, Marta, Okafor, Daniel]", patientNames(overview).toString());
	}

	/** Demo mode off in the settings: logout, the demo data is removed, the login form asks for the real server's user. */
	@Test
	public void switchingDemoModeOffBringsTheLoginForTheRealServer() throws Exception {
		Activity overview = loginAs("AHALE");
		waitForPatientLists(overview);
		idleFor(1500);

		app.getPreferences().setDemoMode(false);
		idleFor(1000);

		assertNull(app.getModel());
		Intent loginAgain = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), loginAgain.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, loginAgain).setup().get();
		idle();
		assertNotNull(login.findViewById(R.id.otherprofile_username));
		assertFalse(app.getDatabasePath("unLocalizedCache.db").exists());
		assertFalse(new File(app.getFilesDir(), "user.history").exists());
	}

	// ------------------------------------------------------------------------------------------

	private Activity launchLogin() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		return login;
	}

	private Activity loginAs(String userId) throws Exception {
		Activity login = launchLogin();
		pickUser(login, userId);
		login.findViewById(R.id.loginbutton).performClick();
		return awaitOverview(login);
	}

	private static void pickUser(Activity login, String userId) {
		ListView users = (ListView) login.findViewById(android.R.id.list);
		for (int row = 0; row < users.getCount(); row++) {
			if (userId.equals(((UserHistoryEntry) users.getItemAtPosition(row)).getId())) {
				users.performItemClick(users.getChildAt(row), row, users.getItemIdAtPosition(row));
				idle();
				return;
			}
		}
		throw new AssertionError(userId + " is not on the login screen");
	}

	private static Activity awaitOverview(final Activity login) throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil("the patient overview", new Condition() {
			public boolean holds() {
				started[0] = shadowOf(login).getNextStartedActivity();
				return started[0] != null;
			}
		});
		Activity overview = Robolectric.buildActivity(PatientOverviewActivity.class, started[0]).setup().get();
		idle();
		return overview;
	}

	/** The names of the patient lists the action bar offers, once the list's patients are shown. */
	private static List<String> waitForPatientLists(final Activity overview) throws Exception {
		final ActionBar actionBar = overview.getActionBar();
		idleUntil("the patient lists", new Condition() {
			public boolean holds() {
				try {
					return actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && actionBar.getNavigationItemCount() > 0
							&& patientListView(overview).getAdapter().getCount() > 0;
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		List<String> names = new ArrayList<String>();
		for (View view : allViews(overview.getWindow().getDecorView())) {
			if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() instanceof PatientListCollectionAdapter) {
				AdapterView<?> navigation = (AdapterView<?>) view;
				for (int i = 0; i < navigation.getCount(); i++) {
					names.add(((ClientPatientList) navigation.getItemAtPosition(i)).getName());
				}
			}
		}
		return names;
	}

	private static List<String> titlesOfNotes(List<ProgressNote> notes) {
		List<String> titles = new ArrayList<String>();
		for (ProgressNote note : notes) {
			titles.add(note.getTitle());
		}
		return titles;
	}

	private static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		for (View view : allViews(activity.getWindow().getDecorView())) {
			if (view instanceof TextView && view.isShown()) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	/** The patients' ListView; Robolectric's TabHost shadow does not attach the tab content to the window. */
	private static ListView patientListView(Activity overview) throws Exception {
		Object fragment = overview.getFragmentManager().findFragmentById(R.id.patientListFragment);
		Field field = fragment.getClass().getDeclaredField("patientListView");
		field.setAccessible(true);
		return (ListView) field.get(fragment);
	}

	/** The names of the patients the patient list shows. */
	private static List<String> patientNames(Activity overview) throws Exception {
		ListAdapter patients = patientListView(overview).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < patients.getCount(); i++) {
			if (patients.getItem(i) instanceof ClientPatient) {
				names.add(((ClientPatient) patients.getItem(i)).getNameLabel());
			}
		}
		return names;
	}

	private static Activity startNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			next = shadowOf(from.getApplication()).getNextStartedActivity();
		}
		assertNotNull("no activity started", next);
		Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		idle();
		return started;
	}

	private static void waitForText(final Activity activity, final String text) throws Exception {
		try {
			idleUntil("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Condition() {
				public boolean holds() {
					return shows(activity, text);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", shown: " + texts(activity));
		}
	}

	/** Whether a shown text holds the given text (labels may put it with other words, spaces may be non-breaking). */
	private static boolean shows(Activity activity, String text) {
		for (String shown : texts(activity)) {
			if (shown.replace('\u00a0', ' ').contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static List<View> allViews(View view) {
		List<View> views = new ArrayList<View>();
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views.addAll(allViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return views;
	}

	private interface Condition {
		boolean holds();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	private static void idleUntil(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
