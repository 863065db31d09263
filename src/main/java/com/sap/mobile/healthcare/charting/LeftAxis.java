package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the left axes including grey side line, dotted helper line and numbered
 * sections with grey outer side mark.
 */
public class LeftAxis extends View {

	/**
	 * Only draws the grid; the labels are text values and do not store data.
	 */
	private Paint greyLinePaint;
	private Paint dottedLinePaint;
	private Paint labelPaint;
	private Paint sectionMarkerPaint;

	public static final String FORMAT = "%.2f";

	static final int PADDING_BOTTOM = 32;
	static final int PADDING_TOP = 19;
	static final int HORIZONTAL_STROKE_WIDTH = 5;
	static final int LABEL_OFFSET = 5;

	static final int DOTTED_LINE_HEIGHT = 110;

	static final int WIDTH = 70;
	static final int HEIGHT = 144;

	// initial verticalSections count
	private int verticalSections = 5;
	/**
	 * This uses integer division before abs, so (144-32-19)/5 = 18 rather than 18.6. The markers
	 * then end at 111-1-90 = 20 dp, which lines up with the point area.
	 */
	private float sectionStepWidth = Math.abs((HEIGHT - PADDING_BOTTOM - PADDING_TOP)
			/ verticalSections);
	private float halfOfLabelTextHeight;
	private ArrayList<String> axisLabels = new ArrayList<String>();

	private float lowestValue;
	private float highestValue;

	/** for retina support */
	private float density = 1.0f;
	private float fontDensity = 1.0f;

	final static float SCALE = 1.0f;

	public LeftAxis(Context context) {
		super(context);

		initPaintTools(context);
	}

	public LeftAxis(Context context, AttributeSet attrs) {
		super(context, attrs);

		initPaintTools(context);
	}

	public LeftAxis(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initPaintTools(context);
	}

	/**
	 * Sets up needed paint tools such as paints and filters for the view.
	 * 
	 * @param context
	 */
	private void initPaintTools(Context context) {
		if (this.isInEditMode()) {
			for (int i = 0; i <= verticalSections; i++) {
				axisLabels.add(String.format(FORMAT, Float.valueOf(i)));
			}
		}

		// scaling
		density = context.getResources().getDisplayMetrics().density;
		fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

		float FONTSIZE = 11f;

		labelPaint = new Paint();
		labelPaint.setAntiAlias(true);
		labelPaint.setTextSize(FONTSIZE * fontDensity);
		labelPaint.setARGB(255, 112, 112, 112);
		labelPaint.setTextAlign(Paint.Align.RIGHT);

		// This value is in font-unscaled dp, while the text is drawn at scaledDensity, so the
		// vertical centring drifts when the user changes the font scale.
		halfOfLabelTextHeight = FONTSIZE / 2;

		sectionMarkerPaint = new Paint();
		sectionMarkerPaint.setARGB(255, 112, 112, 112);
		sectionMarkerPaint.setStyle(Paint.Style.STROKE);
		sectionMarkerPaint.setStrokeWidth(dens(1));

		greyLinePaint = new Paint();
		greyLinePaint.setARGB(255, 206, 206, 206);
		greyLinePaint.setStyle(Paint.Style.STROKE);
		greyLinePaint.setStrokeWidth(dens(1));

		dottedLinePaint = new Paint();
		dottedLinePaint.setARGB(255, 102, 102, 102);
		dottedLinePaint.setStyle(Paint.Style.STROKE);
		dottedLinePaint.setStrokeWidth(dens(1));

		float intervals[] = { 1, 1 };
		dottedLinePaint.setPathEffect(new DashPathEffect(intervals, 0));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawGreyLine(canvas);
		drawDottedLine(canvas);
		drawSections(canvas);
	}

	/**
	 * Draws the axis sections labels to the canvas according to the current
	 * configuration.
	 * 
	 * @param canvas
	 */
	private void drawSections(Canvas canvas) {
		for (int i = 0; i <= this.verticalSections; i++) {
			drawSectionMarker(canvas, i);
			drawSectionLabel(canvas, i);
		}
	}

