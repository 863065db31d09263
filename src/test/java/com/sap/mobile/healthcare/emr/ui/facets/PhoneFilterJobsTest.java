/*
 * Drives the phone layout, where the patient detail is an activity of its own, through the
 * documents facet's filter screen. It opens that screen from the options menu, picks a department
 * row and delivers the result back to the detail by hand. It then checks the grid and the filter
 * label. It destroys and reopens the detail to show that the choice is kept and applies to
 * documents only, while the clinical orders facet still lists every order.
 */
package com.sap.mobile.healthcare.emr.ui.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayFilterActivity;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * On a phone the entity facets filter through their own screen
 * (EntityDisplayFilterActivity), reached from the options menu; the choice is kept per user and
 * facet. Dr. Hale's first patient (Lindqvist) in stubs/server/data.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFilterJobsTest extends StandInRun {

	@Test
	public void filterScreenFiltersTheDocumentsAndIsRemembered() throws Exception {
		AppRun.app().getPreferences().setEulaAccepted(true);
		Activity login = AppRun.launch().get();
		Activity overview = AppRun.loginWithForm(login, "AHALE", "Welcome1").get();
		AppRun.selectPatient(overview, 0);
		// the phone shows the patient on a screen of its own, with the header
		Activity patient = AppRun.start(shadowOf(overview).getNextStartedActivity()).get();
		ActivityController<? extends Activity> detail = AppRun.openPatientDetail(patient);
		GridView grid = awaitDocuments(detail.get());
		assertEquals(Arrays.asList("Echocardiography report", "Chest X-ray"), AppRun.titles(grid));
		// This layout has no filter spinner container; filtering goes through the menu item
		// instead.
		assertNull(detail.get().findViewById(R.id.filter_menu_container));

		ShadowActivity shadow = shadowOf(detail.get());
		assertNotNull(shadow.getOptionsMenu().findItem(R.id.gridview_filter));
		shadow.clickMenuItem(R.id.gridview_filter);
		// The filter screen is started for a result; its request intent is kept so the result can
		// be routed back below.
		ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
		Activity filters = AppRun.start(request.intent).get();
		assertEquals(EntityDisplayFilterActivity.class, filters.getClass());
		List<String> texts = AppRun.texts(filters.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Department", "Cardiology Diagnostics",
				"Radiology", "Document type", "Findings report", "Imaging report")));
		// Selects the department by clicking the clickable view that contains that text.
		row(filters.getWindow().getDecorView(), "Radiology").performClick();
		filters.findViewById(R.id.accept_button).performClick();
		assertTrue(filters.isFinishing());
		// Robolectric does not return the result on its own, so the finished screen's result code
		// and data are handed to the detail here.
		shadow.receiveResult(request.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
		AppRun.settle();

		// The grid from before is reused: the filter narrows that same grid from two documents to
		// the radiology one.
		assertEquals(Arrays.asList("Chest X-ray"), AppRun.titles(grid));
		TextView label = (TextView) detail.get().findViewById(R.id.filter_label);
		assertEquals("Filter: Radiology", label.getText().toString());

		// the detail opened again keeps the filter of the documents
		detail.pause().stop().destroy();
		Activity again = AppRun.openPatientDetail(patient).get();
		GridView gridAgain = awaitDocuments(again);
		assertEquals(Arrays.asList("Chest X-ray"), AppRun.titles(gridAgain));
		assertEquals("Filter: Radiology", ((TextView) again.findViewById(R.id.filter_label)).getText().toString());
		// and only the documents: the clinical orders (filtered by department too) show all
		final Fragment orders = AppRun.showFacet(again, "clinical_orders");
		AppRun.idleUntil("the clinical orders", new AppRun.Condition() {
			public boolean holds() {
				return AppRun.texts(orders.getView()).contains("Physiotherapy assessment");
			}
		});
		// The orders grid still shows both orders, so the department choice made for documents
		// does not reach this facet.
		assertEquals(Arrays.asList("Echocardiography", "Physiotherapy assessment"),
				AppRun.titles((GridView) orders.getView().findViewById(R.id.entity_container)));
	}

	// ------------------------------------------------------------------------------------------

	private static GridView awaitDocuments(Activity detail) throws Exception {
		// Shows the documents facet and waits until its grid has at least one child view, then
		// settles. The grid is read from the fragment's view again after settling, so the caller
		// gets the one in place at that point.
		final Fragment documents = AppRun.showFacet(detail, "documents");
		AppRun.idleUntil("the documents", new AppRun.Condition() {
			public boolean holds() {
				GridView grid = (GridView) documents.getView().findViewById(R.id.entity_container);
				return grid.getChildCount() > 0;
			}
		});
		AppRun.settle();
		return (GridView) documents.getView().findViewById(R.id.entity_container);
	}

	/** The row (a clickable view) that shows the text. */
	private static View row(View view, String text) {
		// Tests the view itself before its children, and the children in index order. The first
		// match met on this depth-first walk is returned, and null when none matches.
		if (view.isClickable() && AppRun.texts(view).contains(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = row(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
