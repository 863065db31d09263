/*
 * Loads a patient's vital-sign measurements for the facet's time interval and draws one scrollable
 * chart per measurement type, with systolic and diastolic pressure combined into one chart placed
 * at the top. loadData fills chartsContents (type id to day to measurements) and
 * measurementTypesById. onAfterLoadData then turns these into Chart views inside chartContainer,
 * using the inflater saved by getFacetContentView. Every chart reports scroll and section changes
 * to this facet, which copies them to the other charts while isSyncing blocks re-entry. When a
 * blood-pressure chart is built, a short async task finally scrolls the first chart to its right
 * end.
 */
package com.sap.mobile.healthcare.emr.ui.facets.vitalsigns;

import android.content.Context;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.sap.mobile.healthcare.charting.Chart;
import com.sap.mobile.healthcare.charting.ChartDescription;
import com.sap.mobile.healthcare.charting.ChartMeasurement;
import com.sap.mobile.healthcare.charting.ChartMeasurementInfo;
import com.sap.mobile.healthcare.charting.ChartViewBase;
import com.sap.mobile.healthcare.charting.LeftAxis;
import com.sap.mobile.healthcare.charting.extensions.ExtendedHorizontalScrollView;
import com.sap.mobile.healthcare.charting.extensions.ScrollViewListener;
import com.sap.mobile.healthcare.charting.listeners.SectionChangeListener;
import com.sap.mobile.healthcare.charting.util.ChartDay;
import com.sap.mobile.healthcare.charting.util.EMRVitalSignsServiceWrapper;
import com.sap.mobile.healthcare.charting.util.VitalSignsServiceWrapper;
import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementBounds;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementInfo;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementTimeframe;
import com.sap.mobile.healthcare.model.services.vitalsigns.VitalSignsService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;

import org.joda.time.DateTime;

/**
 * Has no load result (Void): everything loaded travels from loadData to onAfterLoadData through
 * the fields below.
 */
public class VitalSignsFacet extends BaseDetailFacet<Void> implements ScrollViewListener, SectionChangeListener {
	public static final String FACETID_VITALSIGNS = "charts";

	private static final int MINIMUM_WIDTH = 600;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(VitalSignsFacet.class);

	/**
	 * True until the first onAfterLoadData that has content. Every later call with content first
	 * removes the chart views and charts entries from the previous load.
	 */
	private boolean initialLoad = true;
	private VitalSignsServiceWrapper vitalSignsServiceWrapper;
	/**
	 * Per measurement type id, every merged day maps to that type's measurements on that day. Only
	 * types with at least one measurement get an entry, and the whole map is replaced on each
	 * loadData.
	 */
	private Map<String, Map<ChartDay, List<Measurement>>> chartsContents;
	/**
	 * Created on first use and kept across loads. An id that is already present keeps its first
	 * MeasurementInfo even when a later load returns a different one.
	 */
	private Map<String, MeasurementInfo> measurementTypesById;

	private View chartContainer;

	/**
	 * Charts in creation order. The blood-pressure chart, if any, comes last even though its view
	 * is inserted first, and scroll and section changes are copied across this list.
	 */
	private List<Chart> charts = new ArrayList<Chart>();

	private LayoutInflater inflater;
	/**
	 * Set while one chart's change is copied to the others, so that listener calls caused by those
	 * copies return without work instead of echoing back.
	 */
	private volatile boolean isSyncing = false;