	/**
	 * Draws the axis section label of the axis section specified by the index
	 * to the canvas according to the current configuration.
	 * 
	 * @param canvas
	 * @param index
	 *            of the axis section
	 */
	private void drawSectionLabel(Canvas canvas, int index) {
		int x = dens(59);
		// The baseline 111 equals HEIGHT minus PADDING_BOTTOM minus 1. Adding half the text height
		// roughly centres the label on its marker.
		int y = dens(111f - (this.sectionStepWidth * index) - 1f
				+ halfOfLabelTextHeight);

		// There must be verticalSections+1 labels. Outside edit mode they exist only once a setter
		// has called calculateAxisLabels, so drawing before that throws.
		canvas.drawText(axisLabels.get(index), x, y, labelPaint);
	}

	/**
	 * Draws the axis section marker of the axis section specified by the index
	 * to the canvas according to the current configuration.
	 * 
	 * @param canvas
	 * @param index
	 *            of the axis section
	 */
	private void drawSectionMarker(Canvas canvas, int index) {
		int startX = dens(69);
		int endX = dens(64);
		int y = dens(111f - (this.sectionStepWidth * index) - 1f);

		canvas.drawLine(startX, y, endX, y, sectionMarkerPaint);
	}

	/**
	 * Draws the grey side line to the canvas according to the current
	 * configuration.
	 * 
	 * @param canvas
	 */
	private void drawGreyLine(Canvas canvas) {
		int startX = dens(69);
		int startY = dens(0);
		int endX = dens(69);
		int endY = dens(143);

		canvas.drawLine(startX, startY, endX, endY, greyLinePaint);
	}

	/**
	 * Draws the dotted helper line to the canvas according to the current
	 * configuration.
	 * 
	 * @param canvas
	 */
	private void drawDottedLine(Canvas canvas) {
		int startX = dens(68);
		int startY = dens(1);
		int endX = dens(68);
		int endY = dens(111);

		canvas.drawLine(startX, startY, endX, endY, dottedLinePaint);
	}

	public int dens(int source) {
		return (int) (source * density);
	}

	public int dens(float source) {
		return (int) (source * density);
	}

	/**
	 * @return the verticalSections
	 */
	public int getVerticalSections() {
		return verticalSections;
	}

	/**
	 * Sets the number of vertical axes section. Also recalculates the section
	 * step width needed for displaying.
	 * 
	 * @param verticalSections
	 *            the verticalSections to set
	 */
	public void setVerticalSections(int verticalSections) {
		// A zero value makes the step-width division throw ArithmeticException.
		this.verticalSections = verticalSections;
		calculateSectionStepWidth();
		calculateAxisLabels();
		invalidate();
	}

    /**
     * Returns the lowest point that will be displayed on y axes.
     */
    public double getLowestValue()
    {
        return lowestValue;
    }

	/**
	 * Sets the lowest point that will be displayed on y axes.
	 * 
	 * @param lowestValue
	 */
	public void setLowestValue(float lowestValue) {
		this.lowestValue = lowestValue;
		calculateAxisLabels();
		invalidate();
	}

    /**
     * Returns the highest point that will be displayed on y axes.
     */
    public double getHighestValue()
    {
        return highestValue;
    }

	/**
	 * Sets the highest point that will be displayed on y axes.
	 * 
	 * @param highestValue
	 */
	public void setHighestValue(float highestValue) {
		this.highestValue = highestValue;
		calculateAxisLabels();
		invalidate();
	}

	/**
	 * Re-calculates the axis labels according to highest and lowest value to
	 * display.
	 */
	private void calculateAxisLabels() {
		axisLabels.clear();

        float numberOfVerticalSections = (float) verticalSections;

		// Labels are evenly spaced. Going from 60 to 160 in 5 sections gives 60.00, 80.00, …,
		// 160.00.
		float step = (highestValue - lowestValue)
				/ numberOfVerticalSections;

		for (int i = 0; i <= verticalSections; i++) {
			float value = lowestValue + (i * step);

			String label = String.format(FORMAT, Float.valueOf(value));

			axisLabels.add(label);
		}
	}

	/**
	 * Calculates the step width needed for axis markers and helper line,
	 * according to current settings for the view.
	 */
	private void calculateSectionStepWidth() {
		this.sectionStepWidth = Math.abs((HEIGHT - PADDING_BOTTOM - PADDING_TOP)
				/ this.verticalSections);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is fixed at 163 dp regardless of the measure spec, which is 19 dp more than
		// HEIGHT.
		setMeasuredDimension(dens(WIDTH), dens(163));
	}
}
