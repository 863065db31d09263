package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

/**
 * Sizes (in pixels) and colours shared by the grid and its headers.
 */
public class DataGridTheme {

	/**
	 * Every column and row has this fixed size. All index and position arithmetic divides by these
	 * values, so they must be above zero.
	 */
	public int columnWidth;

	public int rowHeight;

	/** Text size in pixels. */
	public float fontSize;

	public int normalValueColor;

	public int warningColor;

	public int cellPressedStateColor;

	public int cellPressedStateFontColor;

	public int cellPressedStateWarningColor;

	/** Background of group header rows (row type 2) and of the headers. */
	public int headerBackgroundColor;

	/** Text colour of group header rows. */
	public int headerFontColor;

	public int gridLineColor;

	public int borderColor;
}
