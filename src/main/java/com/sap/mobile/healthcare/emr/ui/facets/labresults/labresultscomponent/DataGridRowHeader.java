package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * The header left of the grid: one label per row (the group name on group header rows, the
 * measurement name on data rows), moved up and down with the grid's vertical scroll offset.
 * Labels that do not fit are cut off with an ellipsis.
 */
public class DataGridRowHeader extends DataGridBaseView {

	private int offsetY = 0;
	private final TextPaint labelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
	private final TextPaint headerLabelPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

	public DataGridRowHeader(Context context) {
		super(context);
	}

	public DataGridRowHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DataGridRowHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param offsetY
	 *            the grid's vertical scroll offset
	 */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		invalidate();
	}

	@Override
	public void setTheme(DataGridTheme theme) {
		super.setTheme(theme);
		labelPaint.setTextSize(theme.fontSize);
		labelPaint.setColor(theme.normalValueColor);
		headerLabelPaint.setTextSize(theme.fontSize);
		headerLabelPaint.setColor(theme.headerFontColor);
		headerLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (theme == null || adapter == null) {
			return;
		}
		int width = getWidth();
		// Left inset of the label, a quarter of the row height. The ellipsize width leaves the
		// same space on the right.
		int padding = theme.rowHeight / 4;
		canvas.save();
		canvas.translate(0, -offsetY);
		int rowCount = adapter.getRowCount();
		int startRow = Math.max(0, offsetY / theme.rowHeight);
		// As in the column header, only visible rows are drawn, plus one extra for the partly
		// visible row, clamped to the row count.
		int endRow = Math.min(rowCount, (offsetY + getHeight()) / theme.rowHeight + 1);
		for (int row = startRow; row < endRow; row++) {
			drawRow(row, 0, width, canvas);
			TextPaint paint = adapter.getRowType(row) == ROW_TYPE_HEADER ? headerLabelPaint : labelPaint;
			String label = adapter.getRowLabel(row);
			if (label == null) {
				label = "";
			}
			CharSequence shown = TextUtils.ellipsize(label, paint, width - 2 * padding, TextUtils.TruncateAt.END);
			// Centres the text in the row. ascent() is negative, so (rowHeight - descent - ascent)
			// / 2 is the baseline offset from the row top.
			float baseline = row * theme.rowHeight + (theme.rowHeight - paint.descent() - paint.ascent()) / 2f;
			canvas.drawText(shown, 0, shown.length(), padding, baseline, paint);
		}
		// drawRow draws only top lines, so the bottom line of the last row is added once that row
		// is visible.
		if (endRow == rowCount) {
			int bottom = rowCount * theme.rowHeight;
			canvas.drawLine(0, bottom, width, bottom, greyStrokePaint);
		}
		canvas.restore();
		// Drawn outside the translation so the right border does not scroll.
		canvas.drawLine(width - 1, 0, width - 1, getHeight(), darkGreyStrokePaint);
	}
}
