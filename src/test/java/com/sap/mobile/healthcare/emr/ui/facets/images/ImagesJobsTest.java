/*
 * Tests the images facet on an extra-large landscape configuration. Each test logs in, picks a
 * patient by name label from the current list tab, opens that patient's detail and images facet,
 * then works with the grid of image groups. The checks cover group labels and the modality
 * spinner, the single-series viewer's tabs, thumbnail sizes and long-click selection, the
 * multi-series viewer's rows, and the external-viewer toggle that turns a group click into a VIEW
 * intent. Robolectric records started activities instead of launching them, so helpers take the
 * next started intent from the activity's shadow and start it through AppRun. View lookups walk
 * the window's view tree depth-first.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.emr.ui.facets.images.multiseries.ImagesMultiSeriesActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.singleseries.ImagesSingleSeriesActivity;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The image jobs, from the launcher on a tablet, against the stand-in backend's image
 * data (stubs/server/data.xml: Lindqvist has the two-series chest X-ray IG1 and the album IG2,
 * Okafor the one-series chest CT IG3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ImagesJobsTest extends StandInRun {

	@Before
	public void acceptLicenceAgreement() {
		AppRun.app().getPreferences().setEulaAccepted(true);
	}

	@Test
	public void imagesFacetShowsTheGroupsByModalityWithTheAlbumBar() throws Exception {
		Activity detail = openImages(LINDQVIST);
		View decor = detail.getWindow().getDecorView();
		GridView grid = groups(detail);

		// This patient's facet lists two groups; the text checks below cover their labels and the
		// album bar.
		assertEquals(2, grid.getCount());
		List<String> texts = AppRun.texts(decor);
		assertTrue(texts.toString(), texts.contains("CR 3 images"));
		assertTrue(texts.toString(), texts.contains("MR 0 images"));
		assertTrue("the album bar shows the album", texts.contains("Ward round album"));
		assertTrue(texts.contains("ALBUM 1 image"));
		// The group is located by id rather than by a fixed position; its icon must come from the
		// X-ray drawable resource.
		View xray = grid.getChildAt(positionOf(grid, "IG1"));
		assertEquals(R.drawable.xray, iconOf(xray));

		// The first visible Spinner in the window is taken as the modality filter.
		Spinner modality = (Spinner) findViewIn(decor, Spinner.class);
		int mr = -1;
		// Looks for the entry whose label ends in (MR); if several do, the last one wins.
		for (int i = 0; i < modality.getCount(); i++) {
			if (((String) modality.getItemAtPosition(i)).endsWith("(MR)")) {
				mr = i;
			}
		}
		modality.setSelection(mr);
		AppRun.settle();
		// Choosing MR narrows the grid from two groups to one, the cardiac MRI.
		assertEquals(1, grid.getCount());
		assertEquals("Cardiac MRI", ((ImageGroup) grid.getItemAtPosition(0)).getTitle());
	}

	@Test
	public void groupWithOneSeriesOpensItsThumbnailsWithAllAndKeyTabs() throws Exception {
		// A group with one series opens the single-series activity directly.
		Activity series = openGroup(OKAFOR, "IG3");
		assertEquals(ImagesSingleSeriesActivity.class, series.getClass());
		final GridView thumbnails = (GridView) series.findViewById(R.id.single_series_grid);
		awaitCount("the thumbnails", thumbnails, 2);

		ActionBar bar = series.getActionBar();
		// Two tabs: index 1 shows only the key images (one), and index 0 shows all of them (two).
		assertEquals(2, bar.getTabCount());
		bar.getTabAt(1).select();
		AppRun.settle();
		assertEquals("the key images", 1, thumbnails.getCount());
		bar.getTabAt(0).select();
		AppRun.settle();
		assertEquals(2, thumbnails.getCount());

		// Long-clicking the second thumbnail selects it; the info text must equal the plural
		// string for a count of one.
		longClick(thumbnails, 1);
		AppRun.settle();
		TextView selected = (TextView) series.findViewById(R.id.fragment_selected_images_info_textview);
		assertEquals(series.getResources().getQuantityString(R.plurals.images_selected_count, 1, 1),
				selected.getText().toString());
	}

	@Test
	public void singleSeriesThumbnailsAreSquareAndShowTheirImages() throws Exception {
		Activity series = openGroup(OKAFOR, "IG3");
		final GridView thumbnails = (GridView) series.findViewById(R.id.single_series_grid);
		awaitCount("the thumbnails", thumbnails, 2);
		// A thumbnail counts as loaded once its image view is shown and holds a BitmapDrawable;
		// both must load before sizes are measured.
		AppRun.idleUntil("the thumbnails' images", new AppRun.Condition() {
			public boolean holds() {
				for (int i = 0; i < 2; i++) {
					ImageView image = (ImageView) thumbnails.getChildAt(i).findViewById(R.id.image);
					if (!image.isShown() || !(image.getDrawable() instanceof BitmapDrawable)) {
						return false;
					}
				}
				return true;
			}
		});
		// Each cell must match the thumbnail dimension on both sides, and the image inside must be
		// square and larger than half of it.
		int size = series.getResources().getDimensionPixelSize(R.dimen.images_thumbnail_size);
		for (int i = 0; i < 2; i++) {
			View cell = thumbnails.getChildAt(i);
			ImageView image = (ImageView) cell.findViewById(R.id.image);
			assertEquals(size, cell.getWidth());
			assertEquals("a square cell", size, cell.getHeight());
			assertTrue("the image fills the cell", image.getHeight() > size / 2 && image.getWidth() == image.getHeight());
		}
	}

	@Test
	public void groupWithSeveralSeriesOpensOneRowPerSeries() throws Exception {
		Activity detail = openImages(LINDQVIST);
		// clickGroup returns the recorded intent, which is then started here.
		Activity series = AppRun.start(clickGroup(detail, "IG1")).get();
		assertEquals(ImagesMultiSeriesActivity.class, series.getClass());
		final ViewGroup rows = (ViewGroup) series.findViewById(R.id.multi_series_rows);
		AppRun.idleUntil("the series rows", new AppRun.Condition() {
			public boolean holds() {
				return rows.getChildCount() > 0;
			}
		});
		// One row per series, two for this group. The labels are searched in the joined text, so
		// they may appear inside longer strings.
		assertEquals(2, rows.getChildCount());
		List<String> texts = AppRun.texts(rows);
		assertTrue(texts.toString(), texts.toString().contains("PA"));
		assertTrue(texts.toString(), texts.toString().contains("Lateral"));
	}

	@Test
	public void externalViewerToggleOpensTheGroupsUrlScheme() throws Exception {
		Activity detail = openImages(OKAFOR);
		MenuItem toggle = menuItem(detail, R.id.image_external_viewer);
		assertTrue(toggle.isVisible());
		// The expected title begins with a space.
		assertEquals(" Image viewer", toggle.getTitle().toString());
		// as the action bar hands a tap on to the facet fragment
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toggle);

		// With the toggle on, the group click starts a VIEW intent on the group's URL scheme
		// instead of one of the app's viewer activities.
		Intent viewer = clickGroup(detail, "IG3");
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("imageviewer://study/ACC-20261211-07", viewer.getDataString());
	}

	// ------------------------------------------------------------------ helpers


	static final String LINDQVIST = "Lindqvist, Marta";
	/**
	 * Name labels matched exactly against ClientPatient.getNameLabel() in openDetail.
	 */
	static final String OKAFOR = "Okafor, Daniel";

	/** The facet's grid of image groups. */
	private static GridView groups(Activity detail) {
		// Searches the whole window, not one fragment, for the grid.
		return findGrid(detail.getWindow().getDecorView());
	}

	private static GridView findGrid(View view) {
		// Matches a GridView only when it has an EntityDisplayAdapter, which sets the group grid
		// apart from other grids. The search is depth-first and returns null while no such grid
		// exists.
		if (view instanceof GridView && ((GridView) view).getAdapter() instanceof EntityDisplayAdapter) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView found = findGrid(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static int positionOf(AdapterView<?> grid, String groupId) {
		// Linear search of the adapter's items by group id; an unknown id fails the test and names
		// the id.
		for (int i = 0; i < grid.getCount(); i++) {
			if (groupId.equals(((ImageGroup) grid.getItemAtPosition(i)).getId())) {
				return i;
			}
		}
		throw new AssertionError("no group " + groupId);
	}

	/** Taps the group in the grid; returns the intent the app started. */
	static Intent clickGroup(Activity detail, String groupId) {
		GridView grid = groups(detail);
		int position = positionOf(grid, groupId);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		// Idles so the click's handling runs, then takes the started intent from the shadow; null
		// means the click started nothing.
		AppRun.idle();
		Intent started = shadowOf(detail).getNextStartedActivity();
		assertNotNull("a click on " + groupId + " starts an activity", started);
		return started;
	}

	static void longClick(AdapterView<?> view, int position) {
		// getChildAt counts only on-screen views, so the adapter position is offset by the first
		// visible one. With position 5 and first visible 3, the child at index 2 is used.
		View child = view.getChildAt(position - view.getFirstVisiblePosition());
		// Calls the long-click listener directly instead of dispatching a touch.
		view.getOnItemLongClickListener().onItemLongClick(view, child, position, view.getItemIdAtPosition(position));
	}

	static void awaitCount(String what, final AdapterView<?> view, final int count) throws Exception {
		AppRun.idleUntil(what, new AppRun.Condition() {
			public boolean holds() {
				// Waits until an adapter is set and holds exactly count items, then settles.
				return view.getAdapter() != null && view.getCount() == count;
			}
		});
		AppRun.settle();
	}

	/** The options menu as the activity builds it, and one of its real items. */
	static MenuItem menuItem(Activity activity, int id) {
		Menu menu = shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			// the viewers' action bars build no panel menu under Robolectric: the activity's own
			// menu callbacks fill one
			menu = new RoboMenu(activity);
			activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		}
		MenuItem item = menu.findItem(id);
		// Fails and names the id when the item is not in the menu.
		assertNotNull("menu item " + id, item);
		return item;
	}

	private static int iconOf(View cell) {
		// Uses the first visible ImageView in the cell; Robolectric's drawable shadow reports the
		// resource id the drawable was created from.
		ImageView icon = (ImageView) findViewIn(cell, ImageView.class);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	static View findViewIn(View view, Class<?> viewClass) {
		// Only the match itself must be VISIBLE. The walk still descends into groups that are not
		// visible and stops at the first match in depth-first order.
		if (viewClass.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findViewIn(((ViewGroup) view).getChildAt(i), viewClass);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The patient detail's controller, for the tests that leave it and come back. */
	static ActivityController<? extends Activity> detailController;

	/** Logs in, selects the patient of that name in the first list, opens the detail by the header click (AppRun's steps). */
	private static Activity openDetail(String patient) throws Exception {
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		// Waits for the patient lists and then the patients before the current tab is read.
		AppRun.waitForPatientLists(overview);
		AppRun.waitForPatients(overview);
		TabHost tabs = (TabHost) overview.findViewById(com.sap.mobile.healthcare.suite.R.id.patientListFilterTabHost);
		ListView patients = (ListView) tabs.getCurrentView();
		// index counts the ClientPatient rows before the match, skipping other rows, and that
		// count is passed to selectPatient. For example, with rows header, A, header, B and B as
		// the target, only A is counted, so index is 1.
		int index = 0;
		for (int position = 0; !(patients.getItemAtPosition(position) instanceof ClientPatient
				&& ((ClientPatient) patients.getItemAtPosition(position)).getNameLabel().equals(patient)); position++) {
			if (patients.getItemAtPosition(position) instanceof ClientPatient) {
				index++;
			}
		}
		AppRun.selectPatient(overview, index);
		// Replaces the shared detailController on every call, so it refers to the latest detail
		// opened.
		detailController = AppRun.openPatientDetail(overview);
		return detailController.get();
	}

	/** Opens the images facet of the patient and the group in it. */
	static Activity openGroup(String patient, String groupId) throws Exception {
		// Opens the images facet, clicks the group and starts the activity its click recorded.
		return AppRun.start(clickGroup(openImages(patient), groupId)).get();
	}

	/** Opens the detail, then taps the images facet in the navigation. */
	static Activity openImages(String patient) throws Exception {
		Activity detail = openDetail(patient);
		final View decor = detail.getWindow().getDecorView();
		AppRun.showFacet(detail, ImagesFacet.FACETID_IMAGES);
		AppRun.idleUntil("the image groups", new AppRun.Condition() {
			public boolean holds() {
				// The grid may not exist until the facet has built its view, hence the null check;
				// the wait ends once the grid holds a group.
				AdapterView<?> grid = findGrid(decor);
				return grid != null && grid.getCount() > 0;
			}
		});
		AppRun.settle();
		return detail;
	}
}
