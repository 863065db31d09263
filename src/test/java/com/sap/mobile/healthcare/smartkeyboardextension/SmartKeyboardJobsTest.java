/*
 * Exercises the smart keyboard on the progress note capture screen, on a tablet and on a phone.
 * The capture screen is opened from the patient detail through CaptureJobsTest helpers, and the
 * tests wait until the keyboard shows its two templates. The tests then read template short names
 * from button containers and list rows. They act through taps, stars, drags and raw touch events,
 * and settle the main looper after each change. Recents and favourites chosen on one capture
 * screen are expected again on the next one.
 */
package com.sap.mobile.healthcare.smartkeyboardextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.sap.mobile.healthcare.emr.ui.facets.CaptureJobsTest;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The smart keyboard on the capture screens (text templates of the stand-in backend,
 * stubs/server), reached through the app from the login screen and the patient's detail.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartKeyboardJobsTest extends StandInRun {

	/**
	 * The text the "vs" template inserts, as the first insertion assertion shows.
	 */
	private static final String VS = "Vital signs stable, no complaints.";

	@Before
	public void acceptLicenceAgreement() {
		// Runs before each test and marks the licence agreement as accepted in the app's
		// preferences before any screen is opened.
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void templatesAreInsertedStarredReorderedSearchedAndDatesPicked() throws Exception {
		Activity detail = CaptureJobsTest.openDetail();
		Activity capture = openKeyboard(detail);
		EditText text = (EditText) capture.findViewById(com.sap.mobile.healthcare.emr.R.id.capture_fulltext);

		// a shortcut inserts its text at the cursor and joins the recents
		text.setText("Seen. Plan: discharge.");
		// Index 6 lies just after "Seen. ". The insertion adds a space, the template text and a
		// space, so "Seen. " + " " + VS + " " + "Plan: discharge." is expected.
		text.setSelection(6);
		button(capture, R.id.buttonAllContainer, "vs").performClick();
		assertEquals("Seen.  " + VS + " Plan: discharge.", text.getText().toString());
		assertEquals("[vs]", buttons(capture, R.id.buttonRecentlyContainer).toString());

		// stars in the list of all templates make favourites; a drag reorders them; a star removes
		capture.findViewById(R.id.expandButton).performClick();
		AppRun.settle();
		ListView all = list(capture, R.id.allListFragment);
		star(all, "mob");
		star(all, "vs");
		// Favourites appear in the order they were starred.
		assertEquals("[mob, vs]", buttons(capture, R.id.buttonFavContainer).toString());
		ListView favourites = list(capture, R.id.favListFragment);
		assertEquals("[mob, vs]", rows(favourites).toString());
		// Dragging row 1 onto row 0 swaps the two favourites.
		drag(favourites, 1, 0);
		assertEquals("[vs, mob]", rows(favourites).toString());
		// Starring an existing favourite again removes it from both the list and the buttons.
		star(favourites, "mob");
		AppRun.settle();
		assertEquals("[vs]", rows(favourites).toString());
		assertEquals("[vs]", buttons(capture, R.id.buttonFavContainer).toString());
		capture.findViewById(R.id.expandButton).performClick();
		AppRun.settle();

		// the tag search finds templates and adds them to the favourites
		View tag = capture.findViewById(R.id.tagButton);
		// The tag button is driven by a down and up touch pair, after which the tag field must be
		// visible.
		tag.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
		tag.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
		EditText tagText = (EditText) capture.findViewById(R.id.tagText);
		assertTrue(tagText.isShown());
		tagText.setText("assist");
		// Searching for "assist" matches only "mob", and the add button appends the matches after
		// the existing favourite.
		assertEquals("[mob]", buttons(capture, R.id.searchButtonContainer).toString());
		capture.findViewById(R.id.addSearchButton).performClick();
		assertEquals("[vs, mob]", buttons(capture, R.id.buttonFavContainer).toString());

		// the date-time picker appends the chosen date and time
		capture.findViewById(R.id.datePickerButton).performClick();
		AppRun.settle();
		// The picker dialog is found through its dialog fragment's tag.
		AlertDialog picker = (AlertDialog) ((DialogFragment) capture.getFragmentManager().findFragmentByTag("dateTimePicker")).getDialog();
		((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2026, Calendar.DECEMBER, 24);
		((TimePicker) picker.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Calendar chosen = Calendar.getInstance();
		chosen.set(2026, Calendar.DECEMBER, 24, 9, 30);
		// The expected suffix is the chosen moment formatted with the default locale's short date
		// and time style. The whole text is the failure message.
		assertTrue(text.getText().toString(),
				text.getText().toString().endsWith(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(chosen.getTime())));

		// the next capture screen keeps recents and favourites, favourites in their order
		capture.finish();
		Activity next = openKeyboard(detail);
		assertEquals("[vs]", buttons(next, R.id.buttonRecentlyContainer).toString());
		assertEquals("[vs, mob]", buttons(next, R.id.buttonFavContainer).toString());
	}

	@Test
	public void phoneShowsAllRecentAndFavouritePages() throws Exception {
		// No qualifiers are configured here, so the default, non-tablet layout with the view pager
		// is used.
		Activity detail = openDetailOnPhone();
		Activity capture = openKeyboard(detail);
		// Tapping "mob" makes it the only recent template.
		button(capture, R.id.buttonAllContainer, "mob").performClick();
		capture.findViewById(R.id.expandButton).performClick();
		AppRun.settle();

		ViewPager pages = (ViewPager) capture.findViewById(R.id.viewpager);
		assertTrue(pages.isShown());
		PagerAdapter adapter = pages.getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(adapter.getPageTitle(i).toString());
		}
		assertEquals("[All, Recent, Favourites]", titles.toString());
		assertEquals("[vs, mob]", rows(shownList(pages)).toString());
		// Switching pages without smooth scrolling leaves the page in place once the looper
		// settles, which shownList relies on.
		pages.setCurrentItem(1, false);
		AppRun.settle();
		assertEquals("[mob]", rows(shownList(pages)).toString());
		// Starring "mob" on the Recent page adds it to the Favourites page.
		star(shownList(pages), "mob");
		pages.setCurrentItem(2, false);
		AppRun.settle();
		assertEquals("[mob]", rows(shownList(pages)).toString());
	}

	// ~ Helpers ====================================================================================

	/** On a phone: logs in, taps the first patient, then the patient's header. */
	private static Activity openDetailOnPhone() throws Exception {
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.selectPatient(overview, 0);
		Activity preview = overview;
		// If selecting the patient started another activity, the preview lives there and is
		// started. Otherwise the overview itself is used to open the detail.
		android.content.Intent started = org.robolectric.Shadows.shadowOf(overview).getNextStartedActivity();
		if (started != null) {
			preview = AppRun.start(started).get();
		}
		return AppRun.openPatientDetail(preview).get();
	}

	/** The list of the pager's current page. */
	private static ListView shownList(ViewPager pages) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			View page = pages.getChildAt(i);
			ListView list = (ListView) page.findViewById(android.R.id.list);
			// The page whose left edge, minus the pager's scroll, is zero is the page in view.
			// Off-screen pages have a nonzero offset.
			if (list != null && page.getLeft() - pages.getScrollX() == 0) {
				return list;
			}
		}
		throw new AssertionError("No page shown");
	}

	/** Opens the progress note capture screen from the detail's create menu; waits for its keyboard. */
	private static Activity openKeyboard(Activity detail) throws Exception {
		final Activity capture = CaptureJobsTest.choose(detail, com.sap.mobile.healthcare.emr.R.id.create_menu_progress_note);
		AppRun.idleUntil("the smart keyboard", new AppRun.Condition() {
			public boolean holds() {
				View all = capture.findViewById(R.id.buttonAllContainer);
				// The keyboard counts as ready once the all-templates container is visible and
				// holds exactly two buttons.
				return all != null && all.isShown() && buttons(capture, R.id.buttonAllContainer).size() == 2;
			}
		});
		return capture;
	}

	private static List<String> buttons(Activity activity, int containerId) {
		ViewGroup container = (ViewGroup) activity.findViewById(containerId);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < container.getChildCount(); i++) {
			// Only visible Button children count, in container order, so hidden buttons do not
			// appear in the lists asserted above.
			if (container.getChildAt(i) instanceof Button && container.getChildAt(i).getVisibility() == View.VISIBLE) {
				names.add(((Button) container.getChildAt(i)).getText().toString());
			}
		}
		return names;
	}

	private static View button(Activity activity, int containerId, String name) {
		return CaptureJobsTest.findWithText(activity.findViewById(containerId), name);
	}

	private static ListView list(Activity activity, int fragmentId) {
		// The list is taken from the fragment's view and must be visible, or the row helpers would
		// read a stale layout.
		ListView list = (ListView) activity.getFragmentManager().findFragmentById(fragmentId).getView().findViewById(android.R.id.list);
		assertTrue(list.isShown());
		return list;
	}

	/** The short names the list's rows show. */
	private static List<String> rows(ListView list) {
		// Settling first lets the list lay out rows for any adapter change. Each name is the first
		// text of the row's short-text view.
		AppRun.settle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(AppRun.texts(list.getChildAt(i).findViewById(R.id.shortCutShortText)).get(0));
		}
		return names;
	}

	/** Taps the star of the row with that short name. */
	private static void star(ListView list, String name) {
		// The list settles before and after the tap. A missing row fails with its name instead of
		// passing silently.
		AppRun.settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (AppRun.texts(row.findViewById(R.id.shortCutShortText)).contains(name)) {
				row.findViewById(R.id.favButton).performClick();
				AppRun.settle();
				return;
			}
		}
		throw new AssertionError("No row " + name);
	}

	/** Drags a row by its grabber onto another row's place. */
	private static void drag(ListView list, int from, int to) {
		View row = list.getChildAt(from);
		View grabber = row.findViewById(R.id.grabber);
		// x is the grabber's centre in list coordinates and y is the row's centre. The move goes
		// through the midpoint to the target row's centre, so the drag passes between the two rows
		// before it is released.
		int x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2;
		int y = row.getTop() + row.getHeight() / 2;
		int toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2;
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, (y + toY) / 2));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, toY));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, toY));
		AppRun.settle();
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event gets the current time as both its down time and its event time.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}
}
