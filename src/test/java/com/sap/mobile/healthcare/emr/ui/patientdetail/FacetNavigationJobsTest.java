/*
 * Drives the tablet patient detail through the app's helper runs and checks what the facet
 * navigation list and the shown facet fragment end up as. The tests cover four things: picking a
 * facet, a facet restarting while it loads, reordering by drag and drop, and collapsing the list,
 * each followed across a reopened detail. The last test covers changing the time interval through
 * a separate activity started for a result. Data-bound assertions wait through awaitText or
 * AppRun.idleUntil, because facets load asynchronously. drag feeds a touch sequence to the list,
 * at row centres computed by centreY.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.ui.facets.coding.CodingFacet;
import com.sap.mobile.healthcare.emr.ui.facets.vitalsigns.VitalSignsFacet;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The facet navigation of the patient detail on a tablet, from the login screen against
 * the stand-in backend (stubs/server): tapping a facet, reordering, collapsing, the time interval.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class FacetNavigationJobsTest extends StandInRun {

	/** The facets of stubs/server/data.xml (FacetCollection) in their order. */
	private static final List<String> SERVER_FACETS = Arrays.asList("patient_summary", "charts", "lab_results",
			"documents", "images", "notes", "todos", "clinical_orders", "coded_data", "demographics", "ward_portal");

	@Test
	public void tappingAFacetShowsIt() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();

		Fragment coding = AppRun.showFacet(detail, "coded_data");

		assertTrue(coding instanceof CodingFacet);
		assertSame(coding, AppRun.shownFacet(detail));
		// The checked row's position equals the facet's index in SERVER_FACETS because this detail
		// still shows the server's order unchanged.
		assertEquals(SERVER_FACETS.indexOf("coded_data"), AppRun.navigation(detail).getCheckedItemPosition());
		// Waiting for a coded value proves the facet loaded its data, not just that the fragment
		// was attached.
		awaitText(coding, "I50.01 (PRIMARY)");
	}

	@Test
	public void aFacetStoppedWhileItLoadsShowsItsDataWhenStartedAgain() throws Exception {
		ActivityController<? extends Activity> detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0);
		Fragment coding = AppRun.showFacet(detail.get(), "coded_data");
		awaitText(coding, "I50.01 (PRIMARY)");

		// the facet loads again (as on a refresh); the screen goes off and on before the data is in
		ReflectionHelpers.callInstanceMethod(BaseDetailFacet.class, coding, "reloadData");
		// The loading view must be visible here, or the pause and stop below would not happen
		// during a load and the test would prove nothing.
		assertTrue(coding.getView().findViewById(R.id.facet_loading_view).isShown());
		// Stop and start the activity while the reload is pending; the awaitText after it passes
		// only if the facet still delivers its data after the restart.
		detail.pause().stop();
		detail.start().resume();
		awaitText(coding, "I50.01 (PRIMARY)");
	}

	@Test
	public void facetOrderChangedByDragAndDropIsKeptForTheUser() throws Exception {
		Activity overview = AppRun.overviewWithPatient(0);
		ActivityController<? extends Activity> detail = AppRun.openPatientDetail(overview);
		ListView navigation = AppRun.navigation(detail.get());

		// long press, drag "Vital Signs" down onto "Documents", save
		View charts = navigation.getChildAt(1);
		// Long-clicking row 1 puts the list into reordering mode, which reveals the save button
		// checked below.
		navigation.getOnItemLongClickListener().onItemLongClick(navigation, charts, 1, 1);
		AppRun.settle();
		View save = detail.get().findViewById(R.id.saveFacetReorderingButton);
		assertTrue(save.isShown());
		// Dragging from row 1's centre to row 3's centre moves charts from index 1 to index 3, so
		// lab_results and documents each move up one place, giving the reordered list below.
		drag(navigation, centreY(charts), centreY(navigation.getChildAt(3)));
		save.performClick();
		AppRun.settle();
		List<String> reordered = Arrays.asList("patient_summary", "lab_results", "documents", "charts", "images",
				"notes", "todos", "clinical_orders", "coded_data", "demographics", "ward_portal");
		assertEquals(reordered, AppRun.facetIds(navigation));
		assertFalse(save.isShown());
		// the dropped facet is shown, and its row is the checked one
		assertTrue(AppRun.shownFacet(detail.get()) instanceof VitalSignsFacet);
		// The dropped facet becomes the checked row: reordered.indexOf("charts") is 3.
		assertEquals(reordered.indexOf("charts"), navigation.getCheckedItemPosition());

		// the detail opened again shows the saved order
		detail.pause().stop().destroy();
		// A fresh detail from the same overview builds its navigation anew, so this assertion
		// checks the saved order, not leftover list state.
		ActivityController<? extends Activity> again = AppRun.openPatientDetail(overview);
		assertEquals(reordered, AppRun.facetIds(AppRun.navigation(again.get())));

		// another user, logged in after a logout, gets the server's order
		again.pause().stop().destroy();
		// Logout is confirmed through the alert dialog's positive button before the app starts the
		// login screen.
		shadowOf(overview).clickMenuItem(R.id.menu_logout);
		AppRun.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The login activity is started by the app, not by the test, so it is awaited first and
		// then driven through its lifecycle.
		Activity login = AppRun.start(AppRun.awaitStartedByApp("the login screen after the logout")).get();
		// Tapping the other-profile button brings up the form used by loginWithForm for a
		// different user.
		login.findViewById(R.id.other_profile_button).performClick();
		AppRun.settle();
		Activity brandtsOverview = AppRun.loginWithForm(login, "JBRANDT", "Welcome2").get();
		AppRun.selectPatient(brandtsOverview, 0);
		// The second user sees the server's order, which shows that the saved order belongs to the
		// user who saved it.
		assertEquals(SERVER_FACETS, AppRun.facetIds(AppRun.navigation(AppRun.openPatientDetail(brandtsOverview).get())));
	}

	@Test
	public void navigationCollapsesAndExpands() throws Exception {
		Activity overview = AppRun.overviewWithPatient(0);
		ActivityController<? extends Activity> detail = AppRun.openPatientDetail(overview);
		// Widths are compared in pixels against the two dimension resources; the list starts
		// expanded.
		View navigationView = detail.get().getFragmentManager().findFragmentById(R.id.facet_navigation_list).getView();
		int expanded = detail.get().getResources().getDimensionPixelSize(R.dimen.facet_navigation_list_width_expanded);
		int collapsed = detail.get().getResources().getDimensionPixelSize(R.dimen.facet_navigation_list_width_collapsed);
		assertEquals(expanded, navigationView.getWidth());

		detail.get().findViewById(R.id.expand_collapse_button).performClick();
		AppRun.settle();
		assertEquals(collapsed, navigationView.getWidth());

		// the detail opened again starts collapsed; expanding it widens it again
		detail.pause().stop().destroy();
		Activity again = AppRun.openPatientDetail(overview).get();
		View navigationAgain = again.getFragmentManager().findFragmentById(R.id.facet_navigation_list).getView();
		// The collapsed state outlives the destroyed detail, and a new detail opens narrow until
		// it is expanded again.
		assertEquals(collapsed, navigationAgain.getWidth());
		again.findViewById(R.id.expand_collapse_button).performClick();
		AppRun.settle();
		assertEquals(expanded, navigationAgain.getWidth());
	}

	@Test
	public void timeIntervalMenuChangesTheIntervalAndTheFacetReloads() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment coding = AppRun.showFacet(detail, "coded_data");
		awaitText(coding, "I50.01 (PRIMARY)");
		ShadowActivity shadow = shadowOf(detail);
		MenuItem timeInterval = shadow.getOptionsMenu().findItem(R.id.timeinterval_menu);

		// Selecting the menu item starts the interval picker for a result. Robolectric only
		// records that request, so the test starts the recorded intent itself.
		detail.onOptionsItemSelected(timeInterval);
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		Activity intervals = AppRun.start(request.intent).get();
		ListView list = (ListView) intervals.findViewById(android.R.id.list);
		// earlier keeps the index of the last row whose texts contain the label.
		int earlier = -1;
		for (int i = 0; i < list.getCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains("Earlier stay")) {
				earlier = i;
			}
		}
		list.performItemClick(list.getChildAt(earlier), earlier, list.getItemIdAtPosition(earlier));
		// Choosing an interval finishes the picker.
		assertTrue(intervals.isFinishing());
		// The picker's result code and intent are handed back to the detail by hand, which
		// triggers the facet reload.
		shadow.receiveResult(request.intent, shadowOf(intervals).getResultCode(), shadowOf(intervals).getResultIntent());

		// the coding of the earlier stay (its diagnosis lies below the DRG header and the problems)
		final ListView codes = (ListView) coding.getView().findViewById(R.id.list);
		// Waits until the earlier stay's primary diagnosis appears. The two asserts after it check
		// that the current stay's diagnosis is gone and that the DRG header appears exactly once,
		// so old rows were replaced and not kept alongside the new ones.
		AppRun.idleUntil("the coding of the earlier stay", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.rowTexts(codes).contains("I48.0 (PRIMARY)");
			}
		});
		assertFalse(AppRun.rowTexts(codes).contains("I50.01 (PRIMARY)"));
		assertEquals(1, Collections.frequency(AppRun.rowTexts(codes), "CURRENT DRG"));
		// The menu item's title then names the chosen interval.
		assertEquals("Earlier stay", shadow.getOptionsMenu().findItem(R.id.timeinterval_menu).getTitle().toString());
	}

	// ------------------------------------------------------------------------------------------

	private static void awaitText(final Fragment facet, final String text) throws Exception {
		// The condition checks for a null view because the facet may not have created its view
		// yet. On a timeout the error is rethrown with the facet's class and every text it shows,
		// to make a failure readable.
		try {
			AppRun.idleUntil("\"" + text + "\"", new AppRun.Condition() {
				public boolean holds() {
					return facet.getView() != null && AppRun.texts(facet.getView()).contains(text);
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " in " + facet.getClass().getSimpleName() + ", which shows "
					+ (facet.getView() == null ? "nothing" : AppRun.texts(facet.getView())));
		}
	}

	private static int centreY(View row) {
		// Integer midpoint of the row: top 40 and bottom 95 give 67.
		return (row.getTop() + row.getBottom()) / 2;
	}

	/** A finger pressed on the list at fromY, moved down to toY and lifted there. */
	private static void drag(ListView list, int fromY, int toY) {
		// Every event shares one down time. The event time advances one millisecond per pixel, and
		// the finger moves in 10-pixel steps with an idle after each, so the list handles every
		// move. For example, fromY 50 and toY 150 give moves at 50, 60, …, 150 and then an up at
		// event time down+110. Only downward drags send moves, since the loop never runs when toY
		// is above fromY.
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, fromY, 0));
		for (int y = fromY; y <= toY; y += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + y - fromY, MotionEvent.ACTION_MOVE, 20, y, 0));
			AppRun.idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + toY - fromY + 10, MotionEvent.ACTION_UP, 20, toY, 0));
		AppRun.settle();
	}
}
