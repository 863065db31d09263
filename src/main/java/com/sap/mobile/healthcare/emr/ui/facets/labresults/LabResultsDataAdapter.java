/*
 * Turns lab results, measurement types and measurement infos into a grid for a DataGridAdapter
 * consumer. Columns are the distinct result timestamps in first-seen order. Rows are one header
 * row per measurement-type group, each followed by one row per named type in that group. The
 * constructor checks the three lists, then createData fills every label list, lookup map and the
 * flat labResultMatrix once; the getters only read that state afterwards. Cell lookups share the
 * index formula row * columnCount + column, and the drawing and row-type getters return small
 * integer codes that the click checks build on.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults;

import com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent.DataGridAdapter;
import com.sap.mobile.healthcare.model.services.labresults.LabResult;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementInfo;
import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementType;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class LabResultsDataAdapter implements DataGridAdapter
{	
	/**
	 * Maps a column index back to its timestamp, so header drawing and getMeasurementInfo can find
	 * the info for that column.
	 */
	private HashMap<Integer, Date> timestampsByColumns;
	private List<String> columnLabels;
	private List<String> rowLabels;
	/**
	 * Parallel to rowLabels: true marks a group header row, false a measurement row.
	 */
	private List<Boolean> rowTypeHeaderIndicators;
	/**
	 * Holds only infos with a non-blank title or text; a later info with the same timestamp
	 * replaces an earlier one.
	 */
	private HashMap<Date, LabResultMeasurementInfo> labResultMeasurementInfosByDate;
	private HashMap<String, LabResultMeasurementType> labResultsMeasurementTypesById;
	/**
	 * Only measurement rows get an entry, so a lookup for a header row gives null.
	 */
	private HashMap<Integer, LabResultMeasurementType> labResultsMeasurementTypesByRows;
	
	/**
	 * Flat row-major matrix of rows times columns; cells with no result stay null, and header rows
	 * are never filled.
	 */
	private LabResult[] labResultMatrix;
		
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(LabResultsDataAdapter.class);
	
	/**
	 * Shared by all instances to build column labels with medium date and short time style.
	 */
	private static DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT);

	public LabResultsDataAdapter(List<LabResult> labResults, List<LabResultMeasurementType> measurementTypes,
			List<LabResultMeasurementInfo> measurementInfos)
	{
		rowTypeHeaderIndicators = new ArrayList<Boolean>();
		columnLabels = new ArrayList<String>();
		rowLabels = new ArrayList<String>();
		
		if (labResults == null)
		{
			throw new IllegalArgumentException("LabResults must not be null.");
		}
		if (measurementTypes == null)
		{
			throw new IllegalArgumentException("MeasurementTypes must not be null.");
		}
		if (measurementInfos == null)
		{
			throw new IllegalArgumentException("MeasurementInfos must not be null.");
		}
		
		createData(labResults, measurementTypes, measurementInfos);
	}


	private void createData(List<LabResult> labResults, List<LabResultMeasurementType> measurementTypes,
			List<LabResultMeasurementInfo> measurementInfos)
	{				
		// Maps for looking up measurement types and grouping lab results and measurement types
		labResultsMeasurementTypesById = new HashMap<String, LabResultMeasurementType>();
		HashMap<String, List<LabResult>> labResultsByMeasurementTypeId = new HashMap<String, List<LabResult>>();
		HashMap<String, List<LabResultMeasurementType>> labResultMeasurementTypesByGroup = 
				new HashMap<String, List<LabResultMeasurementType>>();
		labResultsMeasurementTypesByRows = new HashMap<Integer, LabResultMeasurementType>();
		
		// Temporary set to quickly store new items
		LinkedHashSet<Date> labResultTimestamps = new LinkedHashSet<Date>();
		// Insertion order keeps groups in the order they first appear in measurementTypes, which
		// becomes the order of the group header rows.
		LinkedHashSet<String> measurementTypeGroups = new LinkedHashSet<String>();
		
		// Temporary and permanent map of timestamps and columns indexes
		HashMap<Date, Integer> columnsByTimestamps = new HashMap<Date, Integer>();
		timestampsByColumns = new HashMap<Integer, Date>();
		labResultMeasurementInfosByDate = new HashMap<Date, LabResultMeasurementInfo>();
				
		// Add measurement types. Initialize temporary map.
		for(LabResultMeasurementType measurementType : measurementTypes) {
			
			// Map new measurement type.			
			measurementTypeGroups.add(measurementType.getGroup());
			labResultsMeasurementTypesById.put(measurementType.getId(), measurementType);
			// An empty list per type id lets the result loop append without a null check, as long
			// as each result's measurement type id is among the given types.
			labResultsByMeasurementTypeId.put(measurementType.getId(), new ArrayList<LabResult>());
			
			// Group measurement types.
			String measurementTypeGroupId = measurementType.getGroup();
			if (measurementTypeGroupId != null) {
				List<LabResultMeasurementType> measurementTypesOfSameGroup = labResultMeasurementTypesByGroup.get(measurementTypeGroupId);
				if (measurementTypesOfSameGroup == null) {
					measurementTypesOfSameGroup = new ArrayList<LabResultMeasurementType>();
					labResultMeasurementTypesByGroup.put(measurementTypeGroupId, measurementTypesOfSameGroup);
				}
				measurementTypesOfSameGroup.add(measurementType);			
			}
		}
			
		// Add column labels based on timestamps. Also create map of lab results grouped by measurement types and timestamps.
		
		for(LabResult result : labResults) {
			
			// Group lab results by measurement type.
			
			String measurementTypeId = result.getMeasurementType();
			List<LabResult> labResultsOfSameMeasurementType = labResultsByMeasurementTypeId.get(measurementTypeId);
			labResultsOfSameMeasurementType.add(result);
			
			// Add timestamp to set of timestamps if non duplicate and with value.
			
			Date labResultTimestamp = result.getTimestamp();
			if (labResultTimestamp != null) {
				// add returns false for a timestamp already seen, so each distinct timestamp gets
				// exactly one column. Columns follow first appearance in labResults, not time
				// order: timestamps T2, T1, T2 give T2 column 0 and T1 column 1.
				boolean timestampWasAdded = labResultTimestamps.add(labResultTimestamp);
				
				if (timestampWasAdded) {
					// The label is appended right after, so the current label count is the new
					// column's index.
					int currentColumnIndex = columnLabels.size();
					
					columnsByTimestamps.put(labResultTimestamp, currentColumnIndex);
					timestampsByColumns.put(currentColumnIndex, labResultTimestamp);
					
					columnLabels.add(dateFormat(labResultTimestamp));
				}
			}
		}
		
		// Map measurement infos by timestamp.
		for (LabResultMeasurementInfo info : measurementInfos) {
			Date timestamp = info.getTimestamp();
			
			if (timestamp != null) {
				String infoTitle = info.getTitle();
				String infoText = info.getText();
				
				// An info is dropped only when both title and text are null or blank, e.g. title "
				// " with text null.
				boolean hasInfoWith0Length = (infoTitle == null || infoTitle.trim().isEmpty()) &&
											 (infoText == null || infoText.trim().isEmpty());
							
				if (!hasInfoWith0Length) {
					labResultMeasurementInfosByDate.put(timestamp, info);
				}
			}
		}
		
		// Create the data matrix
	    int nRows = measurementTypeGroups.size() + measurementTypes.size();
	    int nCols = columnLabels.size();
	    int matrixSize = nRows * nCols;
	    labResultMatrix = new LabResult[matrixSize];
	    		
	    // Counts rows in the same order labels are added, so rowCounter always matches the row's
	    // position in rowLabels.
	    int rowCounter = 0;
	    for(String measurementTypeGroup : measurementTypeGroups) {
	    		    		
	    	// The group is the row title and divides between different sets of measurements.
    		rowLabels.add(measurementTypeGroup);
    		rowTypeHeaderIndicators.add(true);
    		rowCounter++;
    		    	    	
    		// Add measurement types as row headers.
    		List<LabResultMeasurementType> measurementTypesOfSameGroup = labResultMeasurementTypesByGroup.get(measurementTypeGroup);
    		for(LabResultMeasurementType measurementType : measurementTypesOfSameGroup) {
        		String measurementName = measurementType.getName();
        		// Skipping before rowCounter is incremented keeps matrix rows aligned with
        		// rowLabels.
        		if (measurementName == null) {
        			logger.error("Error! Measurment type name is null. Skipping display.");
        			continue;
        		}
        		rowLabels.add(measurementName);
        		rowTypeHeaderIndicators.add(false);
        		labResultsMeasurementTypesByRows.put(rowCounter, measurementType);
        		    	    
    		    // Add lab results as items in corresponding row and columns.
    		    List<LabResult> labResultsOfSameMeasurementType = labResultsByMeasurementTypeId.get(measurementType.getId());
    		    for(LabResult labResult : labResultsOfSameMeasurementType) {    
    		    	
    		    	Date measurementTimestamp = labResult.getTimestamp();
    		    	// A result without a timestamp has no column, since only non-null timestamps
    		    	// were registered.
    		    	if (measurementTimestamp == null) {
    		    		logger.error("Error! There was a labResult with a null timestamp. Skipping display.");
    		    		continue;
    		    	}
    		    	
    		    	// The unboxing cannot meet null here, because every non-null result timestamp
    		    	// was registered in columnsByTimestamps earlier.
    		    	int insertionColumn = columnsByTimestamps.get(measurementTimestamp);
    		        int columnCount = getColumnCount();
					// Example with 3 columns: group header at row 0, first type at row 1, result
					// in column 2 gives index 1*3+2 = 5. Two results with the same type and
					// timestamp land in the same cell, and the later one wins.
					int matrixInsertionPosition = rowCounter*columnCount + insertionColumn;
    		    	labResultMatrix[matrixInsertionPosition] = labResult;
    		    }
    		    rowCounter++;
    	    }    	    	
	    }
	}
	
	/**
	 * Returns true if the data parsed by the adapter contains the 
	 * necessary display components:
	 * 
	 * <ul>
	 * 	<li>Contains rows of units to display</li>
	 *  <li>Contains columns to display</li>
	 * </ul>
	 */
	public boolean containsDisplayedData() {
		// A group header row counts as a row here, so groups alone satisfy the row condition if
		// any timestamps exist.
		return (!rowLabels.isEmpty() && !columnLabels.isEmpty());
	}
	
	private String dateFormat(Date timestamp) {
		return DEFAULT_DATE_FORMAT.format(timestamp);
	}

	@Override
	public int getRowCount() {
		return rowLabels.size();
	}

	@Override
	public int getColumnCount() {
		return columnLabels.size();
	}

	@Override
	public String getRowLabel(int row) {
		return rowLabels.get(row);
	}

	@Override
	public String getColumnLabel(int column) {
		return columnLabels.get(column);
	}

	@Override
	public Object getItem(int row, int column) {
		int nCols = getColumnCount();
		// No bounds check is done; empty cells and header rows give null.
		int matrixIndex = row*nCols + column;
		return labResultMatrix[matrixIndex];
	}

	@Override
	public String getString(Object item) {
		LabResult labResult = (LabResult) item;

		if (labResult == null) {
			return "";
		} else {
			String resultValue = labResult.getResultValue();
			
			if (resultValue == null) {
				logger.error("Found a LabResult with value null. Displaying empty string.");
				return "";
			} else {
				
				String abnormalIndicator = labResult.getAbnormalIndicator();
				if (abnormalIndicator == null || abnormalIndicator.isEmpty()) {
					abnormalIndicator = "";
				}
				// Value "7.1" with indicator "H" gives "7.1 H"; with no indicator the text keeps a
				// trailing space, "7.1 ".
				return resultValue + " " + abnormalIndicator;
			}
		}
	}

	@Override
	public int getDrawingOption(Object item) {
			
		LabResult labResult = (LabResult) item;
		if (labResult != null) {
			
			String abnormalFlag = labResult.getAbnormalIndicator();
			
			// Code 2 marks a cell with an abnormal indicator; null items and normal results get 0.
			if (abnormalFlag != null && !abnormalFlag.isEmpty()) {
				// Cell with abnormal indicator
				return 2;
			}
		}
		
		return 0;
	}

	@Override
	public int getColumnHeaderDrawingOption(int column) {
		// An unknown column gives a null timestamp, and since infos with null timestamps are never
		// stored, the lookup then yields null and code 0.
		Date timestamp = timestampsByColumns.get(column);
		LabResultMeasurementInfo info = labResultMeasurementInfosByDate.get(timestamp);
		if (info != null) {
			// Column header with measurement info
			return 1;
		} else {
			return 0;
		}
	}


	@Override
	public int getRowType(int row) {
		// An out-of-range row throws from the list lookup rather than returning a type.
		boolean isHeader = rowTypeHeaderIndicators.get(row);
		if (isHeader) {
			// Group header row
			return 2;
		} else {
			return 3;
		}
	}

	/* Custom methods */
	
	public List<LabResult> getLabResults(int row) {
		List<LabResult> resultsForRow = null;
		int nRows = getRowCount();
		int nCols = getColumnCount();

		boolean isValidRow = (row >= 0 && row < nRows);
		// Returns null for an out-of-range row or a group header row; otherwise a list of exactly
		// nCols entries, holding null where the row has no result for that timestamp.
		if (isValidRow && labResultMatrix != null && (getRowType(row)) != 2) {

			resultsForRow = new ArrayList<LabResult>();

			for (int column = 0; column < nCols; column++) {
				int matrixIndex = row * nCols + column;
				LabResult result = labResultMatrix[matrixIndex];

				resultsForRow.add(result);
			}
		}

		return resultsForRow; 

	}
	
	public LabResultMeasurementType getLabResultMeasurementType(int row) {
		LabResultMeasurementType measurementType = null;
		int nRows = getRowCount();
		boolean isValidRow = (row >= 0 && row < nRows);
		if (isValidRow && getRowType(row) != 2) {
			// Null for header rows and out-of-range rows, as header rows never get an entry in the
			// map.
			measurementType = labResultsMeasurementTypesByRows.get(row);
		}
		return measurementType;
	}
	
	public LabResultMeasurementInfo getMeasurementInfo(int column) {
		LabResultMeasurementInfo info;
		Date dateOfColumn = timestampsByColumns.get(column);
		// A column outside the built range has no timestamp, so the result is null.
		if (dateOfColumn == null) {
			info = null;
		} else {
			info = labResultMeasurementInfosByDate.get(dateOfColumn);
		}
		return info;
	}

	@Override
	public boolean isColumnHeaderClickable(int column) {
		int drawingOption = getColumnHeaderDrawingOption(column);
		// A header is clickable exactly when an info with text is stored for its timestamp.
		return (drawingOption == 1);
	}

	@Override
	public boolean isCellClickable(int row, int column) {
		LabResult labResult = (LabResult) getItem(row, column);
		// Empty cells and group header cells are not clickable, since their matrix entries are
		// null.
		return labResult != null;
	}
}
