package com.sap.mobile.healthcare.emr.ui.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.commons.capture.audio.PlaybackDialogActivity;
import com.sap.mobile.healthcare.commons.capture.audio.RecordDialogActivity;
import com.sap.mobile.healthcare.commons.capture.photo.PhotoActivity;
import com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture.ClinicalTasksCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.capture.MemoCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture.ProgressNotesCaptureActivity;
import com.sap.mobile.healthcare.emr.ui.patientdetail.PatientDetailActivity;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The create menu, memos, progress notes and photo/audio capture, through the app as it
 * starts on a device (login, patient overview, the patient's detail on a tablet), against the
 * stand-in backend (stubs/server). Its steps serve ClinicalTasksJobsTest and SmartKeyboardJobsTest
 * as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CaptureJobsTest extends StandInRun {

	@Before
	public void acceptLicenceAgreement() {
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void createMenuOffersMemoProgressNoteAndClinicalTask() throws Exception {
		Activity detail = openDetail();
		Menu menu = menu(detail);

		MenuItem create = menu.findItem(R.id.create_menu);
		assertTrue(create.isVisible());
		List<String> offered = new ArrayList<String>();
		for (int i = 0; i < create.getSubMenu().size(); i++) {
			if (create.getSubMenu().getItem(i).isVisible()) {
				offered.add(create.getSubMenu().getItem(i).getTitle().toString());
			}
		}
		assertEquals("[Progress note, Personal note, Clinical task]", offered.toString());

		assertEquals(MemoCaptureActivity.class, choose(detail, R.id.create_menu_memo).getClass());
		assertEquals(ProgressNotesCaptureActivity.class, choose(detail, R.id.create_menu_progress_note).getClass());
		assertEquals(ClinicalTasksCaptureActivity.class, choose(detail, R.id.create_menu_clinical_task).getClass());
	}

	@Test
	public void memoIsCreatedThenEditedAndShownInDemographics() throws Exception {
		// Mrs. Lindqvist's memo is removed at the stand-in, so the capture screen creates one.
		server("DELETE", "MemoCollection('ME1')");
		Activity detail = openDetail();
		AppRun.showFacet(detail, "demographics");

		final Activity create = choose(detail, R.id.create_menu_memo);
		final EditText text = (EditText) create.findViewById(R.id.capture_fulltext);
		AppRun.idleUntil("the memo editor", new AppRun.Condition() {
			public boolean holds() {
				return text.isShown();
			}
		});
		assertEquals("", text.getText().toString());
		assertFalse(menu(create).findItem(com.sap.mobile.healthcare.commons.R.id.update).isVisible());
		text.setText("Daughter calls at noon.");
		create.onOptionsItemSelected(menu(create).findItem(com.sap.mobile.healthcare.commons.R.id.create));
		assertTrue(create.isFinishing());
		awaitText(detail, "Daughter calls at noon.");
		assertTrue(server("GET", "PatientCollection('P1')/Memos").contains("Daughter calls at noon."));

		final Activity edit = choose(detail, R.id.create_menu_memo);
		final EditText editText = (EditText) edit.findViewById(R.id.capture_fulltext);
		AppRun.idleUntil("the memo editor", new AppRun.Condition() {
			public boolean holds() {
				return editText.isShown();
			}
		});
		assertEquals("Daughter calls at noon.", editText.getText().toString());
		editText.setText("Daughter calls at noon; son at 17:00.");
		edit.onOptionsItemSelected(menu(edit).findItem(com.sap.mobile.healthcare.commons.R.id.update));
		awaitText(detail, "Daughter calls at noon; son at 17:00.");
		String stored = server("GET", "PatientCollection('P1')/Memos");
		assertTrue(stored, stored.contains("Daughter calls at noon; son at 17:00."));
		assertEquals(1, stored.split("<entry").length - 1);
	}

	@Test
	public void progressNotesListShowsRolesAndFiltersByCreatorRole() throws Exception {
		Activity detail = openDetail();
		final ListView list = (ListView) showFacet(detail, "notes", R.id.entity_container);
		AppRun.idleUntil("the progress notes", new AppRun.Condition() {
			public boolean holds() {
				return list.getChildCount() == 2;
			}
		});
		// newest first: the nurse's night note on the right, the doctor's ward round on the left
		List<String> texts = AppRun.texts(list);
		assertTrue(texts.toString(), texts.contains("Ilse Varga, Nurse"));
		assertTrue(texts.toString(), texts.contains("Dr. Amelia Hale, Physician"));
		View nurseRow = rowWith(list, "Ilse Varga, Nurse");
		View doctorRow = rowWith(list, "Dr. Amelia Hale, Physician");
		assertEquals(R.drawable.nurse, iconOf(nurseRow, R.id.notes_image_right));
		assertEquals(R.drawable.doctor, iconOf(doctorRow, R.id.notes_image_left));

		// the ward round's photo opens in PhotoActivity
		findWithText(doctorRow, "Leg oedema.png").performClick();
		awaitStarted(detail, PhotoActivity.class);
		assertTrue(PhotoActivity.image != null);

		Spinner roles = (Spinner) ((ViewGroup) detail.findViewById(R.id.filter_menu_container)).getChildAt(0);
		filter(list, roles, "Nurse", "Ilse Varga, Nurse");
	}

	@Test
	public void progressNoteIsCreatedWithCategoryTextPhotoAndAudio() throws Exception {
		Activity detail = openDetail();
		AppRun.showFacet(detail, "notes");
		final Activity capture = choose(detail, R.id.create_menu_progress_note);
		final Spinner categories = (Spinner) capture.findViewById(R.id.categorySpinner);
		AppRun.idleUntil("the categories", new AppRun.Condition() {
			public boolean holds() {
				return categories.isShown() && categories.getCount() == 4;
			}
		});
		categories.setSelection(2); // (none), Medical, Nursing, Physiotherapy
		((EditText) capture.findViewById(R.id.capture_fulltext)).setText("Pain controlled, wound dry.");
		takePhoto(capture);
		recordAudio(capture);
		assertEquals("[Photo 1, Audio 1]", AppRun.texts(capture.findViewById(R.id.attachment_view)).toString());

		capture.onOptionsItemSelected(menu(capture).findItem(com.sap.mobile.healthcare.commons.R.id.create));
		awaitText(detail, "Pain controlled, wound dry.");
		List<String> shown = AppRun.texts(rowWith((ListView) detail.findViewById(R.id.entity_container), "Pain controlled, wound dry."));
		assertTrue(shown.toString(), shown.contains("Nursing") && shown.contains("Dr. Amelia Hale, Physician"));
		assertTrue(shown.toString(), shown.toString().contains("Today "));
		String stored = server("GET", "PatientCollection('P1')/ProgressNotes");
		assertTrue(stored, stored.contains("Pain controlled, wound dry."));
		assertTrue(stored, stored.contains("<d:CategoryId>NURS</d:CategoryId>"));
		String attachments = server("GET", "ProgressNoteCollection('" + idOf(stored, "Pain controlled, wound dry.") + "')/Attachments");
		assertTrue(attachments, attachments.contains("<d:Name>Image 1</d:Name>") && attachments.contains("<d:Name>Audio 1</d:Name>"));

		// the new note's audio attachment plays
		ListView list = (ListView) detail.findViewById(R.id.entity_container);
		View row = rowWith(list, "Pain controlled, wound dry.");
		android.widget.Button audio = (android.widget.Button) findWithText(row, "Audio 1");
		audio.performClick();
		Activity player = awaitStarted(detail, PlaybackDialogActivity.class);
		ImageView play = (ImageView) player.findViewById(com.sap.mobile.healthcare.commons.R.id.play_button);
		play.performClick();
		// playing: the button offers "pause"
		assertEquals(com.sap.mobile.healthcare.commons.R.drawable.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void captureTakesPhotoAndAudioAndAsksBeforeLeaving() throws Exception {
		Activity detail = openDetail();
		Activity capture = choose(detail, R.id.create_menu_clinical_task);
		final View page = capture.findViewById(R.id.page_scroll);
		AppRun.idleUntil("the capture screen", new AppRun.Condition() {
			public boolean holds() {
				return page.isShown();
			}
		});
		((EditText) capture.findViewById(R.id.capture_fulltext)).setText("Unsaved words");
		takePhoto(capture);
		recordAudio(capture);
		View attachments = capture.findViewById(R.id.attachment_view);
		assertEquals("[Photo 1, Audio 1]", AppRun.texts(attachments).toString());

		findWithText(attachments, "Photo 1").performClick();
		Activity photo = awaitStarted(capture, PhotoActivity.class);
		assertTrue(((ImageView) photo.findViewById(com.sap.mobile.healthcare.commons.R.id.image)).getDrawable() != null);
		findWithText(attachments, "Audio 1").performClick();
		awaitStarted(capture, PlaybackDialogActivity.class);

		// leaving with unsaved text asks first: "no" stays, "yes" leaves
		capture.onBackPressed();
		AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(asked.isShowing());
		assertEquals(capture.getString(R.string.capture_dialog_leaving_dialog_message), shadowOf(asked).getMessage().toString());
		asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();
		assertFalse(asked.isShowing());
		assertFalse(capture.isFinishing());
		capture.onBackPressed();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertTrue(capture.isFinishing());
	}

	@Test
	public void createWithoutNetworkShowsTheErrorAndKeepsTheScreenWithItsText() throws Exception {
		Activity detail = openDetail();
		// neither Wi-Fi nor mobile data
		ConnectivityManager connectivity = (ConnectivityManager) AppRun.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		for (int item : new int[] { R.id.create_menu_progress_note, R.id.create_menu_clinical_task }) {
			Activity capture = choose(detail, item);
			final EditText text = (EditText) capture.findViewById(R.id.capture_fulltext);
			AppRun.idleUntil("the capture screen", new AppRun.Condition() {
				public boolean holds() {
					return text.isShown();
				}
			});
			text.setText("Pain controlled, wound dry.");
			capture.onOptionsItemSelected(menu(capture).findItem(com.sap.mobile.healthcare.commons.R.id.create));
			AppRun.idle();
			assertEquals(capture.getString(R.string.generic_error_nowificonnection), ShadowToast.getTextOfLatestToast());
			assertFalse(capture.getClass().getSimpleName() + " closed", capture.isFinishing());
			assertEquals("Pain controlled, wound dry.", text.getText().toString());
		}
	}

	@Test
	@Config(shadows = CaptureJobsTest.BusyMicrophone.class)
	public void aRecordingThatCannotStartLeavesTheRecordingState() throws Exception {
		final Activity recorder = openRecorder().get();
		final ImageView icon = (ImageView) recorder.findViewById(com.sap.mobile.healthcare.commons.R.id.icon);

		recorder.findViewById(com.sap.mobile.healthcare.commons.R.id.circle_center).performClick();
		AppRun.idleUntil("the record button again", new AppRun.Condition() {
			public boolean holds() {
				return shadowOf(icon.getDrawable()).getCreatedFromResId() == com.sap.mobile.healthcare.commons.R.drawable.record;
			}
		});
		AppRun.settle();
		assertFalse(recorder.findViewById(com.sap.mobile.healthcare.commons.R.id.playback_control).isShown());
	}

	@Test
	public void cancellingWhileRecordingClosesTheRecorderWithoutAnError() throws Exception {
		ActivityController<? extends Activity> recorder = openRecorder();
		recorder.get().findViewById(com.sap.mobile.healthcare.commons.R.id.circle_center).performClick();
		AppRun.idleFor(500);

		((RecordDialogActivity) recorder.get()).cancel(null);
		recorder.pause().stop().destroy();
		// the recording task ends after the screen is gone
		AppRun.idleFor(1000);
		assertTrue(recorder.get().isDestroyed());
	}

	/** A microphone that another app holds: the recorder does not start. */
	@Implements(android.media.MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void start() {
			throw new RuntimeException("start failed.");
		}
	}

	// ~ Helpers ====================================================================================

	/** Picks an item of the activity's options menu and starts the activity it asks for. */
	public static Activity choose(Activity activity, int itemId) throws Exception {
		MenuItem item = menu(activity).findItem(itemId);
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);
		Intent started = shadowOf(activity).getNextStartedActivity();
		return AppRun.start(started).get();
	}

	/** The activity's options menu, as the action bar shows it. */
	public static Menu menu(Activity activity) {
		if (activity instanceof PatientDetailActivity) {
			activity.invalidateOptionsMenu();
			AppRun.settle();
			return shadowOf(activity).getOptionsMenu();
		}
		// The capture screens build their menu without the platform's part, which Robolectric
		// records; their (flat) menu is built into a menu of Robolectric's instead.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Logs in as Dr. Hale and opens the detail of the first patient (AppRun's steps). */
	public static Activity openDetail() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		assertEquals(PatientDetailActivity.class, detail.getClass());
		return detail;
	}

	/** Taps a facet in the detail's navigation list; returns the view of the facet with that id, once shown. */
	public static View showFacet(final Activity detail, String facetId, final int viewId) throws Exception {
		AppRun.showFacet(detail, facetId);
		AppRun.idleUntil("the facet's view", new AppRun.Condition() {
			public boolean holds() {
				View view = detail.findViewById(viewId);
				return view != null && view.isShown();
			}
		});
		return detail.findViewById(viewId);
	}

	/** Waits for the activity to start another (an intent posted after background work), and starts it. */
	public static Activity awaitStarted(final Activity activity, final Class<? extends Activity> expected) throws Exception {
		final Intent[] started = new Intent[1];
		AppRun.idleUntil(expected.getSimpleName(), new AppRun.Condition() {
			public boolean holds() {
				// (started activities are recorded for the whole app: earlier ones are passed over)
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null && started[0].getComponent().getClassName().equals(expected.getName());
			}
		});
		return AppRun.start(started[0]).get();
	}

	/** Selects the spinner's entry with that label (null: the first, "all"). */
	public static void select(Spinner spinner, String label) {
		int position = -1;
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label == null ? i == 0 : label.equals(spinner.getItemAtPosition(i))) {
				position = i;
			}
		}
		assertTrue(label + " not in the spinner", position >= 0);
		spinner.setSelection(position);
		AppRun.settle();
	}

	/** Sets a facet's filter; with a text, waits for the list to show the one row with that text. */
	public static void filter(final ListView list, Spinner spinner, String label, final String only) throws Exception {
		select(spinner, label);
		if (only != null) {
			AppRun.idleUntil("only " + only, new AppRun.Condition() {
				public boolean holds() {
					return list.getChildCount() == 1 && AppRun.texts(list).contains(only);
				}
			});
		}
	}

	/** The Id of the entry of an Atom feed (no inline entries) that holds the text. */
	public static String idOf(String feed, String text) {
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("<d:Id>([^<]*)</d:Id>").matcher(entryWith(feed, text));
		assertTrue(id.find());
		return id.group(1);
	}

	/** The entry of an Atom feed that holds the text. */
	public static String entryWith(String feed, String text) {
		for (String entry : feed.split("<entry")) {
			if (entry.contains(text)) {
				return entry;
			}
		}
		throw new AssertionError("No entry with " + text + " in " + feed);
	}

	/** The list row (child of the list) that shows the text. */
	public static View rowWith(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row with " + text + " in " + AppRun.texts(list));
	}

	public static View findWithText(View view, String text) {
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findWithText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The drawable resource an ImageView of the row shows (0 when hidden). */
	public static int iconOf(View row, int id) {
		ImageView image = (ImageView) row.findViewById(id);
		return image.getVisibility() == View.VISIBLE ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
	}

	/**
	 * Takes a photo from a capture screen: its "take photo" item starts CameraActivity, which runs
	 * on Robolectric's camera; its shutter button takes the picture and the result goes back.
	 */
	public static void takePhoto(Activity capture) throws Exception {
		shadowOf(AppRun.app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
		android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
		back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);

		capture.onOptionsItemSelected(menu(capture).findItem(com.sap.mobile.healthcare.commons.R.id.take_photo));
		Intent intent = shadowOf(capture).getNextStartedActivityForResult().intent;
		Activity camera = AppRun.start(intent).get();
		// Robolectric's surface view reports no surface of its own; the preview is told it has one.
		android.view.SurfaceView preview = (android.view.SurfaceView) ((ViewGroup) camera
				.findViewById(com.sap.mobile.healthcare.commons.R.id.camera_preview)).getChildAt(0);
		for (android.view.SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		camera.findViewById(com.sap.mobile.healthcare.commons.R.id.button_camera_capture).performClick();
		// the camera focuses; Robolectric's camera then hands over an (empty) picture, which its
		// bitmap decoder turns into a blank image
		android.hardware.Camera device = org.robolectric.util.ReflectionHelpers.getField(camera, "camera");
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		shadowOf(capture).receiveResult(intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		AppRun.settle();
	}

	/**
	 * Records audio from a capture screen: its "record audio" item starts RecordDialogActivity,
	 * whose record button runs Robolectric's media recorder; "use" hands the file back.
	 */
	public static void recordAudio(Activity capture) throws Exception {
		// Robolectric's media player plays any file as a clip of two seconds.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
			public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
				return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0);
			}
		});
		capture.onOptionsItemSelected(menu(capture).findItem(com.sap.mobile.healthcare.commons.R.id.record_audio));
		Intent intent = shadowOf(capture).getNextStartedActivityForResult().intent;
		Activity recorder = AppRun.start(intent).get();
		recorder.findViewById(com.sap.mobile.healthcare.commons.R.id.circle_center).performClick();
		AppRun.settle();
		recorder.findViewById(com.sap.mobile.healthcare.commons.R.id.circle_center).performClick();
		AppRun.settle();
		assertFalse(recorder.isFinishing());
		findWithText(recorder.getWindow().getDecorView(), recorder.getString(com.sap.mobile.healthcare.commons.R.string.record_use))
				.performClick();
		assertTrue(recorder.isFinishing());
		// Robolectric's media recorder writes no file: the bytes a device's recorder would have
		// written stand in for the recording.
		String file = shadowOf(recorder).getResultIntent().getStringExtra("recorded_filename");
		java.nio.file.Files.write(new java.io.File(file).toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ' });
		shadowOf(capture).receiveResult(intent, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
		AppRun.settle();
	}

	/** Opens the recorder from a new clinical task's "record audio" item. */
	private static ActivityController<? extends Activity> openRecorder() throws Exception {
		Activity capture = choose(openDetail(), R.id.create_menu_clinical_task);
		capture.onOptionsItemSelected(menu(capture).findItem(com.sap.mobile.healthcare.commons.R.id.record_audio));
		return AppRun.start(shadowOf(capture).getNextStartedActivityForResult().intent);
	}

	/** Waits until the activity's screen shows the text. */
	public static void awaitText(Activity activity, final String text) throws Exception {
		final View root = activity.getWindow().getDecorView();
		AppRun.idleUntil("\"" + text + "\"", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.texts(root).contains(text);
			}
		});
	}

	/** A read (or delete) at the stand-in, over HTTP as Dr. Hale; returns the body. */
	public static String server(String method, String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.getRootUrl() + "/" + path.replace("$", "%24") + (path.contains("?") ? "&" : "?") + "sap-client=" + AppRun.CLIENT_ID).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString("AHALE:Welcome1".getBytes(StandardCharsets.UTF_8)));
		assertTrue(method + " " + path, connection.getResponseCode() < 300);
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		connection.disconnect();
		return out.toString("UTF-8");
	}
}
