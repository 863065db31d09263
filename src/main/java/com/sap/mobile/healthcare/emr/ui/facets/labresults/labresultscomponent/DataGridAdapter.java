package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

/**
 * Supplies the cells, row labels and column labels of a DataGridView and its headers.
 */
public interface DataGridAdapter {

	/**
	 * The row and column counts bound every index passed to the other methods. The headers ask
	 * only for indices below them.
	 */
	int getRowCount();

	int getColumnCount();

	String getRowLabel(int row);

	String getColumnLabel(int column);

	/**
	 * @return the item of the cell, or null for an empty cell
	 */
	Object getItem(int row, int column);

	/**
	 * @return the text drawn in the cell of the item
	 */
	String getString(Object item);

	/**
	 * @return one of the DataGridView.DRAWING_OPTION_* values for the item's cell
	 */
	int getDrawingOption(Object item);

	/**
	 * @return 1 if the column has additional information to show (the header draws a marker), 0
	 *         otherwise
	 */
	int getColumnHeaderDrawingOption(int column);

	/**
	 * @return 2 for a group header row, 3 for a data row
	 */
	int getRowType(int row);

	/**
	 * Checked on touch down. A column that returns false never shows the pressed state and never
	 * reaches the click listener.
	 */
	boolean isColumnHeaderClickable(int column);

	boolean isCellClickable(int row, int column);
}
