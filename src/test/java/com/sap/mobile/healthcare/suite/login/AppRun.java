package com.sap.mobile.healthcare.suite.login;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import android.app.ActionBar;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientlist.ClientPatientList;
import com.sap.mobile.healthcare.suite.patientlist.PatientListCollectionAdapter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;

/**
 * Starts the app as a device starts it, for the login tests and the start command (AppStart): the
 * stand-in backend (stubs/server) on a free loopback port, the app's settings pointed at it, and
 * the activity the manifest names as MAIN/LAUNCHER. The application object is the manifest's,
 * created by Robolectric.
 */
public final class AppRun {

	/** A data file for the stand-in other than the shipped one: -Dstub.data=FILE. */
	public static final String DATA_PROPERTY = "stub.data";
	/**
	 * Relative path, resolved against the working directory the tests run in.
	 */
	public static final String DEFAULT_DATA = "stubs/server/data.xml";
	/**
	 * Sent as the backend client id by pointAt.
	 */
	public static final String CLIENT_ID = "100";

	/** How long a test waits for the app's background work, in milliseconds. */
	private static final long TIMEOUT = 30000;
	/** Time the main looper's clock moves on per step while waiting (frames, delayed posts). */
	private static final long STEP = 20;

	static {
		// A spinner selection is reported once, after layout, as on a device (Robolectric's own
		// spinner would report it at once as well, so the patient lists were loaded twice).
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	private AppRun() {
	}

	/** Starts the stand-in backend; returns its root URL. */
	public static String startServer() throws Exception {
		// The stub.data system property, when set, replaces the shipped file.
		return StubServer.start(new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)), 0);
	}

	/**
	 * Starts the stand-in on a copy of the shipped data file with texts replaced (pairs: each text,
	 * which must be in the file, then its replacement); returns its root URL.
	 */
	public static String startServerReplacing(String... replacements) throws Exception {
		String data = new String(Files.readAllBytes(new File(DEFAULT_DATA).toPath()), StandardCharsets.UTF_8);
		// Replacements must come in pairs: an odd count reads past the end of the array. Each pair
		// works on the text left by the pairs before it, and String.replace changes every
		// occurrence, not only the first.
		for (int i = 0; i < replacements.length; i += 2) {
			// A text missing from the file fails at once, instead of starting a server on
			// unchanged data.
			if (!data.contains(replacements[i])) {
				throw new AssertionError("The shipped data has no " + replacements[i]);
			}
			data = data.replace(replacements[i], replacements[i + 1]);
		}
		File file = File.createTempFile("stub-data", ".xml");
		// The copy lives for the JVM's run; the stub server reads it after this method returns.
		file.deleteOnExit();
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		return StubServer.start(file, 0);
	}

	public static SuiteFramework app() {
		return (SuiteFramework) RuntimeEnvironment.getApplication();
	}

	/** Server URL and client id of the stand-in, demo mode off, through the app's own preferences. */
	public static void pointAt(String rootUrl) {
		Preferences preferences = app().getPreferences();
		preferences.setDemoMode(false);
		preferences.setBackendUrl(rootUrl);
		preferences.setBackendClientId(CLIENT_ID);
	}

	/** Launches the manifest's MAIN/LAUNCHER activity, as the home screen does. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		// setPackage keeps the resolution to this app, so whatever activity the manifest marks
		// MAIN/LAUNCHER is the one started.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
		if (launcher == null) {
			throw new IllegalStateException("The manifest names no MAIN/LAUNCHER activity.");
		}
		Intent intent = new Intent(main).setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start, resume and visible; idle() then runs
		// what that posted.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller;
	}

	/** Starts the activity an intent the app sent names, as the platform does. */
	public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
		// The intent must name a component. An implicit intent has none, and the call fails here.
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
		idle();
		return controller;
	}

	/** Lets the main looper's clock run on for a few frames, so the screen is laid out and drawn. */
	public static void settle() {
		for (int i = 0; i < 10; i++) {
			// 10 steps of 20 ms move the looper clock 200 ms. No wall-clock time passes, so
			// background threads get no time to run.
			shadowOf(Looper.getMainLooper()).idleFor(STEP, TimeUnit.MILLISECONDS);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background work run on for a while. */
	public static void idleFor(long millis) throws InterruptedException {
		// Bounded by wall-clock time. A value of 0 or less runs nothing.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(STEP, TimeUnit.MILLISECONDS);
			// The sleep gives the app's background threads real time; the looper step alone would
			// not.
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds();
	}

	/**
	 * Runs the main looper until the condition holds; the app's AsyncTasks work on background
	 * threads and post their results to it.
	 */
	public static void idleUntil(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(STEP, TimeUnit.MILLISECONDS);
			// Checked after each step and before the timeout check, so the condition gets one last
			// look before the failure.
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * The texts of the shown TextViews (and so Buttons, EditTexts; hints in brackets) and web
	 * pages under a view, in order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// An invisible view hides its whole subtree; its children are not visited.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			// Robolectric draws no web pages; the text of the page the view was given stands in.
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
			if (page != null) {
				// The head is dropped and every tag becomes a space, then the whitespace
				// collapses. For example, "<p>A</p><p>B</p>" gives "[page] A B".
				texts.add("[page] " + page.data.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ")
						.replaceAll("\\s+", " ").trim());
			}
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence text = textView.getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (textView.getHint() != null) {
				texts.add("[" + textView.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	public static void fillForm(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.otherprofile_username)).setText(user);
		((EditText) login.findViewById(R.id.otherprofile_password)).setText(password);
	}

	public static ActivityController<? extends Activity> loginWithForm(Activity login, String user, String password)
			throws Exception {
		fillForm(login, user, password);
		login.findViewById(R.id.otherprofile_loginbutton).performClick();
		return awaitOverview(login);
	}

	/** Waits for the login to start the next screen, and starts it. */
	public static ActivityController<? extends Activity> awaitOverview(final Activity login) throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil("the patient overview", new Condition() {
			public boolean holds() {
				// getNextStartedActivity removes the intent from the shadow's queue, so it is kept
				// in the array. An anonymous class can only write through a final reference.
				started[0] = shadowOf(login).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return start(started[0]);
	}

	/** Waits for the action bar's list navigation; returns the names of the lists it offers. */
	public static List<String> waitForPatientLists(Activity overview) throws Exception {
		final ActionBar actionBar = overview.getActionBar();
		idleUntil("the patient lists", new Condition() {
			public boolean holds() {
				// The list mode alone is not enough; the lists arrive later than the mode is set.
				return actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST && actionBar.getNavigationItemCount() > 0;
			}
		});
		AdapterView<?> navigation = findAdapterView(overview.getWindow().getDecorView(), PatientListCollectionAdapter.class);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < navigation.getCount(); i++) {
			// Every item of the navigation adapter is taken as a ClientPatientList.
			names.add(((ClientPatientList) navigation.getItemAtPosition(i)).getName());
		}
		return names;
	}

	/**
	 * Waits for the patients of the selected list; returns their names. (Robolectric's TabHost
	 * keeps tab contents out of the view tree, so the list is taken from the current tab.)
	 */
	public static List<String> waitForPatients(Activity overview) throws Exception {
		final TabHost tabs = (TabHost) overview.findViewById(R.id.patientListFilterTabHost);
		idleUntil("the patients", new Condition() {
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

	public static AdapterView<?> findAdapterView(View view, Class<?> adapterClass) {
		// Depth first, in child order; the first match wins. Returns null when no view has such an
		// adapter.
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

	// ~ Menus and the settings screens (settings, settings import and support job tests) ===========

	/** Selects an item of the activity's options menu, as a tap on it does: the real MenuItem. */
	public static void clickMenuItem(Activity activity, int itemId) {
		// The action bar builds the menu on a later frame.
		settle();
		android.view.Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			// Robolectric keeps the menu only of activities that pass it on to Activity's own
			// onCreateOptionsMenu; for the others it is built as the platform builds it.
			menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
		}
		android.view.MenuItem item = menu.findItem(itemId);
		// A hidden item counts as missing, as it cannot be tapped.
		if (item == null || !item.isVisible()) {
			throw new AssertionError("The menu shows no item " + itemId);
		}
		activity.onOptionsItemSelected(item);
		settle();
	}

	/** Starts the activity this activity started last, as the platform does. */
	public static ActivityController<? extends Activity> startNext(Activity activity) throws ClassNotFoundException {
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("No activity was started from " + activity.getClass().getSimpleName());
		}
		return start(next);
	}

	/** Waits for the application (not an activity) to start an activity; returns its intent. */
	public static Intent awaitStartedByApp(String what) throws InterruptedException {
		final Intent[] started = new Intent[1];
		idleUntil(what, new Condition() {
			public boolean holds() {
				started[0] = shadowOf(app()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Taps a header of the settings screen; its settings are shown. */
	public static void clickHeader(android.preference.PreferenceActivity settings, int position) {
		ListView headers = settings.getListView();
		headers.performItemClick(headers.getChildAt(position), position, headers.getItemIdAtPosition(position));
		settle();
	}

	/** Taps a setting of the shown settings screen. */
	public static android.preference.Preference clickPreference(Activity settings, String key) {
		android.preference.PreferenceFragment fragment = null;
		for (android.app.Fragment f : settings.getFragmentManager().getFragments()) {
			// When several settings fragments are visible, the last one in the manager's list is
			// used.
			if (f instanceof android.preference.PreferenceFragment && f.isVisible()) {
				fragment = (android.preference.PreferenceFragment) f;
			}
		}
		if (fragment == null) {
			throw new AssertionError("No settings are shown");
		}
		android.preference.Preference preference = fragment.findPreference(key);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compared by identity. A key without a preference gives null, matches no row, and
			// ends in the assertion below.
			if (list.getAdapter().getItem(i) == preference) {
				// Converts the adapter position into the index among the laid-out rows.
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				settle();
				return preference;
			}
		}
		throw new AssertionError("The settings shown have no " + key);
	}

	/** Taps a text setting, types the text into its dialog and confirms it. */
	public static void enterText(Activity settings, String key, String text) {
		// The key must name an EditTextPreference; any other type fails with a ClassCastException.
		// The dialog exists only after the click.
		android.preference.EditTextPreference preference = (android.preference.EditTextPreference) clickPreference(settings, key);
		preference.getEditText().setText(text);
		((android.app.AlertDialog) preference.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** What the app wrote to its category log files, as the support file upload finds them. */
	public static String categoryLog() {
		StringBuilder log = new StringBuilder();
		try {
			for (com.sap.mobile.healthcare.util.logging.SAPLogFile file : com.sap.mobile.healthcare.util.logging.SAPLogManager.getFiles()) {
				if (file.getType() == com.sap.mobile.healthcare.util.logging.SAPLogFile.SAPLogFileType.LOG) {
					// Only files of type LOG are read, each decoded as UTF-8 and appended in the
					// order getFiles returns them.
					log.append(new String(file.getContent(), "UTF-8"));
				}
			}
		} catch (java.io.IOException e) {
			// A read failure fails the test instead of returning a partial log.
			throw new AssertionError(e);
		}
		return log.toString();
	}

	// ------------------------------------------------------------------------------------------
	// The patient detail (tablet: @Config(qualifiers = "xlarge-land")), for the detail and the
	// capture job tests.

	/**
	 * Logs the user in from the launcher (licence agreement accepted), taps the index-th patient of
	 * the overview's list and opens the patient detail from the patient header; the
	 * detail's first facet is shown.
	 */
	public static ActivityController<? extends Activity> loginAndOpenPatientDetail(String user, String password,
			int index) throws Exception {
		app().getPreferences().setEulaAccepted(true);
		Activity login = launch().get();
		Activity overview = loginWithForm(login, user, password).get();
		selectPatient(overview, index);
		return openPatientDetail(overview);
	}

	/**
	 * Taps the index-th patient (counting patients only, as waitForPatients lists them) of the
	 * overview's current list and waits for the patient's time intervals; returns that patient.
	 */
	public static ClientPatient selectPatient(Activity overview, int index) throws Exception {
		waitForPatients(overview);
		// (The list is taken from the current tab, as in waitForPatients.)
		ListView patients = (ListView) ((TabHost) overview.findViewById(R.id.patientListFilterTabHost)).getCurrentView();
		Adapter adapter = patients.getAdapter();
		for (int row = 0, seen = 0; row < adapter.getCount(); row++) {
			// Short-circuit: seen is counted only for patient rows, so index 0 is the first
			// patient whatever rows come before it.
			if (adapter.getItem(row) instanceof ClientPatient && seen++ == index) {
				final ClientPatient patient = (ClientPatient) adapter.getItem(row);
				patients.performItemClick(null, row, adapter.getItemId(row));
				// the overview fetches the patient's time intervals; the detail then starts on the first
				idleUntil("the time intervals of the patient", new Condition() {
					public boolean holds() {
						// The detail is only opened once the intervals are set.
						return patient.getTimeIntervals() != null;
					}
				});
				settle();
				return patient;
			}
		}
		throw new AssertionError("The list has no patient " + index);
	}

	/**
	 * Taps the overview's patient header (tablet layout), starts the patient detail the app asked
	 * for and waits until it shows a facet.
	 */
	public static ActivityController<? extends Activity> openPatientDetail(Activity overview) throws Exception {
		// Found only in the tablet layout; otherwise the fragment is null and the click fails.
		Fragment header = overview.getFragmentManager().findFragmentById(R.id.patientHeaderFragment);
		header.getView().performClick();
		return awaitPatientDetail();
	}

	/** Starts the patient detail the app asked for (a click in the overview) and waits for its facet. */
	public static ActivityController<? extends Activity> awaitPatientDetail() throws Exception {
		final Intent[] started = new Intent[1];
		idleUntil("the patient detail to be started", new Condition() {
			public boolean holds() {
				// The detail is started by the application, not by the overview.
				started[0] = shadowOf(app()).getNextStartedActivity();
				return started[0] != null;
			}
		});
		ActivityController<? extends Activity> detail = start(started[0]);
		final Activity activity = detail.get();
		idleUntil("a facet in the patient detail", new Condition() {
			public boolean holds() {
				Fragment facet = activity.getFragmentManager().findFragmentById(R.id.facet_content);
				return facet != null && facet.getView() != null;
			}
		});
		settle();
		return detail;
	}

	/**
	 * Taps the facet with the given id in the detail's navigation list and waits until its
	 * fragment is shown; returns it.
	 */
	public static Fragment showFacet(Activity detail, String facetId) throws Exception {
		final ListView navigation = (ListView) detail.findViewById(R.id.facetnav_listview);
		int position = -1;
		for (int i = 0; i < navigation.getCount(); i++) {
			// When ids repeat, the last matching row is used.
			if (facetId.equals(((FacetDescriptor) navigation.getItemAtPosition(i)).getId())) {
				position = i;
			}
		}
		if (position < 0) {
			throw new AssertionError("The navigation lists no facet " + facetId);
		}
		final FacetDescriptor descriptor = (FacetDescriptor) navigation.getItemAtPosition(position);
		navigation.performItemClick(navigation.getChildAt(position - navigation.getFirstVisiblePosition()), position,
				navigation.getItemIdAtPosition(position));
		final FragmentManager fragments = detail.getFragmentManager();
		// The wait compares with == against the fragment shown in facet_content. It passes only if
		// the factory returns the same instance the app put there for this descriptor; otherwise
		// it times out.
		final Fragment facet = (Fragment) app().getFacetFactory().createFacet(descriptor);
		idleUntil("the facet " + facetId, new Condition() {
			public boolean holds() {
				return fragments.findFragmentById(R.id.facet_content) == facet && facet.getView() != null;
			}
		});
		settle();
		return facet;
	}

	// ~ Facet screens (documents and record facets job tests) ====================================

	/** Shows the facet and waits until it shows the text. */
	public static Fragment awaitFacetText(Activity detail, String facetId, final String text) throws Exception {
		final Fragment facet = showFacet(detail, facetId);
		idleUntil("\"" + text + "\" in " + facetId, new Condition() {
			public boolean holds() {
				View view = facet.getView();
				ListView list = view == null ? null : (ListView) view.findViewById(com.sap.mobile.healthcare.emr.R.id.list);
				// texts() is matched by whole-string equality; web page texts carry the "[page] "
				// prefix and so never match here.
				return view != null && (texts(view).contains(text) || list != null && rowTexts(list).contains(text));
			}
		});
		settle();
		return facet;
	}

	/** The first lines (titles) of the cards a grid shows. */
	public static List<String> titles(android.widget.GridView grid) {
		List<String> titles = new ArrayList<String>();
		// Only the cards laid out now are read, not every item of the adapter.
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(com.sap.mobile.healthcare.emr.R.id.titleTextView)).getText().toString());
		}
		return titles;
	}

	public static List<String> items(android.widget.Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			// String.valueOf turns a null item into "null".
			items.add(String.valueOf(spinner.getItemAtPosition(i)));
		}
		return items;
	}

	public static void select(android.widget.Spinner spinner, String item) {
		spinner.setSelection(items(spinner).indexOf(item));
		settle();
	}

	/** The texts of all rows of a list, as the user sees them when scrolling through it. */
	public static List<String> rowTexts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Every row is built from the adapter with no recycled view, so rows scrolled out of
			// sight are included.
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	// ~ The detail's navigation (patient detail and facet navigation job tests) ===================

	/** Logs Dr. Hale in from the launcher (licence agreement accepted) and selects the index-th patient. */
	public static Activity overviewWithPatient(int index) throws Exception {
		app().getPreferences().setEulaAccepted(true);
		Activity login = launch().get();
		// Uses the login form, not the demo user list.
		Activity overview = loginWithForm(login, "AHALE", "Welcome1").get();
		selectPatient(overview, index);
		return overview;
	}

	/** The detail's facet navigation list. */
	public static ListView navigation(Activity detail) {
		return (ListView) detail.findViewById(R.id.facetnav_listview);
	}

	/** The ids of the facets the navigation lists, in its order. */
	public static List<String> facetIds(ListView navigation) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < navigation.getCount(); i++) {
			ids.add(((FacetDescriptor) navigation.getItemAtPosition(i)).getId());
		}
		return ids;
	}

	/** The facet the detail shows. */
	public static Fragment shownFacet(Activity detail) {
		return detail.getFragmentManager().findFragmentById(R.id.facet_content);
	}
}
