package com.sap.mobile.healthcare.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.capture.photo.activity.CameraActivity;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.favoritecolorcode.FavoriteColorCodeActivity;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.LoginActivity;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.model.FavoriteColor;

/**
 * The patient overview jobs that need the patient header beside the list (a tablet):
 * header and preview of the selected patient, refresh, favourite colour codes, patient picture.
 * Each test logs in from the login screen against the stand-in backend (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class PatientOverviewTabletJobsTest {

	/**
	 * Set before every test, and reset by the birthdate test when it restarts the server;
	 * serverCall builds its URLs from it, so it must name the server that is running now.
	 */
	private static String rootUrl;

	/** A fresh stand-in for each test, as the tests change what it stores. */
	@Before
	public void startServerAndPointAppAtIt() throws Exception {
		// The app must be pointed at the new server before any activity launches, or the login
		// goes to the previous test's URL.
		rootUrl = AppRun.startServer();
		AppRun.pointAt(rootUrl);
		// With the licence marked accepted, logging in goes straight from the login form to the
		// overview.
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@After
	public void stopServer() {
		// Stopped after every test so the next @Before can start one with unchanged data.
		StubServer.stop();
	}

	@Test
	public void selectingAPatientShowsHeaderPillsAndPreview() throws Exception {
		Activity overview = logInAsHale().get();
		View header = overview.getFragmentManager().findFragmentById(R.id.patientHeaderFragment).getView();

		// The first patient is selected on its own (setting "select patient", on by default).
		awaitHeader(overview, "Lindqvist, Marta");
		assertEquals("Cri", text(header, R.id.statuscolorcode_button));
		assertEquals(View.GONE, header.findViewById(R.id.private_patient_button).getVisibility());
		// The attention pill shows only for the first patient; the check at 102 expects it gone
		// for the second.
		header.findViewById(R.id.attention_button).performClick();
		assertTrue(header.findViewById(R.id.patientheader_attention_message_layout).isShown());
		assertEquals(overview.getString(R.string.patient_header_pill_warning_text),
				text(header, R.id.patientheader_attention_message_textview));

		clickPatient(overview, "Okafor, Daniel");
		awaitHeader(overview, "Okafor, Daniel");
		assertEquals("Community-acquired pneumonia", text(header, R.id.patientheader_secondline));
		assertEquals(View.GONE, header.findViewById(R.id.attention_button).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.patientheader_attention_message_layout).getVisibility());

		// Each pill slides its message in, which goes again after a few seconds.
		header.findViewById(R.id.private_patient_button).performClick();
		assertTrue(header.findViewById(R.id.patientheader_private_message_layout).isShown());
		assertEquals(overview.getString(R.string.patient_header_pill_insurrance_private),
				text(header, R.id.patientheader_private_message_textview));
		assertEquals("Obs", text(header, R.id.statuscolorcode_button));
		header.findViewById(R.id.statuscolorcode_button).performClick();
		assertTrue(header.findViewById(R.id.patientheader_statuscolorcode_message_layout).isShown());
		assertEquals("Under observation", text(header, R.id.patientheader_statuscolorcode_message_textview));
		// Repeated settling lets the delayed hide of both messages run before the visibility
		// checks below.
		for (int i = 0; i < 20; i++) {
			AppRun.settle();
		}
		assertEquals(View.GONE, header.findViewById(R.id.patientheader_private_message_layout).getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.patientheader_statuscolorcode_message_layout).getVisibility());

		// The preview: allergies and risks first, then each facet with its preview rows.
		// Each facet loads its preview on its own: wait for each one the test reads.
		awaitPreview(overview, "Documents", "Chest CT");
		awaitPreview(overview, "Clinical Orders", "Blood cultures x2");
		List<String> preview = awaitPreview(overview, "Progress Notes",
				"Fever falling, switch to oral antibiotics on day 3 if afebrile.");
		// Allergies and risks come first whatever order the facets finish loading in.
		assertEquals("Allergies and risks", preview.get(0));
		assertTrue(preview.toString(), preview.contains("Peanuts (Anaphylaxis)"));
		assertTrue(preview.toString(), preview.contains("Infectious (droplet isolation)"));
		// A row must come after its own facet heading, not just anywhere in the list.
		assertTrue(preview.toString(), preview.indexOf("Documents") < preview.indexOf("Chest CT"));
	}

	@Test
	public void aPatientWithoutBirthdateShowsNoAgeOrDate() throws Exception {
		// "0000-00-00" is the backend's missing birthdate
		StubServer.stop();
		// Stops the usual server and starts one whose data has the birthdate replaced; rootUrl is
		// updated so serverCall reaches this server too.
		rootUrl = AppRun.startServerReplacing("Birthdate=\"1958-03-14\"", "Birthdate=\"0000-00-00\"");
		// Must follow the restart, as the port changes.
		AppRun.pointAt(rootUrl);
		Activity overview = logInAsHale().get();

		awaitHeader(overview, "Lindqvist, Marta");
		// The header keeps a placeholder for age and birthdate; the list row at 142 drops them and
		// keeps only the sex sign.
		assertEquals("Lindqvist, Marta (\u2640 | n/a | n/a)", text(overview, R.id.patientheader_name));
		assertEquals("Lindqvist, Marta (\u2640)", text(rowOf(overview, "Lindqvist, Marta"), R.id.patient_name));
	}

	@Test
	public void favouriteColourCodesAreSetRelabelledStoredAndShown() throws Exception {
		ActivityController<? extends Activity> overview = logInAsHale();
		awaitHeader(overview.get(), "Lindqvist, Marta");
		// Before the edit the patient has one stripe only.
		assertEquals(Arrays.asList(FavoriteColor.YELLOW), stripes(rowOf(overview.get(), "Lindqvist, Marta")));

		// Menu "Favorite Colors": add blue, rename purple.
		ActivityController<? extends Activity> screen = startFrom(overview, R.id.menu_favorite, FavoriteColorCodeActivity.class);
		final Activity favorites = screen.get();
		// The rows are looked up and clicked only once the colour list is on screen.
		AppRun.idleUntil("the colour codes", new AppRun.Condition() {
			public boolean holds() {
				return favorites.findViewById(R.id.favoriteLayout1).isShown();
			}
		});
		View blue = favorites.findViewById(R.id.relativeLayout3_ref);
		View purple = favorites.findViewById(R.id.relativeLayout4_ref);
		blue.findViewById(R.id.colorBlock1).performClick();
		purple.findViewById(R.id.colorEditButton1).performClick();
		((EditText) purple.findViewById(R.id.colorEdit1)).setText("Discharge today");
		favorites.findViewById(R.id.buttonOK).performClick();
		// OK closes the screen at once; storing runs in the background, hence the wait that
		// follows.
		assertTrue(favorites.isFinishing());

		// Both the relabelling and the patient's new code must have reached the server before the
		// codes are read back.
		AppRun.idleUntil("the stand-in to store the codes", new AppRun.Condition() {
			public boolean holds() {
				return "Discharge today".equals(serverValue("FavoriteColorCodeTypeCollection('PURPLE')", "Label"))
						&& serverValue("PatientCollection('P1')", "FavoriteColorCode").contains("BLUE");
			}
		});
		// Sorted so the check does not depend on the order the server stores the codes in.
		assertEquals(Arrays.asList("BLUE", "YELLOW"), sortedCodes(serverValue("PatientCollection('P1')", "FavoriteColorCode")));

		// Back on the overview, the list and the header show the new stripes.
		screen.pause().stop().destroy();
		overview.resume();
		AppRun.settle();
		// Order here is stripe order (fav1 to fav4), which need not match the sorted server order
		// above.
		List<FavoriteColor> expected = Arrays.asList(FavoriteColor.YELLOW, FavoriteColor.BLUE);
		assertEquals(expected, stripes(rowOf(overview.get(), "Lindqvist, Marta")));
		assertEquals(expected, stripes(overview.get().findViewById(R.id.patientheader_favorites)));
	}

	@Test
	public void patientPictureIsTakenUploadedAndRemoved() throws Exception {
		final ActivityController<? extends Activity> overview = logInAsHale();
		awaitHeader(overview.get(), "Lindqvist, Marta");
		// The upload is detected by the stored photo no longer equalling these bytes.
		final byte[] shippedPhoto = serverRead("PatientCollection('P1')/$value");

		// Menu "Take Patient Picture": the camera screen, named for the patient; the shutter. The
		// device has a camera, and Robolectric's camera stands in for it: the test plays the device's
		// part by creating the preview surface and reporting the focus; the camera then delivers
		// its picture.
		shadowOf(overview.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ActivityController<? extends Activity> camera = startFrom(overview, R.id.menu_picture, CameraActivity.class);
		assertTrue(AppRun.texts(camera.get().getWindow().getDecorView()).get(0).startsWith("Lindqvist, Marta"));
		SurfaceView preview = (SurfaceView) ((ViewGroup) camera.get().findViewById(R.id.camera_preview)).getChildAt(0);
		// Every registered callback gets surfaceCreated, as it would when a real surface appears;
		// the camera starts its preview only after that.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		camera.get().findViewById(R.id.button_camera_capture).performClick();
		// Reads the activity's private field named "camera"; renaming that field breaks this test.
		Camera device = ReflectionHelpers.getField(camera.get(), "camera");
		// A successful focus makes the activity take the picture and finish.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertTrue(camera.get().isFinishing());
		returnResult(camera, overview);

		AppRun.idleUntil("the stand-in to receive the picture", new AppRun.Condition() {
			public boolean holds() {
				try {
					return !Arrays.equals(shippedPhoto, serverRead("PatientCollection('P1')/$value"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		// The header bitmap is the one the app made from the taken picture.
		final Bitmap taken = headerImage(overview.get());
		assertEquals(150, taken.getWidth());
		// The list's patient holds the very bitmap the header shows, so an identity check is used.
		assertSame(taken, patientOf(overview.get(), "Lindqvist, Marta").getImage());

		// Menu "Remove Patient Picture": an empty picture goes up, the unknown person shows.
		AppRun.clickMenuItem(overview.get(), R.id.menu_remove_picture);
		// Waits on identity: the header must hold a different bitmap than the taken one.
		AppRun.idleUntil("the picture to be removed", new AppRun.Condition() {
			public boolean holds() {
				return headerImage(overview.get()) != taken;
			}
		});
		// Removal uploads a zero-length picture rather than deleting the media.
		assertEquals(0, serverRead("PatientCollection('P1')/$value").length);
		assertEquals(R.drawable.unknownperson, shadowOf(headerImage(overview.get())).getCreatedFromResId());
	}

	@Test
	public void refreshReloadsListHeaderAndPreviewFromTheServer() throws Exception {
		final ActivityController<? extends Activity> overview = logInAsHale();
		awaitHeader(overview.get(), "Lindqvist, Marta");
		awaitPreview(overview.get(), "Documents", "Echocardiography report");

		// Another device changes the patient's codes; the overview still shows what it has cached.
		serverCall("POST", "UpdateFavoriteColorCode?PatientId='P1'&FavoriteColorCode='GREEN;PURPLE'");
		// Still the cached code, proving the list has not reloaded yet.
		assertEquals(Arrays.asList(FavoriteColor.YELLOW), stripes(rowOf(overview.get(), "Lindqvist, Marta")));

		// Menu "Refresh": the cache is emptied and list, header and preview load again.
		AppRun.clickMenuItem(overview.get(), R.id.refreshMenuItem);
		final List<FavoriteColor> expected = Arrays.asList(FavoriteColor.GREEN, FavoriteColor.PURPLE);
		AppRun.idleUntil("the refreshed list", new AppRun.Condition() {
			public boolean holds() {
				return expected.equals(stripes(rowOf(overview.get(), "Lindqvist, Marta")));
			}
		});
		awaitHeader(overview.get(), "Lindqvist, Marta");
		assertEquals(expected, stripes(overview.get().findViewById(R.id.patientheader_favorites)));
		List<String> preview = awaitPreview(overview.get(), "Documents", "Echocardiography report");
		assertEquals("Allergies and risks", preview.get(0));
	}

	@Test
	public void loggingOutWhileThePatientListLoadsShowsTheLoginScreen() throws Exception {
		// With the confirmation off, Back logs out without a dialog.
		PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit()
				.putBoolean("preferences_client_confirmlogout", false).commit();
		Activity login = AppRun.launch().get();
		AppRun.fillForm(login, "AHALE", "Welcome1");
		login.findViewById(R.id.otherprofile_loginbutton).performClick();
		Activity overview = AppRun.awaitOverview(login).get();
		final LoaderManager loaders = overview.getFragmentManager().findFragmentById(R.id.patientListFragment)
				.getLoaderManager();
		AppRun.idleUntil("the patients' load", new AppRun.Condition() {
			public boolean holds() {
				// Loader 0 is the patient list loader; it exists once the load has begun.
				return loaders.getLoader(0) != null;
			}
		});
		// The patients have come from the server; the screen gets them only after the logout's
		// background work (the main thread runs nothing meanwhile).
		List<?> loaded;
		// Reads the loader's private field "loadedPatients"; the test thread sleeps rather than
		// idling the main looper, so the result is fetched but not yet delivered.
		while ((loaded = ReflectionHelpers.getField(loaders.getLoader(0), "loadedPatients")) == null || loaded.isEmpty()) {
			Thread.sleep(10);
		}
		// Back logs out (no confirmation); the logout task's background work ends before what is
		// queued after it on the same executor.
		overview.onBackPressed();
		// The serial executor runs tasks in submission order, so this latch opens only after the
		// logout task's background work has finished.
		final CountDownLatch loggedOut = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				loggedOut.countDown();
			}
		});
		loggedOut.await();
		Intent next = AppRun.awaitStartedByApp("the login screen");
		// Lets the held-back patient delivery reach the logged-out screen before the test ends.
		AppRun.idleFor(1000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aPatientPickedWhileThePreviewLoadsGetsOnePreview() throws Exception {
		Activity overview = logInAsHale().get();
		// The first patient is selected on its own; another is picked before its preview is in.
		awaitHeader(overview, "Lindqvist, Marta");
		// Picked before the first patient's preview has loaded.
		clickPatient(overview, "Okafor, Daniel");
		awaitPreview(overview, "Documents", "Chest CT");
		// The first patient's loads, had they gone on, have ended by now.
		AppRun.idleFor(1000);
		// Read again after idling so any rows appended late are included.
		List<String> preview = awaitPreview(overview, "Documents", "Chest CT");
		for (String section : Arrays.asList("Summary", "Documents", "Images", "Clinical Orders")) {
			// Each section exactly once: a second load for the first patient would duplicate
			// headings.
			assertEquals(preview.toString(), 1, java.util.Collections.frequency(preview, section));
		}
		// This row belongs only to the first patient, so its presence would mean a stale load
		// landed.
		assertFalse(preview.toString(), preview.contains("Echocardiography report"));
	}

	// ------------------------------------------------------------------------------------------

	/** The result the finished activity set goes back to the activity that started it. */
	private static void returnResult(ActivityController<? extends Activity> finished,
			ActivityController<? extends Activity> caller) {
		// Taken before the finished activity is destroyed, so the result is matched to the request
		// that started it.
		Intent request = shadowOf(caller.get()).getNextStartedActivityForResult().intent;
		finished.pause().stop().destroy();
		shadowOf(caller.get()).receiveResult(request, shadowOf(finished.get()).getResultCode(),
				shadowOf(finished.get()).getResultIntent());
		// Resumed only after receiveResult, as onActivityResult runs before onResume.
		caller.resume();
		AppRun.settle();
	}

	private static Bitmap headerImage(Activity overview) {
		// Fails with a ClassCastException if the header shows anything but a bitmap drawable.
		return ((BitmapDrawable) ((ImageView) overview.findViewById(R.id.patientheader_image)).getDrawable()).getBitmap();
	}

	private static ClientPatient patientOf(Activity overview, String name) {
		// The cast holds because positionOf returns only positions of ClientPatient items.
		return (ClientPatient) patientList(overview).getAdapter().getItem(positionOf(overview, name));
	}

	/** Picks the menu item and starts the activity it opens, which must be of the given class. */
	private static ActivityController<? extends Activity> startFrom(ActivityController<? extends Activity> overview,
			int menuItem, Class<? extends Activity> expected) throws Exception {
		AppRun.clickMenuItem(overview.get(), menuItem);
		Intent intent = shadowOf(overview.get()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Paused because the new activity covers the overview.
		overview.pause();
		return AppRun.start(intent);
	}

	private static List<String> sortedCodes(String codes) {
		// An empty string gives a list with one empty entry.
		List<String> list = new ArrayList<String>(Arrays.asList(codes.split(";")));
		java.util.Collections.sort(list);
		return list;
	}

	private static ActivityController<? extends Activity> logInAsHale() throws Exception {
		Activity login = AppRun.launch().get();
		ActivityController<? extends Activity> overview = AppRun.loginWithForm(login, "AHALE", "Welcome1");
		AppRun.waitForPatients(overview.get());
		return overview;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void awaitHeader(final Activity overview, final String name) throws Exception {
		AppRun.idleUntil("the header of " + name, new AppRun.Condition() {
			public boolean holds() {
				// Uses startsWith because the header name carries a suffix with sex, age and
				// birthdate.
				return overview.findViewById(R.id.patientheader_name).isShown()
						&& text(overview, R.id.patientheader_name).startsWith(name);
			}
		});
	}

	private static ListView patientList(Activity overview) {
		TabHost tabs = (TabHost) overview.findViewById(R.id.patientListFilterTabHost);
		// Only the list of the currently selected filter tab is searched.
		return (ListView) tabs.getCurrentView();
	}

	private static int positionOf(Activity overview, String name) {
		ListAdapter adapter = patientList(overview).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Skips rows that are not patients; the first patient whose label starts with the name
			// wins.
			if (adapter.getItem(i) instanceof ClientPatient
					&& ((ClientPatient) adapter.getItem(i)).getPatientListNameLabel("").startsWith(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " is not in the list");
	}

	/** A click on the patient's row, as the list view reports it. */
	private static void clickPatient(Activity overview, String name) {
		ListView list = patientList(overview);
		int position = positionOf(overview, name);
		// Builds a fresh row with no recycled view and passes it to the item-click listener as a
		// tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		AppRun.settle();
	}

	/** The row the list draws for the patient (the tab content is outside Robolectric's view tree). */
	private static View rowOf(Activity overview, String name) {
		ListView list = patientList(overview);
		// A fresh row from the adapter, so it reflects the adapter's data now.
		return list.getAdapter().getView(positionOf(overview, name), null, list);
	}

	/** The colours of the favourite stripes shown in a list row or the header. */
	private static List<FavoriteColor> stripes(View view) {
		List<FavoriteColor> colors = new ArrayList<FavoriteColor>();
		for (int id : new int[] { R.id.fav1, R.id.fav2, R.id.fav3, R.id.fav4 }) {
			View stripe = view.findViewById(id);
			// Hidden stripes are skipped; a colour that matches no FavoriteColor is dropped
			// without notice.
			if (stripe.getVisibility() == View.VISIBLE) {
				int color = ((ColorDrawable) stripe.getBackground()).getColor();
				for (FavoriteColor favorite : FavoriteColor.values()) {
					if (favorite.value() == color) {
						colors.add(favorite);
					}
				}
			}
		}
		return colors;
	}

	/** Waits until the preview shows the facet and the row under it; returns the texts of its rows. */
	private static List<String> awaitPreview(final Activity overview, final String facet, final String row)
			throws Exception {
		final List<String> texts = new ArrayList<String>();
		AppRun.idleUntil("the preview of " + facet, new AppRun.Condition() {
			public boolean holds() {
				// Cleared on every poll so the returned texts come from the poll that succeeded.
				texts.clear();
				ListView preview = (ListView) overview
						.findViewById(R.id.patient_preview_list_view);
				// The preview list may not exist or be visible yet while the patient loads.
				if (preview == null || !preview.isShown()) {
					return false;
				}
				for (int i = 0; i < preview.getAdapter().getCount(); i++) {
					texts.addAll(AppRun.texts(preview.getAdapter().getView(i, null, preview)));
				}
				int at = texts.indexOf(facet);
				// The row must come after the facet's heading.
				return at >= 0 && texts.subList(at, texts.size()).contains(row);
			}
		});
		return texts;
	}

	/** What the stand-in stores: an entry or media read over HTTP as the app reads it. */
	private static byte[] serverRead(String path) throws Exception {
		return serverCall("GET", path);
	}

	/** A request to the stand-in as another client would send it (user JBRANDT); returns the answer. */
	private static byte[] serverCall(String method, String path) throws Exception {
		// The semicolon is escaped so codes like "A;B" arrive as one query value; sap-client joins
		// with "&" or "?" depending on whether a query is already present.
		HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl + "/" + path.replace(";", "%3B")
				+ (path.contains("?") ? "&" : "?") + "sap-client=" + AppRun.CLIENT_ID).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("JBRANDT:Welcome2".getBytes(StandardCharsets.ISO_8859_1)));
		// An error status makes getInputStream throw, so a failed request fails the test.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream; it returns 0 only for an empty buffer, which 4096
			// never is.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** A property of an entry the stand-in stores. */
	private static String serverValue(String entry, String property) {
		String xml;
		try {
			xml = new String(serverRead(entry), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Matches the element with text or self-closed; the property name goes into the pattern
		// unquoted, so it must hold no regex characters.
		Matcher m = Pattern.compile("<d:" + property + "[^>]*?(?:/>|>([^<]*)</d:" + property + ">)").matcher(xml);
		// An empty or self-closed element gives "", a missing property gives null.
		return m.find() ? (m.group(1) == null ? "" : m.group(1)) : null;
	}
}
