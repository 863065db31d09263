/*
 * Draws a lab-results grid and turns touches on it into cell selections. Cell positions come from
 * the theme's fixed column width and row height, cell values and drawing options come from the
 * adapter, and each onDraw paints only the cells inside the window given by offsetX/offsetY and
 * the parent's size. Touches go through a GestureDetector: a down press highlights a clickable
 * cell, a scroll clears that highlight, and a tap that follows no scroll reports the cell to the
 * selection listener. setTheme must run before drawing because it builds the paints and arrow
 * bitmaps, and onDraw also needs an adapter and a TwoDScrollView parent.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults.labresultscomponent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.sap.mobile.healthcare.emr.ui.facets.labresults.R;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.TwoDScrollView;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class DataGridView extends DataGridBaseView implements
		GestureDetector.OnGestureListener {

	/**
	 * Extra pixels added on each side of the visible width when drawing row lines, so rows reach
	 * past both viewport edges.
	 */
	private static final int ROW_ADDED_SPACE = 100;

	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(DataGridView.class);

	/**
	 * Paint with default settings, used only to draw the arrow bitmaps.
	 */
	private static final Paint DEFAULT_PAINT = new Paint();

	public static interface GridCellSelectionListener {
		public void onGridCellSelected(int row, int column);
	}

	public static interface DataGridMeasureListener {
		public void onMeasured(int width, int height);
	}

	/**
	 * Values the adapter returns from getDrawingOption. Up and down draw an arrow bitmap beside
	 * the value in the warning font, highlighted draws the value in the warning font only, and any
	 * other value uses the normal paint.
	 */
	public static final int DRAWING_OPTION_NONE = 0;

	public static final int DRAWING_OPTION_ARROW_UP = 1;

	public static final int DRAWING_OPTION_ARROW_DOWN = -1;

	public static final int DRAWING_OPTION_HIGHLIGHTED = 2;

	/**
	 * Set when the view is attached and null before that. onDraw uses it without a null check, so
	 * drawing needs the view attached inside a TwoDScrollView.
	 */
	private TwoDScrollView parent = null;

	/**
	 * Top-left pixel of the visible window, in grid coordinates. The setters do not call
	 * invalidate, so callers must trigger the redraw.
	 */
	private int offsetX = 0, offsetY = 0;

	/**
	 * Visible cell range recomputed by each onDraw; the end indices are exclusive.
	 */
	private int startRow, endRow, startColumn, endColumn;

	/**
	 * Kept as a field so that after the first row loop in onDraw it still holds endRow, which
	 * places the closing line under the last drawn row.
	 */
	private int row;

	private Bitmap arrowUp;

	private Bitmap arrowDown;

	private GestureDetector gestureDetector;

	private GridCellSelectionListener gridCellSelectionListener;
	private DataGridMeasureListener dataGridMeasureListener;

	/**
	 * Grid size capped at the parent's size, recomputed in onDraw for the border rectangle.
	 */
	private int width, height;
	private Context ctx;

	public DataGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.ctx = context;
		gestureDetector = new GestureDetector(ctx, this);
	}

	public DataGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		gestureDetector = new GestureDetector(ctx, this);
	}

	public DataGridView(Context context) {
		super(context);
		this.ctx = context;
		gestureDetector = new GestureDetector(ctx, this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The cast throws ClassCastException if the parent is any other ViewGroup type.
		parent = (TwoDScrollView) getParent();
	}

	/**
	 * Decodes both arrow bitmaps and builds every paint from the current theme. It runs from
	 * setTheme, so each new theme rebuilds them.
	 */
	private void init() {
		arrowUp = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.lab_arrow_up);
		arrowDown = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.lab_arrow_down);

		normalValuePaint = new Paint();
		normalValuePaint.setAntiAlias(true);
		normalValuePaint.setTextSize(theme.fontSize);
		normalValuePaint.setColor(theme.normalValueColor);
		normalValuePaint.setTextAlign(Align.CENTER);

		warningFontPaint = new Paint();
		warningFontPaint.setAntiAlias(true);
		warningFontPaint.setTextSize(theme.fontSize);
		warningFontPaint.setColor(theme.warningColor);
		warningFontPaint.setTextAlign(Align.CENTER);
		warningFontPaint.setTypeface(Typeface.DEFAULT_BOLD);

		warningPaint = new Paint();
		warningPaint.setColor(0xFF446655);
		warningPaint.setStyle(Style.FILL);

		pressedStatePaint = new Paint();
		pressedStatePaint.setColor(theme.cellPressedStateColor);
		pressedStatePaint.setStyle(Style.FILL);

		pressedStateFontPaint = new Paint();
		pressedStateFontPaint.setAntiAlias(true);
		pressedStateFontPaint.setColor(theme.cellPressedStateFontColor);
		pressedStateFontPaint.setTextSize(theme.fontSize);
		pressedStateFontPaint.setTextAlign(Align.CENTER);

		pressedStateWarningFontPaint = new Paint();
		pressedStateWarningFontPaint.setAntiAlias(true);
		pressedStateWarningFontPaint.setTextSize(theme.fontSize);
		pressedStateWarningFontPaint
				.setColor(theme.cellPressedStateWarningColor);
		pressedStateWarningFontPaint.setTextAlign(Align.CENTER);
		pressedStateWarningFontPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	/**
	 * Full grid width, capped at the parent's width once attached; for example, 8 columns of 120
	 * in a 600-wide parent gives 600.
	 */
	public int getSuggestedContainerWidth() {
		int w = adapter.getColumnCount() * theme.columnWidth;
		if (parent != null && w > parent.getWidth()) {
			w = parent.getWidth();
		}
		return w;
	}

	/**
	 * Same rule for height: row count times row height, capped at the parent's height.
	 */
	public int getSuggestedContainerHeight() {
		int h = adapter.getRowCount() * theme.rowHeight;
		if (parent != null && h > parent.getHeight()) {
			h = parent.getHeight();
		}
		return h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		logger.debug("Received touch event: " + event);
		boolean handledByGestureDetector = gestureDetector.onTouchEvent(event);
		// An UP or CANCEL that the detector does not consume, for example the end of a scroll,
		// would otherwise leave a cell highlighted, so the pressed state is cleared here and the
		// event is reported as consumed.
		if (!handledByGestureDetector && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
			logger.debug("Event Detected that was not handled by Detector.");
			resetCellPressedState();
			handledByGestureDetector = true;
		}
		return handledByGestureDetector;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		width = adapter.getColumnCount() * theme.columnWidth;
		height = adapter.getRowCount() * theme.rowHeight;
		if (width > parent.getWidth()) {
			width = parent.getWidth();
		}

		if (height > parent.getHeight()) {
			height = parent.getHeight();
		}

		// Float division, then truncation. For example, offsetX 250, columnWidth 100 and parent
		// width 300 give columns 2 to 5, widened below to 1 to 6 and then capped at the column
		// count, so partly visible edge cells still get painted.
		startColumn = (int) ((offsetX * 1f / theme.columnWidth) * 1f);
		endColumn = (int) (((offsetX + parent.getWidth()) * 1f / theme.columnWidth) * 1f);

		startRow = (int) ((offsetY * 1f / theme.rowHeight) * 1f);
		endRow = (int) (((offsetY + parent.getHeight()) * 1f / theme.rowHeight) * 1f);

		// Widen by one, but never below index 0.
		if (startColumn > 0) {
			startColumn--;
		}

		if (startRow > 0) {
			startRow--;
		}

		endColumn++;
		endRow++;

		// The cap keeps the adapter from being asked for indices past its counts.
		endColumn = Math.min(adapter.getColumnCount(), endColumn);
		endRow = Math.min(adapter.getRowCount(), endRow);

		// Row lines are drawn across the widened horizontal span.
		for (this.row = startRow; this.row < endRow; this.row++) {
			drawRow(this.row, (offsetX - ROW_ADDED_SPACE),
					(offsetX + parent.getWidth() + ROW_ADDED_SPACE), canvas);
		}
		// add last row
		canvas.drawLine((offsetX - ROW_ADDED_SPACE), this.row * theme.rowHeight,
				(offsetX + parent.getWidth() + ROW_ADDED_SPACE), this.row
						* theme.rowHeight, greyStrokePaint);

		// The last column index gets no separator.
		for (int column = startColumn; column < endColumn; column++) {
			if (column != adapter.getColumnCount() - 1) {
				drawColumnSeparator((column), offsetY, (offsetY + parent
						.getHeight()), canvas);
			}
		}

		// row type 2 marks header rows
		for (int row = startRow; row < endRow; row++) {
			// Header rows are drawn a second time after the separators, so their drawing lies on
			// top of the separator lines.
			if (adapter.getRowType(row) == 2) {
				drawRow(row, (offsetX - ROW_ADDED_SPACE),
						(offsetX + parent.getWidth() + ROW_ADDED_SPACE), canvas);
			}
		}

		// Cell contents are skipped for header rows. A null label becomes empty so getTextBounds
		// can measure it. The pressed cell gets the highlight rectangle and the pressed-state font
		// paints.
		for (int row = startRow; row < endRow; row++) {
			for (int col = startColumn; col < endColumn; col++) {
				if (adapter.getRowType(row) != 2) {
					Object item = adapter.getItem(row, col);
					String label = adapter.getString(item);

					int drawingOption = adapter.getDrawingOption(item);
					if (label == null) {
						label = "";
					}

					if (pressedRowIndex == row && pressedColumnIndex == col) {
						drawCellHightlighted(canvas, pressedRowIndex,
								pressedColumnIndex);
						drawCellContents(canvas, label, row, col,
								drawingOption, pressedStateWarningFontPaint,
								pressedStateFontPaint);
					} else {
						drawCellContents(canvas, label, row, col,
								drawingOption, warningFontPaint,
								normalValuePaint);
					}
				}
			}
		}

		// After the translation, the border rectangle starts at the visible window's top-left
		// corner instead of the grid origin.
		canvas.translate(offsetX, offsetY);
		canvas.drawRect(0, -1, width, height, darkGreyStrokePaint);
	}

	private void drawCellHightlighted(Canvas canvas, int pressedRowIndex,
			int pressedColumnIndex) {
		// Cell rectangle inset one pixel on the left and bottom. For example, columnWidth 100,
		// rowHeight 40 and cell (row 2, column 3) give left 301, top 80, right 400, bottom 119.
		float left = theme.columnWidth * pressedColumnIndex + 1;
		float top = theme.rowHeight * pressedRowIndex;
		float right = theme.columnWidth + left - 1;
		float bottom = theme.rowHeight + top - 1;
		canvas.drawRect(left, top, right, bottom, pressedStatePaint);
	}

	private void drawCellContents(Canvas canvas, String label, int row,
			int col, int drawingOption, Paint warningFontPaint,
			Paint normalValuePaint) {
		// Text size is always measured with the normal-value paint passed in, into the shared
		// bounds rect. The paints centre text horizontally, so x is the column's centre. The
		// baseline sits at row top + (rowHeight + text height) / 2; for example, rowHeight 40 and
		// text height 12 put it 26 pixels below the row top.
		normalValuePaint.getTextBounds(label, 0, label.length(), bounds);

		switch (drawingOption) {
		case DRAWING_OPTION_ARROW_UP:
			// The arrow's left edge is 6 pixels right of the text's right edge; its top is half
			// the text height plus 9 below the row top.
			canvas.drawBitmap(arrowUp, theme.columnWidth * col
					+ theme.columnWidth / 2 + bounds.width() / 2
					+ 6, theme.rowHeight * row + bounds.height() / 2
					+ 9, DEFAULT_PAINT);
			canvas.drawText(label, theme.columnWidth * col + theme.columnWidth
					/ 2, theme.rowHeight * row
					+ (theme.rowHeight + bounds.height()) / 2,
					warningFontPaint);

			break;
		case DRAWING_OPTION_ARROW_DOWN:
			canvas.drawBitmap(arrowDown, theme.columnWidth * col
					+ theme.columnWidth / 2 + bounds.width() / 2
					+ 6, theme.rowHeight * row + bounds.height() / 2
					+ 9, DEFAULT_PAINT);
			canvas.drawText(label, theme.columnWidth * col + theme.columnWidth
					/ 2, theme.rowHeight * row
					+ (theme.rowHeight + bounds.height()) / 2,
					warningFontPaint);
			break;
		case DRAWING_OPTION_HIGHLIGHTED:
			canvas.drawText(label, theme.columnWidth * col + theme.columnWidth
					/ 2, theme.rowHeight * row
					+ (theme.rowHeight + bounds.height()) / 2,
					warningFontPaint);
			break;
		default:
			canvas.drawText(label, theme.columnWidth * col + theme.columnWidth
					/ 2, theme.rowHeight * row
					+ (theme.rowHeight + bounds.height()) / 2, normalValuePaint);
			break;
		}
	}

	@Override
	public void setTheme(DataGridTheme theme) {
		// The paints are rebuilt after the base class stores the new theme, because init reads it.
		super.setTheme(theme);
		init();
	}

	@Override
	public void setAdapter(DataGridAdapter adapter) {
		super.setAdapter(adapter);
		// A new adapter can change the row and column counts, which set the measured size.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured size is always the full grid, whatever the parent offers. Without an
		// adapter or theme, the spec values are passed through as the dimensions.
		if (adapter != null && theme != null) {
			setMeasuredDimension(adapter.getColumnCount() * theme.columnWidth,
					adapter.getRowCount() * theme.rowHeight);
		} else {
			setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
		}
		// The listener is told the measured size on every measure pass.
		if (dataGridMeasureListener != null) {
			dataGridMeasureListener.onMeasured(getMeasuredWidth(),
					getMeasuredHeight());
		}
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * Unlike getSuggestedContainerWidth, this is not capped at the parent's size.
	 */
	public int getCalculatedWidth() {
		return adapter.getColumnCount() * theme.columnWidth;
	}

	public int getCalculatedHeight() {
		return adapter.getRowCount() * theme.rowHeight;
	}

	public GridCellSelectionListener getGridCellSelectionListener() {
		return gridCellSelectionListener;
	}

	public void setGridCellSelectionListener(
			GridCellSelectionListener gridCellSelectionListener) {
		this.gridCellSelectionListener = gridCellSelectionListener;
	}

	/**
	 * Does nothing when no listener is set.
	 */
	public void informSelectionListener(int selectedRow, int selectedColumn) {
		if (gridCellSelectionListener != null) {
			gridCellSelectionListener
					.onGridCellSelected(selectedRow, selectedColumn);
		}
	}

	public DataGridMeasureListener getDataGridMeasureListener() {
		return dataGridMeasureListener;
	}

	public void setDataGridMeasureListener(
			DataGridMeasureListener dataGridMeasureListener) {
		this.dataGridMeasureListener = dataGridMeasureListener;
	}

	// Gesture detection handling

	@Override
	public boolean onDown(MotionEvent event) {
		// Set pressed state only if cell is clickable
		int selectedRow = (int) (event.getY() / theme.rowHeight);
		// Touch coordinates are view-relative, so integer division maps them to a cell; for
		// example, x 250 with columnWidth 100 gives column 2.
		int selectedColumn = (int) (event.getX() / theme.columnWidth);
		boolean cellIsClickable = adapter.isCellClickable(selectedRow,
				selectedColumn);
		if (cellIsClickable) {
			setCellPressedState(selectedRow, selectedColumn);
		}
		// Each new gesture clears the flag, so an earlier scroll cannot suppress this tap.
		// Returning true makes onTouchEvent report the down event as consumed, so the rest of the
		// gesture is delivered.
		scrolled = false;
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		logger.debug("onFling called.");
		// Flings are not consumed.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		logger.debug("onLongPress called.");
	}

	/**
	 * Set by onScroll and cleared by onDown and onSingleTapUp; while it is set, a tap does not
	 * select.
	 */
	private boolean scrolled;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		logger.debug("onScroll called.");
		scrolled = true;

		// Moving the finger cancels the press highlight.
		if (pressedStateSet()) {
			resetCellPressedState();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		logger.debug("onShowPress called.");
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		logger.debug("onSingleTapUp called.");
		int selectedRow = (int) (event.getY() / theme.rowHeight);
		int selectedColumn = (int) (event.getX() / theme.columnWidth);
		boolean cellIsClickable = adapter.isCellClickable(selectedRow,
				selectedColumn);
		// A tap after a scroll only clears the flag and notifies no one.
		if (scrolled) {
			scrolled = false;
		} else if (cellIsClickable) {
			informSelectionListener(selectedRow, selectedColumn);
		}

		// The highlight is cleared after every tap, whether or not it selected.
		resetCellPressedState();
		return true;
	}

	private void setCellPressedState(int selectedRow, int selectedColumn) {
		pressedColumnIndex = selectedColumn;
		pressedRowIndex = selectedRow;
		// Repaints so onDraw shows the new highlight.
		invalidate();
	}

	private void resetCellPressedState() {
		pressedRowIndex = -1;
		pressedColumnIndex = -1;
		invalidate();
	}

	private boolean pressedStateSet() {
		// -1 in both indices means no cell is pressed.
		return !(pressedRowIndex == -1 && pressedColumnIndex == -1);
	}

	/**
	 * Reused for every text measurement in drawCellContents.
	 */
	private Rect bounds = new Rect();

	float[] verts = new float[6];

	short[] indices = new short[3];

	/**
	 * -1 means no cell is pressed.
	 */
	private int pressedColumnIndex = -1;

	private int pressedRowIndex = -1;

	/**
	 * The paints stay null until init runs from setTheme.
	 */
	private Paint warningFontPaint;

	private Paint warningPaint;

	private Paint pressedStatePaint;

	private Paint normalValuePaint;
	private Paint pressedStateFontPaint;
	private Paint pressedStateWarningFontPaint;

}
