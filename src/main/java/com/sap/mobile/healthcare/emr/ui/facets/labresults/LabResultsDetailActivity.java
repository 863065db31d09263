/*
 * Shows one lab result in detail, with its date, value, normal range and comment, and charts every
 * result of the same measurement type. onCreate reads four intent extras into fields, then
 * fillLabResultData fills the text views from the selected result. After that, displayChart builds
 * a chart only when the series has a parseable value and both the selected result and the
 * measurement type are present. createChart parses each value, groups the measurements by calendar
 * day, and gives the grid and the axis a shared value range. Once the chart exists, the activity
 * receives scroll events from it and passes the horizontal offset to the day grid.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.charting.Chart;
import com.sap.mobile.healthcare.charting.ChartDescription;
import com.sap.mobile.healthcare.charting.ChartMeasurement;
import com.sap.mobile.healthcare.charting.ChartMeasurementInfo;
import com.sap.mobile.healthcare.charting.ChartViewBase;
import com.sap.mobile.healthcare.charting.LeftAxis;
import com.sap.mobile.healthcare.charting.extensions.ExtendedHorizontalScrollView;
import com.sap.mobile.healthcare.charting.extensions.ScrollViewListener;
import com.sap.mobile.healthcare.charting.util.ChartDay;
import com.sap.mobile.healthcare.model.services.labresults.LabResult;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementType;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Registers itself as the listener of the chart's scroll view only inside createChart, so
 * onScrollChanged cannot fire before the chart field is assigned.
 */
