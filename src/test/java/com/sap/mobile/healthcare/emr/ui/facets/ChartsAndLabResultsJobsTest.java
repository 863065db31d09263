package com.sap.mobile.healthcare.emr.ui.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.charting.Chart;
import com.sap.mobile.healthcare.charting.ChartDescription;
import com.sap.mobile.healthcare.charting.ChartMeasurement;
import com.sap.mobile.healthcare.charting.ChartViewBase;
import com.sap.mobile.healthcare.charting.LeftAxis;
import com.sap.mobile.healthcare.charting.extensions.ExtendedHorizontalScrollView;
import com.sap.mobile.healthcare.charting.util.ChartDay;
import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.LabResultsDetailActivity;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.LabResultsMeasurementInfoActivity;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent.DataGridView;
import com.sap.mobile.healthcare.stub.server.StubServer;
import com.sap.mobile.healthcare.suite.login.AppRun;
import com.sap.mobile.healthcare.suite.login.StandInRun;

/**
 * The vital-sign charts and the lab results of Dr. Hale's first patient (Lindqvist,
 * current stay in stubs/server/data.xml) on a tablet, from the login screen on. Charts and the lab
 * grid draw their texts themselves; the tests read what they draw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChartsAndLabResultsJobsTest extends StandInRun {

	@Test
	public void vitalSignChartsScrollTogetherAndShowATappedValue() throws Exception {
		Fragment charts = awaitCharts(0, 3);

		// the combined blood-pressure chart first, then one per other measurement type
		List<ChartDescription> descriptions = views(charts.getView(), ChartDescription.class);
		List<String> first = drawnTexts(descriptions.get(0));
		assertTrue(first.toString(), first.contains("Systolic pressure") && first.contains("Diastolic pressure"));
		List<String> labels = new ArrayList<String>();
		for (ChartDescription description : descriptions.subList(1, 3)) {
			labels.add(drawnTexts(description).get(0));
		}
		assertTrue(labels.toString(), labels.containsAll(Arrays.asList("Pulse", "Temperature")));

		// scrolled to the latest days together; scrolling one takes the others along
		final List<ExtendedHorizontalScrollView> scrolls = views(charts.getView(), ExtendedHorizontalScrollView.class);
		AppRun.idleUntil("the charts scrolled to the latest days", new AppRun.Condition() {
			public boolean holds() {
				int x = scrolls.get(0).getScrollX();
				return x > 0 && scrolls.get(1).getScrollX() == x && scrolls.get(2).getScrollX() == x;
			}
		});
		scrolls.get(2).scrollTo(0, 0);
		for (ExtendedHorizontalScrollView scroll : scrolls) {
			assertEquals(0, scroll.getScrollX());
		}

		// a tap on a point of the pulse chart shows its value beside the chart: the highest point
		// in view, pulse 104 of Dec 8, 8:00
		int pulse = labels.indexOf("Pulse") + 1;
		ChartViewBase grid = views(scrolls.get(pulse), ChartViewBase.class).get(0);
		tapUntil(grid, grid);
		assertNotNull(grid.getMarkedPoint());
		List<String> shown = drawnTexts(descriptions.get(pulse));
		assertEquals(Arrays.asList("Pulse", "(60.0 - 100.0 bpm)", "8:00 AM : 104.00 bpm"), shown);

		// a tap on the blood-pressure chart: the systolic value on the systolic row, the diastolic below
		ChartViewBase pressure = views(scrolls.get(0), ChartViewBase.class).get(0);
		tapUntil(pressure, pressure);
		assertEquals(Arrays.asList("Systolic pressure", "(90.0 - 140.0 mmHg)", "Diastolic pressure",
				"(60.0 - 90.0 mmHg)", "8:00 AM : 152.00 mmHg", "8:00 AM : 94.00 mmHg"), drawnTexts(descriptions.get(0)));
		// the chart merged the two pressures of a day without adding one to the facet's list of the other
		for (java.util.Map<ChartDay, List<ChartMeasurement>> readings : pressure.getDataProvider()) {
			java.util.Set<String> types = new java.util.HashSet<String>();
			for (List<ChartMeasurement> day : readings.values()) {
				for (ChartMeasurement reading : day) {
					types.add(reading.getType());
				}
			}
			assertEquals(types.toString(), 1, types.size());
		}
	}

	@Test
	public void chartsDrawnBeforeAnotherChartIsMadeDrawAgainWhenScrolled() throws Exception {
		Fragment charts = awaitCharts(0, 3);
		final ExtendedHorizontalScrollView scroll = views(charts.getView(), ExtendedHorizontalScrollView.class).get(0);
		AppRun.idleUntil("the charts scrolled to the latest days", new AppRun.Condition() {
			public boolean holds() {
				return scroll.getScrollX() > 0;
			}
		});

		List<ChartViewBase> grids = views(charts.getView(), ChartViewBase.class);
		for (ChartViewBase grid : grids) {
			drawn(grid);
		}

		// another chart, as the lab result detail makes one, then the charts are scrolled back
		new Chart(charts.getActivity().getLayoutInflater());
		scroll.scrollTo(0, 0);
		// each records its picture again, with the day fields drawn anew
		for (ChartViewBase grid : grids) {
			assertEquals(0, grid.getLeftmostDayDisplayed());
			drawn(grid);
		}
	}

	@Test
	public void aSingleReadingIsDrawnAsAPoint() throws Exception {
		// Dr. Hale's second patient (Okafor, stubs/server/data.xml) with one oxygen saturation reading
		StubServer.stop();
		rootUrl = AppRun.startServerReplacing("</VitalSignCollection>", "<e PatientId=\"P2\" TimeInterval=\"TI-P2-1\""
				+ " Id=\"VS900\" Type=\"SPO2\" Value=\"93\" Timestamp=\"2026-12-11T08:00:00\"/></VitalSignCollection>",
				"</VitalSignTypeCollection>", "<e Id=\"SPO2\" Label=\"Oxygen saturation\" LowerRange=\"94\""
				+ " NormalRange=\"97\" UpperRange=\"100\" UnitOfMeasure=\"%\"/></VitalSignTypeCollection>");
		AppRun.pointAt(rootUrl);
		Fragment charts = awaitCharts(1, 4);

		// the axis spans a range around the reading, which is drawn on the grid and can be tapped there
		List<ChartDescription> descriptions = views(charts.getView(), ChartDescription.class);
		int saturation = chartTitled(descriptions, "Oxygen saturation");
		assertEquals(Arrays.asList("92.00", "92.40", "92.80", "93.20", "93.60", "94.00"),
				drawnTexts(views(charts.getView(), LeftAxis.class).get(saturation)));
		ChartViewBase grid = views(views(charts.getView(), ExtendedHorizontalScrollView.class).get(saturation),
				ChartViewBase.class).get(0);
		tapUntil(grid, grid);
		float y = grid.getMarkedPoint().y;
		assertTrue(String.valueOf(y), y > 0 && y < grid.getHeight());
		assertEquals(Arrays.asList("Oxygen saturation", "(94.0 - 100.0 %)", "8:00 AM : 93.00 %"),
				drawnTexts(descriptions.get(saturation)));
	}

	@Test
	public void aReadingAfterTheLastOfTheTypeListedBeforeItIsDrawnOnItsChart() throws Exception {
		// a pulse of Dec 13 for Lindqvist, listed before her temperatures, which end on Dec 12
		StubServer.stop();
		rootUrl = AppRun.startServerReplacing("<e PatientId=\"P1\" TimeInterval=\"TI-P1-1\" Id=\"VS031\"",
				"<e PatientId=\"P1\" TimeInterval=\"TI-P1-1\" Id=\"VS900\" Type=\"PULSE\" Value=\"130\""
				+ " Timestamp=\"2026-12-13T08:00:00\"/><e PatientId=\"P1\" TimeInterval=\"TI-P1-1\" Id=\"VS031\"");
		AppRun.pointAt(rootUrl);
		Fragment charts = awaitCharts(0, 3);

		// the highest point of the pulse chart is the new reading
		List<ChartDescription> descriptions = views(charts.getView(), ChartDescription.class);
		int pulse = chartTitled(descriptions, "Pulse");
		ChartViewBase grid = views(views(charts.getView(), ExtendedHorizontalScrollView.class).get(pulse),
				ChartViewBase.class).get(0);
		tapUntil(grid, grid);
		assertEquals(Arrays.asList("Pulse", "(60.0 - 100.0 bpm)", "8:00 AM : 130.00 bpm"),
				drawnTexts(descriptions.get(pulse)));
	}

	@Test
	public void labResultsGridShowsGroupsAndMarksAbnormalValues() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment labResults = awaitLabResults(detail);

		List<String> rows = drawnTexts(labResults.getView().findViewById(R.id.data_grid_row_header));
		assertEquals(Arrays.asList("Blood count", "Haemoglobin (g/dl)", "Leukocytes (/nl)", "Electrolytes",
				"Potassium (mmol/l)", "Cardiac markers", "NT-proBNP (pg/ml)"), rows);
		List<String> dates = drawnTexts(labResults.getView().findViewById(R.id.data_grid_column_header));
		assertEquals(3, dates.size());
		assertTrue(dates.get(0), dates.get(0).startsWith("Dec 8, 2026"));

		DataGridView grid = (DataGridView) labResults.getView().findViewById(R.id.data_grid_view);
		List<ShadowCanvas.TextHistoryEvent> cells = drawn(grid);
		List<String> values = new ArrayList<String>();
		// abnormal values (L, H) in the warning colour and bold, normal ones in the normal colour
		int normalColour = cells.get(3).paint.getColor();
		int warningColour = cells.get(0).paint.getColor();
		assertTrue(normalColour != warningColour);
		for (ShadowCanvas.TextHistoryEvent cell : cells) {
			values.add(cell.text.trim());
			boolean abnormal = cell.text.trim().matches(".* [LH]");
			assertEquals(cell.text, abnormal ? warningColour : normalColour, cell.paint.getColor());
			assertEquals(cell.text, abnormal ? Typeface.DEFAULT_BOLD : null, cell.paint.getTypeface());
		}
		assertEquals(Arrays.asList("11.8 L", "12.0 L", "12.3 L", "7.2", "7.3", "7.5", "3.4 L", "3.5 L", "3.5 L",
				"4820 H", "4531 H", "4242 H"), values);
	}

	@Test
	public void labResultCellOpensItsDetailWithAChart() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment labResults = awaitLabResults(detail);
		DataGridView grid = (DataGridView) labResults.getView().findViewById(R.id.data_grid_view);

		// potassium (row 4) of Dec 8 (column 0)
		tap(grid, grid.getWidth() / 3 / 2, grid.getHeight() * 4 / 7 + grid.getHeight() / 7 / 2);

		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(LabResultsDetailActivity.class.getName(), intent.getComponent().getClassName());
		Activity result = AppRun.start(intent).get();
		AppRun.settle();
		List<String> texts = AppRun.texts(result.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("3.4 mmol/l") || texts.contains("3.4"));
		assertTrue(texts.toString(), texts.toString().contains("3.5-5.1"));
		assertTrue(texts.toString(), texts.contains("Checked against previous value"));
		assertEquals("Potassium (mmol/l)", result.getTitle().toString());
		ViewGroup chart = (ViewGroup) result.findViewById(R.id.chartViewContainer);
		assertEquals(1, views(chart, ChartViewBase.class).size());
	}

	@Test
	public void dateWithAnInfoOpensTheMeasurementInfo() throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", 0).get();
		Fragment labResults = awaitLabResults(detail);
		View dates = labResults.getView().findViewById(R.id.data_grid_column_header);
		int columnWidth = labResults.getView().findViewById(R.id.data_grid_view).getWidth() / 3;

		// Dec 10 (column 1) has an info (LI1 in data.xml); Dec 8 has none
		tap(dates, columnWidth / 2, dates.getHeight() / 2);
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
		tap(dates, columnWidth + columnWidth / 2, dates.getHeight() / 2);

		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(LabResultsMeasurementInfoActivity.class.getName(), intent.getComponent().getClassName());
		Activity info = AppRun.start(intent).get();
		List<String> texts = AppRun.texts(info.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Sample haemolysed"));
		assertTrue(texts.toString(), texts.contains("Potassium of 10.12. may be falsely high; repeat requested."));
		assertTrue(info.getTitle().toString(), info.getTitle().toString().startsWith("Dec 10, 2026"));
	}

	// ------------------------------------------------------------------------------------------

	/** Logs in, opens a patient of Dr. Hale and shows the charts once all of them are there. */
	private static Fragment awaitCharts(int patient, final int count) throws Exception {
		Activity detail = AppRun.loginAndOpenPatientDetail("AHALE", "Welcome1", patient).get();
		final Fragment charts = AppRun.showFacet(detail, "charts");
		AppRun.idleUntil("the charts", new AppRun.Condition() {
			public boolean holds() {
				return views(charts.getView(), ExtendedHorizontalScrollView.class).size() == count;
			}
		});
		AppRun.settle();
		return charts;
	}

	/** The index of the chart whose description starts with the title. */
	private static int chartTitled(List<ChartDescription> descriptions, String title) {
		int chart = 0;
		while (!drawnTexts(descriptions.get(chart)).get(0).equals(title)) {
			chart++;
		}
		return chart;
	}

	private static Fragment awaitLabResults(Activity detail) throws Exception {
		final Fragment labResults = AppRun.showFacet(detail, "lab_results");
		AppRun.idleUntil("the lab results", new AppRun.Condition() {
			public boolean holds() {
				View grid = labResults.getView().findViewById(R.id.data_grid_view);
				return grid != null && grid.getWidth() > 0 && !drawn(grid).isEmpty();
			}
		});
		return labResults;
	}

	/** The views of a class under a view, in order. */
	private static <V extends View> List<V> views(View view, Class<V> viewClass) {
		List<V> found = new ArrayList<V>();
		if (viewClass.isInstance(view)) {
			found.add(viewClass.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), viewClass));
			}
		}
		return found;
	}

	/** The texts a view draws itself, with their paints. */
	private static List<ShadowCanvas.TextHistoryEvent> drawn(View view) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas shadow = Shadow.extract(canvas);
		List<ShadowCanvas.TextHistoryEvent> texts = new ArrayList<ShadowCanvas.TextHistoryEvent>();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			texts.add(shadow.getDrawnTextEvent(i));
		}
		return texts;
	}

	private static List<String> drawnTexts(View view) {
		List<String> texts = new ArrayList<String>();
		for (ShadowCanvas.TextHistoryEvent text : drawn(view)) {
			texts.add(text.text);
		}
		return texts;
	}

	/** A finger put down and lifted at (x, y) of the view. */
	private static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppRun.settle();
	}

	/** Taps across the chart grid, row by row, until a point is marked (a user looking for one). */
	private static void tapUntil(View view, ChartViewBase grid) {
		for (int y = 10; y < view.getHeight() && grid.getMarkedPoint() == null; y += 20) {
			for (int x = 10; x < view.getWidth() && grid.getMarkedPoint() == null; x += 20) {
				tap(view, x, y);
			}
		}
	}
}
