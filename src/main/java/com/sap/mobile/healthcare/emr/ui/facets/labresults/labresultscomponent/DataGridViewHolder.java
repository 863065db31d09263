/*
 * Ties the lab results grid, its column header and its row header to one theme, one adapter and
 * one scroll position, and switches the row header between two widths. The constructor looks up
 * the views and builds the theme in pixels. It then hands that same theme to all three views and
 * registers itself as the scroll listener and as the collapse button's click listener. Each scroll
 * is passed on as offsets: x and y to the grid, only x to the column header and only y to the row
 * header, so the headers stay lined up with the cells.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.R;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.TwoDScrollView;

/**
 * Holds the parts of the lab results grid inside the lab results view: the two-way scroll view
 * with the DataGridView, the column header (dates), the row header (names) and the button that
 * collapses the row header to a narrow column. It builds the theme from the display metrics and
 * the branding, hands the adapter to all parts and moves the headers with the grid's scrolling.
 */
public class DataGridViewHolder implements TwoDScrollView.ScrollViewListener, View.OnClickListener {

	public interface CollapseListener {
		void onCollapsed(boolean collapsed);
	}

	/**
	 * These sizes are in dp and sp and are turned into pixels in the constructor. At density 2.0,
	 * columns become 240 px and rows 80 px. Text uses scaledDensity, so it follows the user's
	 * font-size setting.
	 */
	private static final int COLUMN_WIDTH_DP = 120;
	private static final int ROW_HEIGHT_DP = 40;
	private static final int FONT_SIZE_SP = 14;

	private final TwoDScrollView scrollView;
	private final DataGridView gridView;
	private final DataGridColumnHeader columnHeader;
	private final DataGridRowHeader rowHeader;
	private final TextView collapseButton;
	private final DataGridTheme theme;
	private final int expandedWidth;
	private final int collapsedWidth;

	private CollapseListener listener;
	private boolean collapsed;

	/**
	 * @param collapsed
	 *            true to start with the row header collapsed
	 */
	public DataGridViewHolder(View labResultsView, DisplayMetrics displayMetrics, boolean collapsed,
			BrandingManager brandingManager) {
		Resources resources = labResultsView.getResources();
		this.scrollView = (TwoDScrollView) labResultsView.findViewById(R.id.data_grid_scroll_view);
		this.gridView = (DataGridView) labResultsView.findViewById(R.id.data_grid_view);
		this.columnHeader = (DataGridColumnHeader) labResultsView.findViewById(R.id.data_grid_column_header);
		this.rowHeader = (DataGridRowHeader) labResultsView.findViewById(R.id.data_grid_row_header);
		this.collapseButton = (TextView) labResultsView.findViewById(R.id.data_grid_collapse_button);
		this.expandedWidth = resources.getDimensionPixelSize(R.dimen.labresults_row_header_width);
		this.collapsedWidth = resources.getDimensionPixelSize(R.dimen.labresults_row_header_collapsed_width);

		this.theme = new DataGridTheme();
		// The cast truncates: at density 1.5, the result is 180 px.
		this.theme.columnWidth = (int) (COLUMN_WIDTH_DP * displayMetrics.density);
		this.theme.rowHeight = (int) (ROW_HEIGHT_DP * displayMetrics.density);
		this.theme.fontSize = FONT_SIZE_SP * displayMetrics.scaledDensity;
		this.theme.normalValueColor = resources.getColor(R.color.labresults_normal_value);
		this.theme.warningColor = resources.getColor(R.color.labresults_warning_value);
		this.theme.cellPressedStateColor = brandingManager.getListItemSelectedColor();
		this.theme.cellPressedStateFontColor = brandingManager.getListItemSelectedTextColor();
		this.theme.cellPressedStateWarningColor = brandingManager.getListItemSelectedTextColor();
		this.theme.headerBackgroundColor = brandingManager.getLabResultsSectionHeaderBackgroundColor();
		this.theme.headerFontColor = brandingManager.getLabResultsSectionHeaderFontColor();
		this.theme.gridLineColor = resources.getColor(R.color.labresults_grid_line);
		this.theme.borderColor = resources.getColor(R.color.labresults_grid_border);

		// setTheme copies the colours into each view's paints at the time of the call, so changing
		// this object's colour fields later has no effect until setTheme runs again.
		this.gridView.setTheme(this.theme);
		this.columnHeader.setTheme(this.theme);
		this.rowHeader.setTheme(this.theme);

		this.scrollView.setScrollViewListener(this);
		this.collapseButton.setOnClickListener(this);
		// Sets the initial widths and button text; the listener is not told, and it cannot be set
		// yet anyway.
		applyCollapsed(collapsed);
	}

	public void setListener(CollapseListener listener) {
		this.listener = listener;
	}

	public void setGridCellSelectionListener(DataGridView.GridCellSelectionListener gridCellSelectionListener) {
		this.gridView.setGridCellSelectionListener(gridCellSelectionListener);
	}

	public void setColumnHeaderClickListener(DataGridColumnHeader.ColumnHeaderClickListener columnHeaderClickListener) {
		this.columnHeader.setColumnHeaderClickListener(columnHeaderClickListener);
	}

	public void setAdapter(DataGridAdapter adapter) {
		this.gridView.setAdapter(adapter);
		this.columnHeader.setAdapter(adapter);
		this.rowHeader.setAdapter(adapter);
		// New data starts at the top left corner.
		this.scrollView.scrollTo(0, 0);
		// Calls the listener directly with zero offsets, so the grid and headers reset together
		// with the scroll position.
		onScrollChanged(this.scrollView, 0, 0, 0, 0);
	}

	@Override
	public void onScrollChanged(TwoDScrollView view, int x, int y, int oldX, int oldY) {
		this.gridView.setOffsetX(x);
		this.gridView.setOffsetY(y);
		// The headers' setters invalidate themselves; the grid is redrawn explicitly here.
		this.gridView.invalidate();
		this.columnHeader.setOffsetX(x);
		this.rowHeader.setOffsetY(y);
	}

	@Override
	public void onClick(View v) {
		// Flips the state first, so the listener receives the new value. Only clicks notify the
		// listener.
		applyCollapsed(!this.collapsed);
		if (this.listener != null) {
			this.listener.onCollapsed(this.collapsed);
		}
	}

	private void applyCollapsed(boolean collapsed) {
		this.collapsed = collapsed;
		// The button gets the same width as the row header, so it stays over the header column.
		int width = collapsed ? this.collapsedWidth : this.expandedWidth;
		setWidth(this.rowHeader, width);
		setWidth(this.collapseButton, width);
		this.collapseButton.setText(collapsed ? R.string.labresults_grid_expand : R.string.labresults_grid_collapse);
	}

	private static void setWidth(View view, int width) {
		// Needs the view to have layout params already, as views inflated inside a parent do;
		// setLayoutParams then asks for a new layout at the changed width.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);
	}
}