	@Override
	public FacetPreview getPreview(FacetContext context, Context androidContext) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected View getFacetContentView(LayoutInflater inflater, ViewGroup root) {

		// Kept for onAfterLoadData, which needs it to inflate each Chart.
		this.inflater = inflater;

		View facetView = inflater.inflate(R.layout.vitalsignsfacet, root, false);

		ScrollView chartContainerScrollView = (ScrollView) facetView.findViewById(R.id.chart_container_scroll_view);
		// The scroll view may be missing from the layout and is then skipped. chartContainer gets
		// no such check, so it must exist in the layout.
		if (chartContainerScrollView != null) {
			// Renders this view through a software layer instead of hardware. The same is done for
			// the container and for each day grid.
			chartContainerScrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		chartContainer = facetView.findViewById(R.id.chart_container);

		chartContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return facetView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Void loadData(FacetContext facetContext) throws Exception {
		logger.debug("loadData called.");
		Model model = facetFramework.getModel();
		VitalSignsService vitalSignService = model.getService(VitalSignsService.class);
		Patient patient = facetContext.getPatient();
		TimeInterval timeInterval = facetContext.getTimeInterval();
		boolean measurementsDataAvailable = false;
		// Without the service nothing can be loaded, so the facet fails at once with an exception.
		if (vitalSignService == null) {
			logger.error("Error! Vital Signs Service instance is null!");
			throw new Exception("Error! Vital Signs Service instance is null! Not displaying facet.");
		}
		// Create instance of EMR specific VitalSigns service wrapper class
		// which wraps the standard VitalSignsService
		vitalSignsServiceWrapper = new EMRVitalSignsServiceWrapper(vitalSignService);
		try {
			/*
			 * Load all vital signs measurements in the time interval; the
			 * result is not used here
			 */
			vitalSignsServiceWrapper.getVitalSigns(patient, timeInterval);
			List<MeasurementInfo> measurementTypes = vitalSignsServiceWrapper.getVitalSignTypes();
			/*
			 * Map each measurement type ID to corresponding measurement
			 * timeframe (time intervals for each measurement type)
			 */
			Map<String, List<MeasurementTimeframe>> measurementTimeframesByMeasurementTypeId = new HashMap<String, List<MeasurementTimeframe>>();
			// Runs one timeframe query per type. A null result is stored as is, and the type is
			// then skipped below like one with no timeframes.
			for (MeasurementInfo measurementType : measurementTypes) {
				String measurementTypeId = measurementType.getId();
				List<MeasurementTimeframe> measurementTimeframes = vitalSignsServiceWrapper.getMeasurementTimeframes(patient, measurementTypeId);
				measurementTimeframesByMeasurementTypeId.put(measurementTypeId, measurementTimeframes);
			}
			// get a merged result of all measurement timeframes, with equal
			// elements from different measurement types merged into one entry
			NavigableSet<ChartDay> allMeasurementDays = vitalSignsServiceWrapper.getMergedDaysOfMeasurementTimeframes(measurementTimeframesByMeasurementTypeId);

			// A new map on every load, so types from an earlier run never linger.
			chartsContents = new HashMap<String, Map<ChartDay, List<Measurement>>>();

			for (MeasurementInfo measurementType : measurementTypes) {
				String currentMeasurementTypeId = measurementType.getId();
				if (measurementTypesById == null) {
					measurementTypesById = new HashMap<String, MeasurementInfo>();
				}
				// add measurement type to map, if it is not put in yet
				if (!measurementTypesById.containsKey(currentMeasurementTypeId)) {
					measurementTypesById.put(currentMeasurementTypeId, measurementType);
				}

				// for each measurement type, create a map holding the chart
				// values,
				// with the specific day for each chart value as corresponding
				// key
				List<MeasurementTimeframe> measurementTimeframesForCurrentMeasurementType = measurementTimeframesByMeasurementTypeId
						.get(currentMeasurementTypeId);

				// only prepare values for the current measurement type, if there
				// are any time frames available for the current measurement
				// type
				if (measurementTimeframesForCurrentMeasurementType != null && !measurementTimeframesForCurrentMeasurementType.isEmpty()) {
					// Pre-filling every merged day gives each type's map the same day keys. A day
					// with no values for this type keeps an empty list.
					Map<ChartDay, List<Measurement>> measurementsByDay = new HashMap<ChartDay, List<Measurement>>();

					// start with an empty measurement list for every day of
					// all measurement timeframes
					for (ChartDay day : allMeasurementDays) {
						measurementsByDay.put(day, new ArrayList<Measurement>());
					}
					boolean foundMeasurementsForCurrentMeasurementType = false;
					for (MeasurementTimeframe measurementTimeframe : measurementTimeframesForCurrentMeasurementType) {
						// Fetches this type's measurements one timeframe at a time, and each
						// measurement is sorted into its calendar day.
						List<Measurement> measurementsOfMeasurementTimeframe = vitalSignsServiceWrapper.getVitalSigns(patient, currentMeasurementTypeId,
								measurementTimeframe);
						if (measurementsOfMeasurementTimeframe != null && !measurementsOfMeasurementTimeframe.isEmpty()) {
							for (Measurement measurement : measurementsOfMeasurementTimeframe) {
								measurementsDataAvailable = true;
								foundMeasurementsForCurrentMeasurementType = true;
								DateTime dt = new DateTime(measurement.getTimestamp());
								// The day is built from the measurement's day, month and year plus
								// its raw timestamp, and is then used to find the pre-filled list
								// for that day.
								ChartDay day = new ChartDay(dt.getDayOfMonth(), dt.getMonthOfYear(), dt.getYear(), measurement.getTimestamp());
								List<Measurement> measurementsOfDay = measurementsByDay.get(day);
								measurementsOfDay.add(measurement);
							}
						}
					}
					// A type whose timeframes all came back empty gets no entry, so no chart is
					// drawn for it.
					if (foundMeasurementsForCurrentMeasurementType) {
						chartsContents.put(currentMeasurementTypeId, measurementsByDay);
					}
				}

			}
		} catch (ServiceException e) {
			// A service failure is only logged. Measurements gathered before it stay in
			// chartsContents, and if none were gathered, the check below turns the failure into
			// the no-data exception.
			logger.error("Error! There was an error while loading data.", e);
		}

		// False when no type had timeframes with measurements, or when a service failure came
		// before the first measurement. The exception then keeps the facet from being shown.
		if (!measurementsDataAvailable) {
			logger.error("No Measurements Data Available. Not displaying facet.");
			throw new Exception("No Measurements Data Available. Not displaying facet.");
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onAfterLoadData(Void result, FacetContext facetContext) {
		super.onAfterLoadData(result, facetContext);
		facetContext.getPatient();
		// With no content nothing is touched, so charts from an earlier load stay. Otherwise every
		// load after the first removes the old views and charts entries before building new ones,
		// so the container and the sync list only hold this load's charts.
		if (chartsContents != null && !chartsContents.isEmpty()) {
			// Remove all current items from the chart layout
			if (!initialLoad) {
				((ViewGroup) chartContainer).removeAllViews();
				charts.clear();
			}
			initialLoad = false;
			/*
			 * Data provider data of the blood pressure chart, one entry each
			 * for systolic and diastolic pressure
			 */
			List<Map<ChartDay, List<ChartMeasurement>>> bloodPressureChartDataProviderList = new ArrayList<Map<ChartDay, List<ChartMeasurement>>>();

			/*
			 * Measurement infos of the blood pressure chart
			 */
			Map<String, ChartMeasurementInfo> bloodPressureMeasurementTypes = new HashMap<String, ChartMeasurementInfo>();
			// Filled with up to one bounds entry per pressure type, and later reduced to one
			// shared min and max.
			List<MeasurementBounds> bloodPressureMeasurementBounds = new ArrayList<MeasurementBounds>();

			// only create chart instances for measurement types which have
			// content
			for (Entry<String, Map<ChartDay, List<Measurement>>> measurementTypeEntry : chartsContents.entrySet()) {
				String currentMeasurementType = measurementTypeEntry.getKey();

				Map<ChartDay, List<Measurement>> chartValuesForCurrentMeasurementType = measurementTypeEntry.getValue();

				// skip measurement types without chart values
				if (chartValuesForCurrentMeasurementType.isEmpty()) {
					continue;
				}

				/*
				 * Blood pressure needs to be treated differently, as there are
				 * 2 measurement types
				 */
				if (!currentMeasurementType.equals("SYST_PRESS") && !currentMeasurementType.equals("DIAS_PRESS")) {
					// Get bounds for this measurement type
					MeasurementBounds bounds;
					// Every type other than the two pressure types gets its own chart. A failed
					// bounds lookup skips the type entirely, so no chart is added for it.
					try {
						bounds = vitalSignsServiceWrapper.getMeasurementBounds(currentMeasurementType);
					} catch (ServiceException e) {
						logger.error("Error! There was an error while fetching the measurement bounds. Not adding chart.", e);
						continue;
					}
					// create a new chart for current measurement type
					Chart chart = new Chart(inflater);

					// Add chart view to chart container
					((ViewGroup) chartContainer).addView(chart.getChartView(0));
					// The view was appended below the earlier charts. Registering on its scroll
					// view lets onScrollChanged copy this chart's position to the others.
					ExtendedHorizontalScrollView chartScrollView = chart.getScrollView();
					chartScrollView.addScrollViewListener(this);

					Map<String, ChartMeasurementInfo> chartMeasurmentInfos = new HashMap<String, ChartMeasurementInfo>();
					String measurementInfoId = measurementTypeEntry.getKey();
					MeasurementInfo currentMeasurementTypeInfo = measurementTypesById.get(measurementInfoId);
					// The description and the day grid get the same single-entry info map, keyed
					// by this type's id.
					ChartMeasurementInfo chartMeasurementInfo = convertToCharMeasurementInfo(currentMeasurementTypeInfo);
					chartMeasurmentInfos.put(measurementInfoId, chartMeasurementInfo);
					ChartDescription chartDescription = chart.getDescription();
					chartDescription.setInfos(chartMeasurmentInfos);

					List<Map<ChartDay, List<ChartMeasurement>>> dataProviderList = new ArrayList<Map<ChartDay, List<ChartMeasurement>>>();
					// A single-series data provider holding one map from day to chart
					// measurements.
					Map<ChartDay, List<ChartMeasurement>> dataProviderEntryMap = convertToChartMeasurementsMap(chartValuesForCurrentMeasurementType);
					dataProviderList.add(dataProviderEntryMap);

					// Missing bounds fall back to 0. For example, a null minimum with a maximum of
					// 200 gives a range of 0 to 200.
					float highestValue = bounds.getMaxValue() == null ? 0.0f : bounds.getMaxValue().floatValue();
					float lowestValue = bounds.getMinValue() == null ? 0.0f : bounds.getMinValue().floatValue();

					ChartViewBase dayGrid = chart.getDayGrid();
					dayGrid.setInfos(chartMeasurmentInfos);
					dayGrid.setDataProvider(dataProviderList);
					dayGrid.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					dayGrid.setHighestValue(highestValue);
					dayGrid.setLowestValue(lowestValue);
					// The grid and the left axis below both use five vertical sections and the
					// same lowest and highest values, so both share one division.
					dayGrid.setVerticalSections(5);
					dayGrid.addSectionChangeListener(this);

					/*
					 * Set values for left axis, take highest and lowest value
					 * used for current measurement type, take vertical sections
					 * used for current measurement type
					 */

					LeftAxis leftAxis = chart.getLeftAxis();
					leftAxis.setLowestValue(lowestValue);
					leftAxis.setHighestValue(highestValue);
					leftAxis.setVerticalSections(5);
					charts.add(chart);
				} else {
					/* Need to map data to blood pressure chart */
					MeasurementInfo currentMeasurementTypeInfo = measurementTypesById.get(currentMeasurementType);
					// Systolic and diastolic each add one series, one info entry and one bounds
					// entry to the shared blood-pressure collections. The series order follows the
					// iteration order of a HashMap, which it does not fix.
					ChartMeasurementInfo chartMeasurementInfo = convertToCharMeasurementInfo(currentMeasurementTypeInfo);

					bloodPressureMeasurementTypes.put(currentMeasurementType, chartMeasurementInfo);
					Map<ChartDay, List<ChartMeasurement>> bloodPressureChartMeasurements = convertToChartMeasurementsMap(chartValuesForCurrentMeasurementType);
					bloodPressureChartDataProviderList.add(bloodPressureChartMeasurements);

					// A failed lookup here drops only this type's bounds: its series is still
					// drawn. The range then comes from the other type's bounds, or stays 0 to 0 if
					// neither loaded.
					try {
						// add measurement bounds for current measurement type
						// to the bounds list for blood pressure charts
						bloodPressureMeasurementBounds.add(vitalSignsServiceWrapper.getMeasurementBounds(currentMeasurementType));
					} catch (ServiceException e) {
						logger.error("Error! There was an error while fetching measurement bounds.", e);
					}
				}
			}

			// A blood-pressure chart is built only when systolic data exists. Diastolic data alone
			// is collected above but not charted, and the final scroll task is then not started
			// either.
			if (!chartsContents.containsKey("SYST_PRESS")) {
				return;
			}

			double maxValue = 0.0;
			double minValue = 0.0;

			// Get min/max value for both blood pressure chart sections
			for (MeasurementBounds bounds : bloodPressureMeasurementBounds) {
				// Zero counts as unset, so the first bounds seed both values and later bounds can
				// only widen the range. Example: systolic 50 to 250, then diastolic 30 to 150. Max
				// goes from 0 to 250 and min from 0 to 50. Then 150 is not at least 250, but 30 is
				// at most 50, so the chart spans 30 to 250.
				if (maxValue == 0)
					maxValue = bounds.getMaxValue();
				if (minValue == 0)
					minValue = bounds.getMinValue();
				if (bounds.getMaxValue() >= maxValue) {
					maxValue = bounds.getMaxValue();
				}
				if (bounds.getMinValue() <= minValue) {
					minValue = bounds.getMinValue();
				}
			}

			Chart bloodPressureChart = new Chart(inflater);
			ExtendedHorizontalScrollView bloodPressureChartScrollView = bloodPressureChart.getScrollView();
			bloodPressureChartScrollView.addScrollViewListener(this);

			// The view is inserted at index 0 of the container, so the blood-pressure chart sits
			// above every single-type chart.
			View bloodPressureChartView = bloodPressureChart.getChartView(1);
			((ViewGroup) chartContainer).addView(bloodPressureChartView, 0);

			ChartViewBase blpoodPressureDayGrid = bloodPressureChart.getDayGrid();
			blpoodPressureDayGrid.setHighestValue((float) maxValue);
			blpoodPressureDayGrid.setLowestValue((float) minValue);
			// Two series when both pressure types have data. The grid, the left axis and the
			// description all share the combined min, max and info map.
			blpoodPressureDayGrid.setDataProvider(bloodPressureChartDataProviderList);
			blpoodPressureDayGrid.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			blpoodPressureDayGrid.setInfos(bloodPressureMeasurementTypes);
			blpoodPressureDayGrid.addSectionChangeListener(this);
			// Nine vertical sections, set the same on the left axis below.
			blpoodPressureDayGrid.setVerticalSections(9);

			LeftAxis bloodPressureChartLeftAxis = bloodPressureChart.getLeftAxis();
			bloodPressureChartLeftAxis.setLowestValue((float) minValue);
			bloodPressureChartLeftAxis.setHighestValue((float) maxValue);
			bloodPressureChartLeftAxis.setVerticalSections(9);
			ChartDescription bloodPressureCharDescription = bloodPressureChart.getDescription();
			bloodPressureCharDescription.setInfos(bloodPressureMeasurementTypes);

			// Added to charts last, so charts.get(0) in the scroll task is the first single-type
			// chart if one exists, and otherwise this chart.
			charts.add(bloodPressureChart);
			// Started only after every chart exists.
			new FacetScrollTask().execute();
		}
	}

	/**
	 * Copies the day map key by key into ChartMeasurement lists of the same size and order. Days
	 * with empty lists stay empty lists.
	 */
	private Map<ChartDay, List<ChartMeasurement>> convertToChartMeasurementsMap(Map<ChartDay, List<Measurement>> chartValuesForCurrentMeasurementType) {
		Map<ChartDay, List<ChartMeasurement>> dataProviderEntryMap = new HashMap<ChartDay, List<ChartMeasurement>>();

		for (Entry<ChartDay, List<Measurement>> entry : chartValuesForCurrentMeasurementType.entrySet()) {
			ChartDay day = entry.getKey();
			List<Measurement> measurements = entry.getValue();

			List<ChartMeasurement> chartMeasurements = new ArrayList<ChartMeasurement>(measurements.size());
			for (Measurement measurement : measurements) {
				ChartMeasurement chartMeasurement = convertToChartMeasurement(measurement);
				chartMeasurements.add(chartMeasurement);
			}

			dataProviderEntryMap.put(day, chartMeasurements);
		}
		return dataProviderEntryMap;
	}

	/**
	 * Field-by-field copy of id, timestamp, type and value into the charting library's measurement
	 * type.
	 */
	private ChartMeasurement convertToChartMeasurement(Measurement measurement) {
		ChartMeasurement chartMeasurement = new ChartMeasurement();
		chartMeasurement.setId(measurement.getId());
		chartMeasurement.setTimestamp(measurement.getTimestamp());
		chartMeasurement.setType(measurement.getType());
		chartMeasurement.setValue(measurement.getValue());
		return chartMeasurement;
	}

	/**
	 * Copies id, label, the three ranges, unit and unit name into the charting library's info
	 * type. The argument must not be null.
	 */
	private ChartMeasurementInfo convertToCharMeasurementInfo(MeasurementInfo currentMeasurementTypeInfo) {
		ChartMeasurementInfo chartMeasurementInfo = new ChartMeasurementInfo();
		chartMeasurementInfo.setId(currentMeasurementTypeInfo.getId());
		chartMeasurementInfo.setLabel(currentMeasurementTypeInfo.getLabel());
		chartMeasurementInfo.setLowerRange(currentMeasurementTypeInfo.getLowerRange());
		chartMeasurementInfo.setNormalRange(currentMeasurementTypeInfo.getNormalRange());
		chartMeasurementInfo.setUpperRange(currentMeasurementTypeInfo.getUpperRange());
		chartMeasurementInfo.setUnit(currentMeasurementTypeInfo.getUnit());
		chartMeasurementInfo.setUnitName(currentMeasurementTypeInfo.getUnitName());
		return chartMeasurementInfo;
	}

	@Override
	public void onScrollChanged(ExtendedHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
		logger.debug("ChartView: x=" + x);
		if (!isSyncing) {
			isSyncing = true;
			for (Chart item : charts) {
				item.getDayGrid().setScrolledX(x);
				if (item.getScrollView() != scrollView) {
					item.getScrollView().scrollTo(x, y);
				}
			}
			isSyncing = false;
		}
	}

	@Override
	public void onSectionChange(View v, int verticalSections, int horizontalSections) {
		if (!isSyncing) {
			for (Chart item : charts) {
				if (item.getDayGrid() != v) {
					isSyncing = true;
					item.getDayGrid().setHorizontalSections(horizontalSections);
				}
			}
			isSyncing = false;
		}
	}

	@Override
	public Facet.PreferredScreenOrientation getPreferredOrientation(Display defaultDisplay) {
		// Asks for landscape on every display.
		return Facet.PreferredScreenOrientation.LANDSCAPE;
	}

	@SuppressWarnings("unused")
	private void debugPreparedValues() {
	}

	/**
	 * A task used for scrolling the charts.
	 */
	protected class FacetScrollTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			// Scroll to right
			charts.get(0).getScrollView().scrollTo((charts.get(0).getDayGrid().getWidth()), 0);
		}
	}
}