public class LabResultsDetailActivity extends Activity implements
		ScrollViewListener {

	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(LabResultsDetailActivity.class);

	/**
	 * Intent extra keys that LabResultsFacet.onGridCellSelected fills: the row label as title, the
	 * tapped result, the Serializable list of every result in that row, and the row's measurement
	 * type.
	 */
	public static final String IE_TITLE = "com.sap.mobile.healthcare.emr.labresults.mesurements.Title";
	public static final String IE_LAB_RESULT_SAMPLES = "com.sap.mobile.healthcare.emr.labresults.mesurements.LabResultSamples";
	public static final String IE_SELECTED_LAB_RESULT = "com.sap.mobile.healthcare.emr.labresults.mesurements.SelectedLabResult";
	public static final String IE_SELECTED_LAB_RESULT_MEASUREMENT_TYPE = "com.sap.mobile.healthcare.emr.labresults.mesurements.SelectedLabResultMeasurementType";

	private LayoutInflater layoutInflater;
	private TextView dateTextView;
	private TextView valueTextView;
	private TextView normalRangeTextView;
	private RelativeLayout commentArea;
	private TextView commentTextView;
	private LinearLayout chartViewContainer;
	private LabResult selectedLabResult;
	private List<LabResult> labResultSeries;
	private LabResultMeasurementType selectedLabResultMeasurementType;
	/**
	 * Medium date style with short time style in the default locale, used for the date text of the
	 * selected result.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat
			.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
	/**
	 * Placeholder shown instead of a missing or blank field.
	 */
	private static final String DASH = "-";

	/**
	 * Null until createChart runs; it stays null when displayChart decides there is nothing to
	 * plot.
	 */
	private Chart chart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.labresults_detail_activity);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		valueTextView = (TextView) findViewById(R.id.valueTextView);
		normalRangeTextView = (TextView) findViewById(R.id.normalRangeTextView);
		commentTextView = (TextView) findViewById(R.id.commentTextView);
		commentArea = (RelativeLayout) findViewById(R.id.commentArea);
		chartViewContainer = (LinearLayout) findViewById(R.id.chartViewContainer);
		// The four setters must run before fillLabResultData and displayChart, because both read
		// only the fields they assign.
		Intent callingIntent = getIntent();
		setTitle(callingIntent);
		setLabResult(callingIntent);
		setLabResultSeries(callingIntent);
		setLabResultMeasurementType(callingIntent);
		fillLabResultData();
		displayChart();
	}

	private void setLabResultMeasurementType(Intent callingIntent) {
		selectedLabResultMeasurementType = (LabResultMeasurementType) callingIntent
				.getSerializableExtra(IE_SELECTED_LAB_RESULT_MEASUREMENT_TYPE);
	}

	@SuppressWarnings("unchecked")
	private void setLabResultSeries(Intent callingIntent) {
		// Unchecked cast: the facet sends either the adapter's row list, when it is Serializable,
		// or an ArrayList copy of it.
		labResultSeries = (List<LabResult>) callingIntent
				.getSerializableExtra(IE_LAB_RESULT_SAMPLES);
	}

	private void setLabResult(Intent callingIntent) {
		selectedLabResult = (LabResult) callingIntent
				.getSerializableExtra(IE_SELECTED_LAB_RESULT);
	}

	private void setTitle(Intent callingIntent) {
		String title = callingIntent.getStringExtra(IE_TITLE);
		// If the value of the extra "LabResultsDetailActivity.IE_TITLE" is null,
		// set an empty String for the title so that it is not displayed.
		if (title == null)
			title = "";
		// Calls the inherited Activity.setTitle(CharSequence), not this method; a missing extra
		// gives an empty title.
		setTitle(title);
	}

	/**
	 * Displays the lab result details for date, value, normal range and comment
	 * for the given selected lab result.
	 */
	private void fillLabResultData() {
		// Without a selected result all three fields show "-" and the comment area is removed from
		// the layout.
		if (selectedLabResult == null) {
			dateTextView.setText(DASH);
			valueTextView.setText(DASH);
			normalRangeTextView.setText(DASH);
			commentArea.setVisibility(View.GONE);
		} else {
			Date timestamp = selectedLabResult.getTimestamp();
			String value = selectedLabResult.getResultValue();
			String normalRange = selectedLabResult.getNormalRange();
			String comment = selectedLabResult.getResultComment();

			// A null timestamp, or a null or whitespace-only string, counts as missing; for
			// example a value of "  " is shown as "-".
			String dateText = timestamp == null ? DASH : DEFAULT_DATE_FORMAT
					.format(timestamp);
			String valueText = value != null && !value.trim().isEmpty() ? value
					: DASH;
			String rangeText = normalRange != null
					&& !normalRange.trim().isEmpty() ? normalRange : DASH;
			boolean commentAvailable = comment != null
					&& !comment.trim().isEmpty();
			dateTextView.setText(dateText);
			valueTextView.setText(valueText);
			normalRangeTextView.setText(rangeText);
			// The comment text is set only when it is non-blank; otherwise the whole comment area
			// is hidden with GONE.
			if (!commentAvailable)
				commentArea.setVisibility(View.GONE);
			else
				commentTextView.setText(comment);
		}
	}

	/**
	 * Displays the chart with the lab result data of one measurement type. Only
	 * displays the chart, if there is data available. Otherwise, it does not
	 * display the chart and does not change anything in the layout of this
	 * page.
	 * 
	 */
	public void displayChart() {

		// Needs at least one result whose value parses as a float, plus the measurement type and
		// the selected result; otherwise it logs an error and leaves the container empty.
		if (!hasPlottableValues(labResultSeries)
				|| selectedLabResultMeasurementType == null
				|| selectedLabResult == null) {
			logger.error("Error! Cannot display chart, since the relevant data to be displayed is null.");
		} else {
			View chartView = createChart();
			chartViewContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			chartViewContainer.addView(chartView);
		}
	}

	/**
	 * Builds the chart for labResultSeries and returns its view. It parses each value, tracks the
	 * lowest and highest of them, and files each measurement under its calendar day before
	 * configuring the description, the day grid and the left axis.
	 */
	private View createChart() {
		chart = new Chart(layoutInflater);		
		View chartView = chart.getChartView(0);
		ExtendedHorizontalScrollView chartScrollView = chart.getScrollView();
		// Ties grid scrolling to the scroll view; see onScrollChanged.
		chartScrollView.addScrollViewListener(this);
		Float highestValue = null;
		Float lowestValue = null;
		// A key of ChartDay lets results from the same day share one list; dataProvider ends up
		// holding this single map as the one data series.
		Map<ChartDay, List<ChartMeasurement>> plotValues = new HashMap<ChartDay, List<ChartMeasurement>>();
		List<Map<ChartDay, List<ChartMeasurement>>> dataProvider = new ArrayList<Map<ChartDay, List<ChartMeasurement>>>();

		logger.debug("LabResultSeries.size(): " + labResultSeries.size());
		// Null results, null values and values that do not parse are skipped one by one, each with
		// a warning.
		for (LabResult labResult : labResultSeries) {
			if (labResult == null) {
				logger.warn("Result is null! Ignoring result.");
				continue;
			}
			String value = labResult.getResultValue();
			if (value == null) {
				logger
						.warn("Result value is null! Ignoring result."
								+ labResult);
				continue;
			}
			Float floatValue = parseFloatFromString(value);
			if (floatValue == null) {
				logger.warn("Float value is null! Ignoring result. "
						+ labResult);
				continue;
			}
			// The range is updated before the timestamp check, so a result without a timestamp
			// still widens the scale although it is not plotted. For example, values "5" and "3,5"
			// give highest 5 and lowest 3.5.
			if (highestValue == null)
				highestValue = floatValue;
			if (lowestValue == null)
				lowestValue = floatValue;
			if (floatValue > highestValue)
				highestValue = floatValue;
			if (floatValue < lowestValue)
				lowestValue = floatValue;
			Date timeStamp = labResult.getTimestamp();
			if (timeStamp == null) {
				logger.warn("Result timestamp is null! Ignoring result. "
						+ labResult);
				continue;
			}
			logger.debug("Result timestamp: " + timeStamp);
			DateTime jodaTimestamp = new DateTime(timeStamp);
			logger.debug("Joda Timestamp: " + jodaTimestamp + " | Joda day: "
					+ jodaTimestamp.getDayOfMonth() + " month: "
					+ jodaTimestamp.getMonthOfYear() + "year: "
					+ jodaTimestamp.getYear());
			// The day, month and year come from a Joda DateTime in the default time zone; results
			// end up in one list when plotValues.get finds an equal ChartDay key.
			ChartDay chartDay = new ChartDay(jodaTimestamp.getDayOfMonth(),
					jodaTimestamp.getMonthOfYear(), jodaTimestamp.getYear(),
					jodaTimestamp.toDate());
			List<ChartMeasurement> measurements = plotValues.get(chartDay);
			if (measurements == null) {
				logger.debug("measurements list for chart day " + chartDay
						+ " is null. Creating a new one.");
				measurements = new ArrayList<ChartMeasurement>();
				plotValues.put(chartDay, measurements);
			} else {
				logger.debug("measurements list for chart day " + chartDay
						+ " is not null. Reusing it.");
			}

			// Any non-empty abnormal indicator marks the measurement as out of bounds, whatever
			// its content.
			boolean outOfBounds = false;
			String abnormalIndicator = labResult.getAbnormalIndicator();
			if (abnormalIndicator != null && !abnormalIndicator.isEmpty()) {
				outOfBounds = true;
			}
			ChartMeasurement newMeasurement = new ChartMeasurement();
			newMeasurement.setType(labResult.getMeasurementType());
			newMeasurement.setTimestamp(timeStamp);
			newMeasurement.setId(labResult.getId());
			newMeasurement.setValue(floatValue.doubleValue());
			newMeasurement.setOutOfBounds(outOfBounds);
			measurements.add(newMeasurement);
		}

		logger.debug("PlotValues.size(): " + plotValues.size());

		// When no value was parsed, the scale falls back to zero.
		if (lowestValue == null && highestValue == null) {
			lowestValue = highestValue = 0f;
		} else if (lowestValue == null && highestValue != null) {
			lowestValue = highestValue;
		} else if (lowestValue != null && highestValue == null) {
			highestValue = lowestValue;
		}

		// Equal bounds are widened by one so the range is never empty. For example, a single value
		// of 7 gives 7 to 8, and the fallback gives 0 to 1.
		if (highestValue.floatValue() == lowestValue.floatValue()) {
			highestValue = highestValue + 1f;
		}

		// One map means one plotted series, described by the single measurement info that follows.
		dataProvider.add(plotValues);
		ChartMeasurementInfo measurementInfo = new ChartMeasurementInfo();
		String label = selectedLabResultMeasurementType.getName();
		if (label == null)
			label = "";

		// The info map is keyed by the measurement type id; range, normal range and unit are all
		// left null.
		measurementInfo.setId(selectedLabResultMeasurementType.getId());
		measurementInfo.setLabel(label);
		measurementInfo.setLowerRange(null);
		measurementInfo.setUpperRange(null);
		measurementInfo.setNormalRange(null);
		measurementInfo.setUnit(null);
		measurementInfo.setUnitName(null);
		Map<String, ChartMeasurementInfo> measurementInfos = new HashMap<String, ChartMeasurementInfo>();
		measurementInfos.put(measurementInfo.getId(), measurementInfo);

		ChartDescription chartDescription = chart.getDescription();
		chartDescription.setInfos(measurementInfos);
		ChartViewBase dayGrid = chart.getDayGrid();
		dayGrid.setInfos(measurementInfos);
		dayGrid.setDataProvider(dataProvider);
		dayGrid.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The day grid and the left axis get the same bounds and five sections, so the axis labels
		// line up with the grid lines.
		dayGrid.setHighestValue(highestValue);
		dayGrid.setLowestValue(lowestValue);
		dayGrid.setVerticalSections(5);
		LeftAxis leftAxis = chart.getLeftAxis();
		leftAxis.setLowestValue(lowestValue);
		leftAxis.setHighestValue(highestValue);
		leftAxis.setVerticalSections(5);
		
		return chartView;
	}

	/**
	 * Tries to parse a float from a string. First tries to parse the float
	 * based on numbers that have a point as a decimal separator then tries to
	 * parse the float assuming the decimal separator is a comma
	 * 
	 * @param numberString
	 *            the string to parse
	 * @return the parsed float, or null if the string could not be parsed
	 */
	private Float parseFloatFromString(final String numberString) {
		// Float.parseFloat handles "3.5" but throws on "3,5". The fallback then uses DecimalFormat
		// with a comma decimal separator and a space grouping separator, so "3,5" yields 3.5. Only
		// a leading numeric part is needed, so "7,2mg" gives 7.2. Text with no numeric start, such
		// as "pos", gives null.
		Float result = null;
		try {
			result = Float.parseFloat(numberString);
		} catch (NumberFormatException numberFormatException) {
			logger
					.debug("Number string cannot be parsed by point-separation format. Trying to parse it based on comma-separation.");
			DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
			decimalFormatSymbols.setDecimalSeparator(',');
			decimalFormatSymbols.setGroupingSeparator(' ');
			try {
				DecimalFormat decimalFormat = new DecimalFormat();
				decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
				// Throws ParseException when the text does not begin with a number; the result
				// then stays null.
				Number number = decimalFormat.parse(numberString);
				if (number != null)
					result = number.floatValue();
			} catch (ParseException parseException) {
				logger
						.debug("Number string cannot be parsed by comma-separation format. Trying to parse it based on point-separation.");
			}
		}

		return result;
	}

	/**
	 * Returns true if there is at least one lab result value that can be
	 * displayed in a chart (parseable as a float)
	 * 
	 * @param labResultSeries
	 *            the lab result series to be examined
	 * @return true if there is at least one lab result value that can be
	 *         displayed in a chart, false otherwise.
	 */
	private boolean hasPlottableValues(List<LabResult> labResultSeries) {
		// Uses the same parse rule as createChart and returns true at the first parseable value; a
		// null or empty list gives false.
		boolean result = false;
		if (labResultSeries != null && !labResultSeries.isEmpty()) {
			for (LabResult labResult : labResultSeries) {
				if (labResult != null) {
					String value = labResult.getResultValue();
					if (value != null) {
						Float floatValue = parseFloatFromString(value);
						if (floatValue != null)
							return true;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void onScrollChanged(ExtendedHorizontalScrollView scrollView, int x,
			int y, int oldx, int oldy) {
		// Passes the new horizontal offset so the day grid draws the part that is scrolled into
		// view.
		chart.getDayGrid().setScrolledX(x);
	}
}
