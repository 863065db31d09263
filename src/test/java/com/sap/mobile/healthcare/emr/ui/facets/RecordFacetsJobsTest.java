/*
 * Robolectric tests on a large landscape tablet that log in through AppRun, wait for a facet id to
 * show a known text, and then inspect that facet. The clinical orders grid is checked for its
 * texts and its department spinner. The coding list is compared row by row in two slices, with its
 * dates computed relative to today. Rows in the demographics list are tapped to check the intents
 * they start, and the summary is polled until it shows exactly four texts. Two private helpers tap
 * a list row by its text and format a date shifted from today.
 */
package com.sap.mobile.healthcare.emr.ui.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The clinical orders, coding, demographics and summary of Dr. Hale's first patient
 * (Lindqvist, current stay in stubs/server/data.xml) on a tablet, from the login screen on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class RecordFacetsJobsTest extends StandInRun {

	@Test
	public void clinicalOrdersGridFiltersByDepartment() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment orders = AppRun.awaitFacetText(detail, "clinical_orders", "Physiotherapy assessment");
		GridView grid = (GridView) orders.getView().findViewById(R.id.entity_container);
		// All the cell texts are joined into one string, so each contains check below is a
		// substring search across the whole grid.
		String texts = AppRun.texts(grid).toString();
		for (String text : new String[] {"Echocardiography", "Cardiology Diagnostics", "+1 555 0301", "ID: ORD-7781",
				"Completed", "Physiotherapy assessment", "ID: ORD-7790", "Requested"}) {
			assertTrue(text + " in " + texts, texts.contains(text));
		}
		// The adapter reports the first cell as not enabled.
		assertFalse(grid.getAdapter().isEnabled(0));

		// The department spinner is the first child of the filter container.
		Spinner departments = (Spinner) ((ViewGroup) orders.getView().findViewById(R.id.filter_menu_container))
				.getChildAt(0);
		AppRun.select(departments, "Physiotherapy");
		assertEquals(Arrays.asList("Physiotherapy assessment"), AppRun.titles(grid));
	}

	@Test
	public void codingShowsTheDrgProblemsDiagnosesAndProcedures() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment coding = AppRun.awaitFacetText(detail, "coded_data", "PROBLEMS");

		List<String> rows = AppRun.rowTexts((ListView) coding.getView().findViewById(R.id.list));
		// the stay's dates are counted back from today by its length of stay (6 days)
		assertEquals(Arrays.asList("CURRENT DRG", "DRG", "F62B", "Admission", daysFromToday(-6), "Length of stay", "6 days",
				"Lower trim point", "2 days (" + daysFromToday(-4) + ")", "Mean length of stay",
				"7 days (" + daysFromToday(1) + ")", "Upper trim point", "19 days (" + daysFromToday(13) + ")"),
				rows.subList(0, 13));
		// The remaining rows run from PROBLEMS to the end and carry fixed dates in the short
		// format.
		assertEquals(Arrays.asList("PROBLEMS", "FLUID OVERLOAD", "12/8/26", "Weight +4 kg, bilateral leg oedema",
				"REDUCED MOBILITY", "12/9/26", "Walks 10 m with frame", "DIAGNOSES", "I50.01 (PRIMARY)", "12/8/26",
				"Left heart failure with dyspnoea at rest", "I48.1", "12/8/26", "Persistent atrial fibrillation",
				"PROCEDURES", "3-052 (PRIMARY)", "12/9/26", "Transthoracic echocardiography"),
				rows.subList(13, rows.size()));
	}

	@Test
	public void demographicsRowsOfAddressPhoneAndMailStartTheirApps() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment demographics = AppRun.awaitFacetText(detail, "demographics", "PATIENT");
		ListView list = (ListView) demographics.getView().findViewById(R.id.list);
		List<String> rows = AppRun.rowTexts(list);
		for (String section : new String[] {"PERSONAL NOTE", "PATIENT", "ALLERGIES", "RISKS", "INSURANCE", "NEXT OF KIN",
				"PHYSICIANS", "EMPLOYERS"}) {
			assertTrue(section + " in " + rows, rows.contains(section));
		}
		assertTrue(rows.toString(), rows.contains("Erik Lindqvist") && rows.contains("Northbridge Health Fund"));

		click(list, "14 Alder Lane, Northbridge");
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI percent-encodes spaces and commas, so the replace calls undo that before
		// comparing.
		assertEquals("geo:0,0?q=14 Alder Lane, Northbridge", map.getData().toString().replace("%20", " ")
				.replace("%2C", ","));
		click(list, "+1 555 0101");
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Uri.decode turns the encoded tel URI back into the number as shown.
		assertEquals("tel:+1 555 0101", Uri.decode(call.getData().toString()));
		click(list, "m.lindqvist@example.org");
		Intent mail = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The recipient travels in the EXTRA_EMAIL string array, not in the intent data.
		assertEquals(Arrays.asList("m.lindqvist@example.org"),
				Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
	}

	@Test
	public void patientSummaryShowsTitledTexts() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		final Fragment summary = AppRun.awaitFacetText(detail, "patient_summary", "REASON FOR ADMISSION");
		final List<String> expected = Arrays.asList("REASON FOR ADMISSION",
				"Dyspnoea at rest, leg oedema, weight gain of 4 kg in a week.", "MEDICATION",
				"Furosemide 40 mg i.v. twice daily; Bisoprolol 2.5 mg; Ramipril 2.5 mg.");

		// The summary is the facet the detail opens with, so choosing it loads it once more, and
		// that second load can start after the first one's texts are shown.
		AppRun.idleUntil("the summary's texts", new AppRun.Condition() {
			// This uses equality, not contains, so the wait lasts until the view shows exactly
			// these four texts after the second load.
			public boolean holds() {
				return AppRun.texts(summary.getView()).equals(expected);
			}
		});
	}

	// ------------------------------------------------------------------------------------------


	/** Taps the row of a list that shows the text. */
	private static void click(ListView list, String text) {
		AdapterView<?> adapterView = list;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with getView(i, null, list), so rows outside the visible
			// area are searched too.
			if (AppRun.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				adapterView.performItemClick(null, i, list.getAdapter().getItemId(i));
				// Settling lets the click's started intent be recorded before the caller reads it.
				AppRun.settle();
				return;
			}
		}
		// This is reached only when no row's texts contain the text.
		throw new AssertionError("No row shows " + text);
	}

	/** The short date of today moved by some days, as the coding facet shows it. */
	private static String daysFromToday(int days) {
		// The default locale's SHORT format is applied to the current date moved by the given
		// days, so the expected strings follow the day the test runs.
		return DateFormat.getDateInstance(DateFormat.SHORT).format(new org.joda.time.DateTime().plusDays(days).toDate());
	}
}
