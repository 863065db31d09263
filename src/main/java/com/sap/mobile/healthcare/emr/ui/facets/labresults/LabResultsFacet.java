/*
 * Shows a patient's lab results for the context's time interval as a data grid, and opens detail
 * screens when cells or column headers are tapped. loadData runs on a worker thread: it fetches
 * results, measurement types and, when the service offers them, measurement infos, throwing on
 * null or empty data. onAfterLoadData then runs on the UI thread and wraps the lists in a
 * LabResultsDataAdapter and a DataGridViewHolder bound to the view from getFacetContentView, with
 * this facet as every listener. The tap handlers read the adapter field, so they depend on a
 * completed load.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults;

import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent.DataGridColumnHeader;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent.DataGridView;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent.DataGridViewHolder;
import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.services.labresults.LabResult;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementInfo;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementType;
import com.sap.mobile.healthcare.model.services.labresults.LabResultsService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LabResultsFacet extends
		BaseDetailFacet<LabResultsLoadingResult> implements
		DataGridViewHolder.CollapseListener,
		DataGridView.GridCellSelectionListener,
		DataGridColumnHeader.ColumnHeaderClickListener {

	private static final SAPLogger logger = SAPLogManager
			.getCategoryLogger(LabResultsFacet.class);

	public static final String FACETID_LAB_RESULTS = "lab_results";

	/**
	 * Formats a measurement info's timestamp as the title of the info activity.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat
			.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

	private View labResultsView;

	private DataGridViewHolder viewHolder;

	private static final int MINIMUM_WIDTH = 600;

	private LabResultsDataAdapter adapter;

	/**
	 * Returns null, so this facet has no preview.
	 */
	@Override
	public FacetPreview getPreview(FacetContext facetContext, Context context) {
		return null;
	}

	/**
	 * Inflates the content view for this facet and keeps a reference to the
	 * lab results view inside it.
	 */
	@Override
	protected View getFacetContentView(LayoutInflater inflater, ViewGroup root) {
		View v = inflater.inflate(R.layout.labresults, root, false);
		// This view is handed to DataGridViewHolder in onAfterLoadData, so content inflation must
		// happen before the load result arrives.
		labResultsView = v.findViewById(R.id.lab_results_view);
		return v;
	}

	/**
	 * Perform the (long running) load operation in a worker thread, but without
	 * accessing the UI.
	 * 
	 * @see #onAfterLoadData(LabResultsLoadingResult, FacetContext)
	 * 
	 * @param facetContext
	 *            the context providing patient and time interval
	 * @throws Exception
	 *             if the loaded data is missing or empty
	 */
	@Override
	protected LabResultsLoadingResult loadData(FacetContext facetContext)
			throws Exception {
		Patient patient = facetContext.getPatient();
		TimeInterval interval = facetContext.getTimeInterval();
		Model model = facetFramework.getModel();
		LabResultsService labResultService = model
				.getService(LabResultsService.class);
		List<LabResult> labresults = labResultService.getLabResults(patient,
				interval);
		List<LabResultMeasurementType> measurementTypes = labResultService
				.getLabMeasurementTypes(patient, interval);
		// Null results or types, and an empty results list, end the load with an exception instead
		// of a result; an empty list of types is accepted.
		if (labresults == null) {
			logger.error("Error! Labresults returned from server are null! Cannot load data.");
			throw new NullPointerException(
					"Error! Labresults returned from server are null! Cannot load data.");
		}

		if (measurementTypes == null) {
			logger
					.error("Error! Labresult Measurement Types returned from server are null! Cannot load data.");
			throw new NullPointerException(
					"Error! Labresult Measurement Types returned from server are null! Cannot load data.");
		}

		if (labresults.size() == 0) {
			logger.error("Got a correct labresults response but the size of the results is 0, Showing now data available");
			throw new Exception("Got a correct labresults response but the size of the results is 0, Showing now data available");
		}

		// When the service offers no measurement infos, an empty list is passed on so the adapter
		// always gets three non-null lists.
		List<LabResultMeasurementInfo> measurementInfos = null;
		boolean infosAreAvailable = labResultService
				.labResultMeasurementInfosAvailable();
		if (infosAreAvailable) {
			measurementInfos = labResultService.getLabResultMeasurementInfos(
					patient, interval);
			if (measurementInfos == null) {
				logger
						.error("Error! Labresult Measurement Infos returned from server are null! Cannot load data.");
				throw new NullPointerException(
						"Error! Labresult Measurement Infos returned from server are null! Cannot load data.");
			}
		} else {
			measurementInfos = new ArrayList<LabResultMeasurementInfo>();
		}
		LabResultsLoadingResult loadingResult = new LabResultsLoadingResult();
		loadingResult.labresults = labresults;
		loadingResult.measurementTypes = measurementTypes;
		loadingResult.measurementInfos = measurementInfos;
		return loadingResult;
	}

	/**
	 * Called by framework on the UI thread after loadData().
	 * 
	 * @param loadingResult
	 *            The result returned by loadData()
	 * @param facetContext
	 *            the context the data was loaded for
	 * 
	 * @see #loadData(FacetContext)
	 */
	@Override
	protected void onAfterLoadData(LabResultsLoadingResult loadingResult,
			FacetContext facetContext) {
		super.onAfterLoadData(loadingResult, facetContext);
		// A null result leaves any grid from an earlier load in place.
		if (loadingResult == null) {
			logger.error("Lab Result loading result is null. Not updating view.");
			return;
		}

		BrandingManager brandingManager = facetFramework.getBrandingManager();
		adapter = new LabResultsDataAdapter(loadingResult.labresults,
				loadingResult.measurementTypes, loadingResult.measurementInfos);
		// Each load creates a new adapter and view holder, replacing the ones stored in the
		// fields.
		viewHolder = new DataGridViewHolder(labResultsView, getResources()
				.getDisplayMetrics(), false, brandingManager);
		viewHolder.setListener(this);
		viewHolder.setGridCellSelectionListener(this);
		viewHolder.setColumnHeaderClickListener(this);
		viewHolder.setAdapter(adapter);
	}

	/**
	 * Returns LANDSCAPE.
	 */
	@Override
	public Facet.PreferredScreenOrientation getPreferredOrientation(Display display) {
		return Facet.PreferredScreenOrientation.LANDSCAPE;
	}

	/**
	 * Collapse events are ignored.
	 */
	@Override
	public void onCollapsed(boolean collapsed) {
	}

	/**
	 * Implementation of the GridCellSelectionListener interface. This method is
	 * called when a grid cell in the DataGridView (in this scene it means a
	 * cell of the table with the lab result data) is selected.
	 */
	@Override
	public void onGridCellSelected(int row, int column) {
		logger.debug("Grid Cell Selected: " + row + ", " + column);
		// The row label becomes the detail activity's title.
		String title = adapter.getRowLabel(row);
		LabResult selectedLabResult = (LabResult) adapter
				.getItem(row, column);
		List<LabResult> labResultsRow = adapter.getLabResults(row);
		// Intent.putExtra needs a Serializable. A null row becomes an empty ArrayList, which the
		// detail activity treats as nothing to plot, and a list that is not Serializable is copied
		// into an ArrayList holding the same elements.
		Serializable labResultsRowCopy = null;
		if(labResultsRow == null) {
			labResultsRowCopy = new ArrayList<LabResult>();
		} else if(labResultsRow instanceof Serializable) {
			labResultsRowCopy = (Serializable) labResultsRow;
		} else {
			labResultsRowCopy = new ArrayList<LabResult>(labResultsRow);
		}		
		LabResultMeasurementType labResultMeasurementType = adapter
				.getLabResultMeasurementType(row);

		// Only a cell that holds a result opens the detail activity; an empty cell just logs.
		if (selectedLabResult != null) {
			logger.debug("Value of selected grid cell: "
					+ selectedLabResult.getResultValue());

			Intent labResultValueDetailsIntent = new Intent(getActivity(),
					LabResultsDetailActivity.class);
			labResultValueDetailsIntent.putExtra(
					LabResultsDetailActivity.IE_TITLE, title);
			labResultValueDetailsIntent.putExtra(
					LabResultsDetailActivity.IE_SELECTED_LAB_RESULT,
					selectedLabResult);
			labResultValueDetailsIntent.putExtra(
					LabResultsDetailActivity.IE_LAB_RESULT_SAMPLES,
					labResultsRowCopy);
			labResultValueDetailsIntent
					.putExtra(
							LabResultsDetailActivity.IE_SELECTED_LAB_RESULT_MEASUREMENT_TYPE,
							labResultMeasurementType);
			startActivity(labResultValueDetailsIntent);
		} else {
			logger.debug("Value of selected grid cell is null.");
		}
	}

	/**
	 * Implementation of the ColumnHeaderClickListener interface. This method is
	 * called when a cell in a column header (in this scene it means, when the
	 * date of a lab result measurement is clicked) is selected.
	 */
	@Override
	public void onColumnHeaderClicked(int column) {
		logger.debug("Column header clicked for column: " + column);
		// The info activity opens only when the adapter reports drawing option 1 for the column
		// and has measurement info for it.
		int drawingOption = adapter.getColumnHeaderDrawingOption(column);
		LabResultMeasurementInfo measurementInfo = adapter
				.getMeasurementInfo(column);
		if (measurementInfo != null
				&& drawingOption == 1) {
			Date date = measurementInfo.getTimestamp();
			// A missing timestamp gives an empty title.
			String dateString = date == null ? ""
					: DEFAULT_DATE_FORMAT.format(date);
			Intent labResultValueDetailsIntent = new Intent(getActivity(),
					LabResultsMeasurementInfoActivity.class);
			// These literal keys must match the ones LabResultsMeasurementInfoActivity reads.
			labResultValueDetailsIntent.putExtra(
					"com.sap.mobile.healthcare.emr.labresults.mesurement.info.Title", dateString);
			labResultValueDetailsIntent.putExtra(
					"com.sap.mobile.healthcare.emr.labresults.mesurement.info.MeasurementInfo",
					measurementInfo);
			startActivity(labResultValueDetailsIntent);
		}
	}
}
