/*
 * Draws the column labels above the grid as a strip that scrolls sideways in step with the grid,
 * and turns taps on clickable labels into column clicks. Both onDraw and columnAt do nothing until
 * setTheme and setAdapter have been called. setOffsetX shifts the drawing and the hit test by the
 * same amount, so a tap at view x falls on column (x + offsetX) / columnWidth. pressedColumn links
 * onTouchEvent and onDraw: a press sets it, the draw highlights it, and lifting or cancelling
 * clears it.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The header above the grid: one label per column (the measurement date), moved sideways with the
 * grid's horizontal scroll offset. A column with additional information gets a marker under its
 * label and can be tapped; the tap goes to the ColumnHeaderClickListener.
 */
public class DataGridColumnHeader extends DataGridBaseView {

	public interface ColumnHeaderClickListener {
		void onColumnHeaderClicked(int column);
	}

	/** Column header drawing option of a column with additional information. */
	private static final int DRAWING_OPTION_INFO = 1;

	private ColumnHeaderClickListener columnHeaderClickListener;
	private int offsetX = 0;
	/**
	 * -1 means no press; a value of 0 or more is highlighted in onDraw and is the only column that
	 * ACTION_UP can report.
	 */
	private int pressedColumn = -1;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pressedPaint = new Paint();

	public DataGridColumnHeader(Context context) {
		super(context);
	}

	public DataGridColumnHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DataGridColumnHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setColumnHeaderClickListener(ColumnHeaderClickListener listener) {
		this.columnHeaderClickListener = listener;
	}

	/**
	 * @param offsetX
	 *            the grid's horizontal scroll offset
	 */
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
		invalidate();
	}

	@Override
	public void setTheme(DataGridTheme theme) {
		super.setTheme(theme);
		textPaint.setTextSize(theme.fontSize);
		textPaint.setColor(theme.headerFontColor);
		textPaint.setTextAlign(Align.CENTER);
		markerPaint.setColor(theme.cellPressedStateColor);
		markerPaint.setStyle(Paint.Style.FILL);
		pressedPaint.setColor(theme.cellPressedStateColor);
		// setAlpha must come after setColor, because setColor also replaces the alpha; this leaves
		// the highlight translucent over the label.
		pressedPaint.setAlpha(80);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (theme == null || adapter == null) {
			return;
		}
		int height = getHeight();
		canvas.drawRect(0, 0, getWidth(), height, headerFillPaint);

		canvas.save();
		canvas.translate(-offsetX, 0);
		int columnCount = adapter.getColumnCount();
		// Only the visible columns are drawn. With columnWidth 240, offsetX 500 and width 600,
		// startColumn is 2 and endColumn is min(count, 1100 / 240 + 1) = 5, so columns 2 to 4 are
		// drawn.
		int startColumn = Math.max(0, offsetX / theme.columnWidth);
		int endColumn = Math.min(columnCount, (offsetX + getWidth()) / theme.columnWidth + 1);
		float lineHeight = textPaint.getFontSpacing();
		for (int column = startColumn; column < endColumn; column++) {
			int left = column * theme.columnWidth;
			float centerX = left + theme.columnWidth / 2f;
			if (column == pressedColumn) {
				canvas.drawRect(left, 0, left + theme.columnWidth, height, pressedPaint);
			}
			String label = adapter.getColumnLabel(column);
			if (label == null) {
				label = "";
			}
			String[] lines = splitLabel(label, theme.columnWidth - 8);
			// Centres the block of lines vertically; ascent() is negative, so subtracting it moves
			// from the top of the block down to the first baseline. With height 100, lineHeight 20
			// and two lines, the block starts at y = 30.
			float baseline = (height - lineHeight * lines.length) / 2f - textPaint.ascent();
			for (String line : lines) {
				canvas.drawText(line, centerX, baseline, textPaint);
				baseline += lineHeight;
			}
			if (adapter.getColumnHeaderDrawingOption(column) == DRAWING_OPTION_INFO) {
				float markerWidth = theme.columnWidth / 3f;
				canvas.drawRect(centerX - markerWidth / 2, height - 6, centerX + markerWidth / 2, height - 2, markerPaint);
			}
			// The last column gets no right-hand separator.
			if (column != columnCount - 1) {
				drawColumnSeparator(column, 0, height, canvas);
			}
		}
		canvas.restore();
		// Drawn after restore, so the bottom border spans the full width whatever the offset.
		canvas.drawLine(0, height - 1, getWidth(), height - 1, darkGreyStrokePaint);
	}

	/**
	 * Breaks a label that is wider than the column into two lines at the space nearest to its
	 * middle, e.g. a date and a time.
	 */
	private String[] splitLabel(String label, int maxWidth) {
		if (textPaint.measureText(label) <= maxWidth) {
			return new String[] { label };
		}
		int middle = label.length() / 2;
		int best = -1;
		for (int i = 0; i < label.length(); i++) {
			// On a tie the earlier space wins, because the comparison is strict. For "AB CD EF"
			// (middle 4), the spaces at 2 and 5 lie 2 and 1 away, so the split gives "AB CD" and
			// "EF".
			if (label.charAt(i) == ' ' && (best < 0 || Math.abs(i - middle) < Math.abs(best - middle))) {
				best = i;
			}
		}
		// A label without spaces stays on one line, even if it is too wide.
		if (best < 0) {
			return new String[] { label };
		}
		return new String[] { label.substring(0, best).trim(), label.substring(best + 1).trim() };
	}

	private int columnAt(float x) {
		if (theme == null || adapter == null) {
			return -1;
		}
		int column = (int) ((x + offsetX) / theme.columnWidth);
		// Returns -1 for a tap to the right of the last column.
		return column < adapter.getColumnCount() ? column : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			int column = columnAt(event.getX());
			if (column >= 0 && adapter.isColumnHeaderClickable(column)) {
				pressedColumn = column;
				invalidate();
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_UP: {
			int column = columnAt(event.getX());
			// A click counts only if the finger lifts over the same column it pressed.
			if (pressedColumn >= 0 && column == pressedColumn && columnHeaderClickListener != null) {
				columnHeaderClickListener.onColumnHeaderClicked(column);
			}
			pressedColumn = -1;
			invalidate();
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
			pressedColumn = -1;
			invalidate();
			return true;
		default:
			// Other actions, such as moves, are consumed only while a press is active.
			return pressedColumn >= 0;
		}
	}
}
