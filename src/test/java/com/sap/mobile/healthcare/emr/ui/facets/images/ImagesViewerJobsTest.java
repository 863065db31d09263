/*
 * Drives the images facet's viewers end to end on a landscape extra-large screen, starting from
 * the shared opening helpers of ImagesJobsTest. The tests create, rename, fill, empty and remove
 * albums. They pinch, pan, swipe and edit the fullscreen viewer, run and pause playback, and
 * compare two selected images side by side. Each next activity is started from the intent the
 * shadow recorded, and AppRun.idleUntil polls until the screen or the backend reaches the expected
 * state. Stored album contents are read back over HTTP by read. Gestures are built as MotionEvents
 * by touch, which shares the static time counter with pinch, tap, drag and swipe.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.sap.mobile.healthcare.emr.ui.facets.images.compare.ImagesCompareActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen.ImagesFullscreenActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TwoWayGridView;
import com.sap.mobile.healthcare.emr.ui.facets.images.playback.ImagesPlaybackActivity;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The image viewers and the albums, from the images facet on a tablet (the path of
 * ImagesJobsTest), against the stand-in backend. Okafor's one-series chest CT (IG3) has two
 * 96 x 96 images, the first a key image; Lindqvist's album IG2 holds one image.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ImagesViewerJobsTest extends StandInRun {

	@Before
	public void acceptEula() {
		// Runs before every test, so each one starts with this preference already set.
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void albumsAreCreatedFilledEmptiedRenamedAndRemoved() throws Exception {
		Activity detail = ImagesJobsTest.openImages(ImagesJobsTest.LINDQVIST);
		// The bar holds one view per album, and each view's tag is its ImageGroup, which
		// awaitAlbum relies on.
		final LinearLayout bar = (LinearLayout) detail.findViewById(R.id.album_container);

		// The left button brings up a dialog with a text field; answerDialog fills it and
		// confirms.
		detail.findViewById(R.id.left_button).performClick();
		answerDialog("Discharge review");
		View album = awaitAlbum(bar, "Discharge review");
		// The id from the tag lets the check read the stored entity from the backend rather than
		// trust the view.
		String albumId = ((ImageGroup) album.getTag()).getId();
		assertTrue(read("ImageGroupCollection('" + albumId + "')").contains("Discharge review"));

		chooseContextItem(album, "Rename");
		answerDialog("Discharge round");
		// The bar showing the new title is taken as the sign the rename has gone through before it
		// is read back.
		AppRun.idleUntil("the renamed album stored", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.texts(bar).contains("Discharge round");
			}
		});
		String stored = read("ImageGroupCollection('" + albumId + "')");
		assertTrue(stored, stored.contains("Discharge round"));

		// the album IG2 opens with its image; it goes to the new album from the side panel, and out of IG2
		awaitAlbum(bar, "Ward round album").performClick();
		// The detail is paused and stopped as it would be when the album activity covers it; it is
		// restarted further down through the same controller.
		ImagesJobsTest.detailController.pause().stop();
		// getNextStartedActivity gives the intent the click fired; AppRun.start runs it up to a
		// live activity.
		ActivityController<? extends Activity> wardController = AppRun.start(shadowOf(detail).getNextStartedActivity());
		Activity ward = wardController.get();
		GridView thumbnails = (GridView) ward.findViewById(R.id.single_series_grid);
		ImagesJobsTest.awaitCount("the album's images", thumbnails, 1);
		final TextView selected = (TextView) ward.findViewById(R.id.fragment_selected_images_info_textview);
		// The text with nothing selected is kept so the end of the selection can be detected
		// later.
		final String noneSelected = selected.getText().toString();
		ImagesJobsTest.longClick(thumbnails, 0);
		ListView albums = (ListView) ward.findViewById(R.id.fragment_album_listview);
		// The side panel is searched by ImageGroup id for the album made above; the last matching
		// position wins.
		int target = -1;
		for (int i = 0; i < albums.getCount(); i++) {
			if (albumId.equals(((ImageGroup) albums.getItemAtPosition(i)).getId())) {
				target = i;
			}
		}
		albums.performItemClick(albums.getChildAt(target), target, albums.getItemIdAtPosition(target));
		// The images path becomes ImageGroupCollection('<id>')/Images once awaitStored prefixes
		// it.
		awaitStored(albumId + "')/Images", "IMG1", true);
		AppRun.idleUntil("the selection ended", new AppRun.Condition() {
			public boolean holds() {
				return selected.getText().toString().equals(noneSelected);
			}
		});

		// adding ends the selection; IMG1 is selected again and taken out of the album shown
		MenuItem remove = ImagesJobsTest.menuItem(ward, R.id.image_remove);
		// Selecting an image again is what makes the remove item visible.
		ImagesJobsTest.longClick(thumbnails, 0);
		assertTrue(remove.isVisible());
		// Handing the item to onMenuItemSelected with the options panel feature mimics the action
		// bar; the confirmation dialog appears after the idle.
		ward.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, remove);
		AppRun.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// IG2 is the album that was opened, so IMG1 must leave its stored images.
		awaitStored("IG2')/Images", "IMG1", false);

		// back to the facet, where the album goes
		wardController.pause().stop().destroy();
		// After a stop, the lifecycle needs restart, start and resume in this order to bring the
		// detail back.
		ImagesJobsTest.detailController.restart().start().resume();
		AppRun.settle();
		chooseContextItem(awaitAlbum(bar, "Discharge round"), "Remove");
		AppRun.idleUntil("the album gone", new AppRun.Condition() {
			public boolean holds() {
				return !AppRun.texts(bar).contains("Discharge round");
			}
		});
		// Reading the whole collection checks that no album with the title is left anywhere.
		assertFalse(read("ImageGroupCollection").contains("Discharge round"));
	}

	@Test
	public void fullscreenImagePansZoomsSwipesEditsAndPicksFromThePreviewStrip() throws Exception {
		Activity fullscreen = openFullscreen();
		final TouchImageView image = (TouchImageView) fullscreen.findViewById(R.id.imageview);
		TextView header = (TextView) fullscreen.findViewById(R.id.previewHeaderLabel);
		View fling = fullscreen.findViewById(R.id.fling_view);
		awaitBitmap(image);
		Bitmap first = bitmapOf(image);
		// Both sides are checked against the 96 pixel images of the series.
		assertEquals(96, first.getWidth());
		assertEquals(96, first.getHeight());
		assertEquals("#1 - Axial", header.getText().toString());

		// MSCALE_X of the image matrix is its scale; it is taken while fitted so the pinch must
		// raise it.
		float fitted = values(image)[Matrix.MSCALE_X];
		pinch(fling);
		assertTrue("zoomed", image.isZoomed());
		float[] zoomed = values(image);
		assertTrue(zoomed[Matrix.MSCALE_X] > fitted);
		// A drag from the centre to 40 percent of each side must move MTRANS_X of the zoomed
		// image.
		drag(fling, 0.5f, 0.5f, 0.4f, 0.4f);
		assertTrue("panned", zoomed[Matrix.MTRANS_X] != values(image)[Matrix.MTRANS_X]);

		// The zoom is reset so the swipe starts from the fitted image.
		image.resetZoom();
		// Direction -1 is right to left and leads to image #2; awaitNewBitmap waits for a bitmap
		// other than the first.
		swipe(fling, -1);
		awaitNewBitmap(image, first);
		assertEquals("#2 - Axial", header.getText().toString());
		Bitmap second = bitmapOf(image);
		swipe(fling, +1);
		awaitNewBitmap(image, second);
		assertEquals("#1 - Axial", header.getText().toString());

		MenuItem edit = ImagesJobsTest.menuItem(fullscreen, R.id.images_edit_lock);
		// The same item toggles editing on here and off again below.
		fullscreen.onOptionsItemSelected(edit);
		assertTrue(image.getIsImageEditingActive());
		// While editing, the drag changes brightness and contrast, whose labels are shown as
		// percentages.
		drag(fling, 0.2f, 0.2f, 0.8f, 0.6f);
		String brightness = ((TextView) fullscreen.findViewById(R.id.imageBrightnessInfo)).getText().toString();
		String contrast = ((TextView) fullscreen.findViewById(R.id.imageContrastInfo)).getText().toString();
		assertTrue(brightness, brightness.endsWith("%"));
		assertTrue(contrast, contrast.endsWith("%"));
		fullscreen.onOptionsItemSelected(edit);
		assertFalse(image.getIsImageEditingActive());

		// Clicking the header opens the preview strip, which holds one cell per image of the
		// series.
		fullscreen.findViewById(R.id.previewHeaderSection).performClick();
		AppRun.settle();
		TwoWayGridView strip = (TwoWayGridView) fullscreen.findViewById(R.id.previewGallery);
		assertEquals(2, strip.getAdapter().getCount());
		Bitmap shown = bitmapOf(image);
		View cell = strip.getChildAt(1);
		// The tap hits the centre of the second cell, e.g. left 100 and right 200 give x 150.
		tap(strip, (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f);
		awaitNewBitmap(image, shown);
		assertEquals("#2 - Axial", header.getText().toString());
	}

	@Test
	public void playbackRunsTheSeriesAtTheChosenSpeedAndPauses() throws Exception {
		ActivityController<? extends Activity> controller = openPlayback();
		final Activity playback = controller.get();

		// playback starts with the screen; the speed control at its fastest, the series loops
		SeekBar speed = (SeekBar) playback.findViewById(R.id.playbackSpeedController);
		// At the fastest speed the titles change quickly; reaching "2 of 2" and then "1 of 2"
		// shows the series loops.
		speed.setProgress(speed.getMax());
		awaitTitle(playback, "Axial  |  2 of 2");
		awaitTitle(playback, "Axial  |  1 of 2");

		MenuItem play = ImagesJobsTest.menuItem(playback, R.id.images_playback_start);
		playback.onOptionsItemSelected(play);
		// The title at the moment of pausing is kept; after play is pressed again, the other index
		// appearing proves playback moves on.
		String paused = playback.getActionBar().getTitle().toString();
		playback.onOptionsItemSelected(play);
		awaitTitle(playback, paused.endsWith("1 of 2") ? "2 of 2" : "1 of 2");
		leave(controller);
	}

	@Test
	public void playbackAtTheHighestSpeedNeverDrawsARecycledImage() throws Exception {
		ActivityController<? extends Activity> controller = openPlayback();
		Activity playback = controller.get();
		SeekBar speed = (SeekBar) playback.findViewById(R.id.playbackSpeedController);
		speed.setProgress(speed.getMax());
		ImageView image = (ImageView) playback.findViewById(R.id.playbackImageView);
		View screen = playback.getWindow().getDecorView();
		// The canvas matches the decor view's size so the whole screen can be drawn into it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));

		// the screen is drawn whenever it may be, also while the next frame waits to be posted; the
		// shown bitmap is checked at each draw, since Robolectric's legacy canvas draws a recycled one
		long end = System.currentTimeMillis() + 30000;
		String title = "";
		// Each pass sleeps 10 ms, checks the shown bitmap, draws the screen and idles the main
		// looper.
		for (int frames = 0; frames < 5; Thread.sleep(10)) {
			Bitmap shown = bitmapOf(image);
			assertFalse("frame " + frames + " shows a recycled image", shown != null && shown.isRecycled());
			screen.draw(canvas);
			AppRun.idle();
			// A frame is counted only when the title changes, not on each pass.
			if (!title.equals(String.valueOf(playback.getActionBar().getTitle()))) {
				title = String.valueOf(playback.getActionBar().getTitle());
				frames++;
			}
			assertTrue("the frames of the series", System.currentTimeMillis() < end);
		}
		leave(controller);
	}

	@Test
	public void twoSelectedImagesCompareSideBySideLockedTogether() throws Exception {
		Activity series = ImagesJobsTest.openGroup(ImagesJobsTest.OKAFOR, "IG3");
		GridView thumbnails = (GridView) series.findViewById(R.id.single_series_grid);
		ImagesJobsTest.awaitCount("the thumbnails", thumbnails, 2);
		// Both thumbnails are selected by long clicks, which must enable the compare button.
		ImagesJobsTest.longClick(thumbnails, 0);
		ImagesJobsTest.longClick(thumbnails, 1);
		AppRun.settle();
		View compareButton = series.findViewById(R.id.fragment_compare_tools_button);
		assertTrue(compareButton.isEnabled());
		compareButton.performClick();
		Activity compare = AppRun.start(shadowOf(series).getNextStartedActivity()).get();
		assertEquals(ImagesCompareActivity.class, compare.getClass());
		AppRun.settle();

		// the left side opens on the first image, the right one on the second
		assertEquals(0, ((ViewPager) compare.findViewById(R.id.left_images_viewpager)).getCurrentItem());
		assertEquals(1, ((ViewPager) compare.findViewById(R.id.right_images_viewpager)).getCurrentItem());
		assertTrue(compare.findViewById(R.id.left_line_page_indicator).isShown());
		assertTrue(compare.findViewById(R.id.right_line_page_indicator).isShown());
		// The lock button couples the two sides, so gestures on the left image must also reach the
		// right one.
		compare.findViewById(R.id.compare_lock_button).performClick();
		AppRun.settle();
		TouchImageView left = shownIn(compare.findViewById(R.id.left_images_viewpager));
		TouchImageView right = shownIn(compare.findViewById(R.id.right_images_viewpager));
		pinch(left);
		assertTrue(left.isZoomed());
		assertTrue("the right image zooms with the left one", right.isZoomed());
		// MTRANS_X of the right image is taken before dragging the left image, so a change proves
		// the pan was shared.
		float before = values(right)[Matrix.MTRANS_X];
		drag(left, 0.5f, 0.5f, 0.3f, 0.5f);
		assertTrue("the right image pans with the left one", before != values(right)[Matrix.MTRANS_X]);
	}

	// ------------------------------------------------------------------ helpers

	private static Activity openFullscreen() throws Exception {
		Activity series = ImagesJobsTest.openGroup(ImagesJobsTest.OKAFOR, "IG3");
		GridView thumbnails = (GridView) series.findViewById(R.id.single_series_grid);
		ImagesJobsTest.awaitCount("the thumbnails", thumbnails, 2);
		// Clicking the first thumbnail opens the fullscreen viewer on image #1.
		thumbnails.performItemClick(thumbnails.getChildAt(0), 0, thumbnails.getItemIdAtPosition(0));
		Intent started = shadowOf(series).getNextStartedActivity();
		Activity fullscreen = AppRun.start(started).get();
		assertEquals(ImagesFullscreenActivity.class, fullscreen.getClass());
		// Settling lets the viewer lay out and load before the tests look at it.
		AppRun.settle();
		return fullscreen;
	}

	/** Opens the series' playback from the fullscreen viewer's menu. */
	private static ActivityController<? extends Activity> openPlayback() throws Exception {
		Activity fullscreen = openFullscreen();
		// The playback item is handed to onOptionsItemSelected as the action bar would hand it
		// over.
		fullscreen.onOptionsItemSelected(ImagesJobsTest.menuItem(fullscreen, R.id.images_playback));
		ActivityController<? extends Activity> playback = AppRun.start(shadowOf(fullscreen).getNextStartedActivity());
		assertEquals(ImagesPlaybackActivity.class, playback.get().getClass());
		return playback;
	}

	/** Leaves the playback by Back: its task stops, and the state it keeps past the activity goes. */
	private static void leave(ActivityController<? extends Activity> playback) {
		playback.get().onBackPressed();
		// After Back, the controller runs the lifecycle down to destroy in the order pause, stop,
		// destroy.
		playback.pause().stop().destroy();
	}

	/** Types the text into the latest dialog's field and confirms. */
	private static void answerDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The field is found by type in the dialog's decor view, so the dialog needs exactly the
		// field the helper fills.
		EditText field = (EditText) ImagesJobsTest.findViewIn(dialog.getWindow().getDecorView(), EditText.class);
		field.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Long-presses the view and picks the context menu entry with the title. */
	private static void chooseContextItem(View view, String title) {
		// The context menu shows as a dialog; it becomes the latest dialog only after the idle.
		view.performLongClick();
		AppRun.idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		ListView items = (ListView) ImagesJobsTest.findViewIn(menu.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < items.getCount(); i++) {
			// Entries are matched by their toString, which is the title shown.
			if (title.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
				AppRun.idle();
				return;
			}
		}
		// Reached only when no entry matches the title.
		throw new AssertionError("no context item " + title);
	}

	private static View awaitAlbum(final LinearLayout bar, final String title) throws Exception {
		// The one-element array carries the match out of the anonymous Condition, which can only
		// capture final variables.
		final View[] found = new View[1];
		AppRun.idleUntil("the album " + title, new AppRun.Condition() {
			public boolean holds() {
				for (int i = 0; i < bar.getChildCount(); i++) {
					Object tag = bar.getChildAt(i).getTag();
					if (tag instanceof ImageGroup && title.equals(((ImageGroup) tag).getTitle())) {
						found[0] = bar.getChildAt(i);
						return true;
					}
				}
				return false;
			}
		});
		// This is the view found on the last successful poll.
		return found[0];
	}

	/** Waits until the stand-in's album images (read over HTTP) hold, or no longer hold, the image. */
	private static void awaitStored(final String albumImages, final String imageId, final boolean held)
			throws Exception {
		// The message reads, for example, "IMG1 out of IG2')/Images".
		AppRun.idleUntil(imageId + (held ? " in " : " out of ") + albumImages, new AppRun.Condition() {
			public boolean holds() {
				try {
					// The id is matched with its quotes, so a check for 'IMG1' is not satisfied by
					// 'IMG10'.
					return read("ImageGroupCollection('" + albumImages).contains("'" + imageId + "'") == held;
				} catch (Exception e) {
					// holds cannot throw checked exceptions, so read's failures are rethrown as
					// assertion errors.
					throw new AssertionError(e);
				}
			}
		});
	}

	/** A read of the stand-in over HTTP, as a client reads it. */
	private static String read(String path) throws Exception {
		// Every read carries the client id as the sap-client query parameter.
		HttpURLConnection connection = (HttpURLConnection) new URL(rootUrl + "/" + path
				+ "?sap-client=" + AppRun.CLIENT_ID).openConnection();
		// Basic authorization with the tests' login, Base64 encoded without line breaks as a
		// header needs.
		connection.setRequestProperty("Authorization",
				"Basic " + Base64.encodeToString("AHALE:Welcome1".getBytes("UTF-8"), Base64.NO_WRAP));
		InputStream in = connection.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void awaitTitle(final Activity activity, final String part) throws Exception {
		AppRun.idleUntil("the title with " + part, new AppRun.Condition() {
			public boolean holds() {
				CharSequence title = activity.getActionBar().getTitle();
				// The title is null until it is first set; the match is on its end, e.g. "1 of 2"
				// in "Axial  |  1 of 2".
				return title != null && title.toString().endsWith(part);
			}
		});
	}

	private static Bitmap bitmapOf(ImageView view) {
		// Gives null when there is no drawable or it is not a BitmapDrawable.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	private static void awaitBitmap(final ImageView view) throws Exception {
		AppRun.idleUntil("the image", new AppRun.Condition() {
			public boolean holds() {
				// The image must also be shown, not only loaded, before the test goes on.
				return bitmapOf(view) != null && view.isShown();
			}
		});
		AppRun.settle();
	}

	private static void awaitNewBitmap(final ImageView view, final Bitmap old) throws Exception {
		AppRun.idleUntil("the next image", new AppRun.Condition() {
			public boolean holds() {
				// The old bitmap is compared by identity, so only a different object counts as the
				// next image.
				return bitmapOf(view) != null && bitmapOf(view) != old && view.isShown();
			}
		});
		AppRun.settle();
	}

	private static float[] values(ImageView view) {
		// The image matrix is 3 x 3, so getValues fills nine floats indexed by Matrix constants
		// such as MSCALE_X.
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values;
	}

	private static TouchImageView shownIn(View pager) {
		List<TouchImageView> images = new ArrayList<TouchImageView>();
		collect(pager, images);
		// Takes the first TouchImageView found depth-first under the pager.
		return images.get(0);
	}

	/**
	 * Walks the view tree depth-first, adding each TouchImageView before its children.
	 */
	private static void collect(View view, List<TouchImageView> images) {
		if (view instanceof TouchImageView) {
			images.add((TouchImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), images);
			}
		}
	}

	// ---- touches: the view's own listeners get the events, as from the screen

	private static long time;

	private static void touch(View view, int action, float[] xs, float[] ys) {
		// Pointer i gets id i, so the pointers of one gesture keep their ids from event to event.
		int count = xs.length;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = ys[i];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Each event comes 10 ms after the one before; the down time stays 0.
		time += 10;
		MotionEvent event = MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled once dispatched, since it came from the obtain pool.
		event.recycle();
	}

	/** Two fingers spread apart around the middle of the view. */
	private static void pinch(View view) {
		// The fingers start 80 px apart around the centre and spread 20 px each per step, reaching
		// cx - 200 and cx + 200 after 8 steps.
		float cx = view.getWidth() / 2f;
		float cy = view.getHeight() / 2f;
		time = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, new float[] { cx - 40 }, new float[] { cy });
		// The second finger's index 1 is packed into the action by ACTION_POINTER_INDEX_SHIFT.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] { cx - 40, cx + 40 }, new float[] { cy, cy });
		for (int step = 1; step <= 8; step++) {
			touch(view, MotionEvent.ACTION_MOVE, new float[] { cx - 40 - 20 * step, cx + 40 + 20 * step },
					new float[] { cy, cy });
		}
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				new float[] { cx - 200, cx + 200 }, new float[] { cy, cy });
		touch(view, MotionEvent.ACTION_UP, new float[] { cx - 200 }, new float[] { cy });
		AppRun.idle();
	}

	private static void tap(View view, float x, float y) {
		// The gesture's clock starts from the current uptime, as does each gesture helper's.
		time = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, new float[] { x }, new float[] { y });
		touch(view, MotionEvent.ACTION_UP, new float[] { x }, new float[] { y });
		AppRun.idle();
	}

	/** One finger from one point to another, in fractions of the view's size. */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		float w = view.getWidth();
		float h = view.getHeight();
		time = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, new float[] { fromX * w }, new float[] { fromY * h });
		for (int step = 1; step <= 10; step++) {
			// Each step moves a tenth of the way, e.g. from 0.5 to 0.4 of the width, step 5 is at
			// 0.45.
			float x = (fromX + (toX - fromX) * step / 10) * w;
			float y = (fromY + (toY - fromY) * step / 10) * h;
			// With the 10 ms that touch adds, moves come 100 ms apart.
			time += 90;
			touch(view, MotionEvent.ACTION_MOVE, new float[] { x }, new float[] { y });
		}
		time += 90;
		touch(view, MotionEvent.ACTION_UP, new float[] { toX * w }, new float[] { toY * h });
		AppRun.idle();
	}

	/** A quick horizontal swipe; direction -1 is right to left (the next image). */
	private static void swipe(View view, int direction) {
		float w = view.getWidth();
		float y = view.getHeight() / 2f;
		// For direction -1 the finger runs from 70 to 30 percent of the width, e.g. 700, 600, 500,
		// 400, 300 on a 1000 px view.
		float from = direction < 0 ? 0.7f * w : 0.3f * w;
		float to = direction < 0 ? 0.3f * w : 0.7f * w;
		time = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, new float[] { from }, new float[] { y });
		// Four moves at 10 ms steps make the swipe quick.
		for (int step = 1; step <= 4; step++) {
			touch(view, MotionEvent.ACTION_MOVE, new float[] { from + (to - from) * step / 4 }, new float[] { y });
		}
		touch(view, MotionEvent.ACTION_UP, new float[] { to }, new float[] { y });
		AppRun.idle();
	}
}
