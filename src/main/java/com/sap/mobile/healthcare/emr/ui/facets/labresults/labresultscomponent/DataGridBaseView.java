package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shared drawing of the grid and its headers: the theme, the adapter, the stroke paints, the
 * horizontal row lines with the band of group header rows, and the column separators.
 */
public abstract class DataGridBaseView extends View {

	/** Row type of a group header row. */
	protected static final int ROW_TYPE_HEADER = 2;

	protected DataGridTheme theme;

	protected DataGridAdapter adapter;

	/** Grid lines. */
	protected Paint greyStrokePaint;

	/** Outer border. */
	protected Paint darkGreyStrokePaint;

	/** Fill of group header rows. */
	protected Paint headerFillPaint;

	/**
	 * Every constructor creates the paints, so setTheme can recolour them whether the view is
	 * built from code or from a layout.
	 */
	public DataGridBaseView(Context context) {
		super(context);
		createPaints();
	}

	public DataGridBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createPaints();
	}

	public DataGridBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createPaints();
	}

	/**
	 * These colours hold only until setTheme, which overwrites all three.
	 */
	private void createPaints() {
		greyStrokePaint = new Paint();
		greyStrokePaint.setStyle(Paint.Style.STROKE);
		greyStrokePaint.setStrokeWidth(1);
		greyStrokePaint.setColor(0xFFCCCCCC);

		darkGreyStrokePaint = new Paint();
		darkGreyStrokePaint.setStyle(Paint.Style.STROKE);
		darkGreyStrokePaint.setStrokeWidth(2);
		darkGreyStrokePaint.setColor(0xFF666666);

		headerFillPaint = new Paint();
		headerFillPaint.setStyle(Paint.Style.FILL);
		headerFillPaint.setColor(0xFFEEEEEE);
	}

	/**
	 * The theme must be set before drawing. A null theme throws here.
	 */
	public void setTheme(DataGridTheme theme) {
		this.theme = theme;
		greyStrokePaint.setColor(theme.gridLineColor);
		darkGreyStrokePaint.setColor(theme.borderColor);
		headerFillPaint.setColor(theme.headerBackgroundColor);
		invalidate();
	}

	public void setAdapter(DataGridAdapter adapter) {
		this.adapter = adapter;
		invalidate();
	}

	/**
	 * Draws the line on top of the row from startX to endX; a group header row is filled with the
	 * header colour.
	 */
	protected void drawRow(int row, int startX, int endX, Canvas canvas) {
		// Rows sit at fixed multiples of rowHeight from the unscrolled top, e.g. row 3 with
		// rowHeight 80 starts at y 240. Callers translate the canvas by the scroll offset.
		int top = row * theme.rowHeight;
		if (adapter.getRowType(row) == ROW_TYPE_HEADER) {
			// The fill is drawn before the line so the line stays visible on top of it.
			canvas.drawRect(startX, top, endX, top + theme.rowHeight, headerFillPaint);
		}
		canvas.drawLine(startX, top, endX, top, greyStrokePaint);
	}

	/**
	 * Draws the vertical line on the right edge of the column from startY to endY.
	 */
	protected void drawColumnSeparator(int column, int startY, int endY, Canvas canvas) {
		// The line is on the right edge of the column: column 0 with columnWidth 240 puts it at x
		// 240.
		int x = (column + 1) * theme.columnWidth;
		canvas.drawLine(x, startY, x, endY, greyStrokePaint);
	}
}
