/*
 * Draws the header strip of a chart: a grey left border, one row per measurement info with its
 * label and normal range, and the value of the currently selected point to the right of the widest
 * row. Selection arrives through onSelectedValueChange, which the grid calls, and setSelectedValue
 * stores it and redraws; setInfos replaces the info map and triggers both relayout and redraw,
 * because the number of infos picks the view height. Layout constants are in dp and are turned
 * into pixels through dens, while text sizes scale with the font density, so measured text widths
 * are already in pixels.
 */
package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.sap.mobile.healthcare.charting.listeners.SelectedPointListener;
import com.sap.mobile.healthcare.charting.vo.IntervalWithValue;
import com.sap.mobile.healthcare.charting.vo.PointWithValue;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChartDescription extends View implements SelectedPointListener {

    private static final String  EMPTY_STRING                       = "";

    /**
     * Vertical step between rows, in dp; row i has its baseline at PADDING_TOP + i * 25, so the
     * second row sits at 50 dp.
     */
    private static final int     DESCRIPTION_LINE_HEIGHT            = 25;

    private static final int     GAP_BETWEEN_DESCRIPTION_AND_SELECTION = 15;
    private static final int     GAP_BETWEEN_DESCRIPTION_AND_NORMAL_RANGE = 5;

    private static final int     SELECTED_VALUE_FONT_SIZE           = 16;
    private static final int     DESCRIPTION_FONT_SIZE              = 16;
    private static final int     NORMAL_RANGE_FONT_SIZE             = 11;
    private static final int     WIDTH                              = 500;
    private static final int     HEIGHT_SINGLE_LINE                 = 40;
    private static final int     HEIGHT_MULTI_LINE                  = 70;
    private static final int     PADDING_LEFT                       = 11;
    private static final int     PADDING_TOP                        = 25;

    /**
     * Text color for a selected value within bounds; the other color is used when isOutOfBounds is
     * true.
     */
    private static final int     VALUE_IN_RANGE_COLOR               = Color.argb(255, 0, 98, 169);
    private static final int     VALUE_OUT_OF_RANGE_COLOR           = Color.argb(255, 217, 76, 43);

    private Paint                descriptionPaint;
    private Paint                selectedValuePaint;
    private Paint                normalRangePaint;
    private Paint                greyAxisPaint;

    private DateTimeFormatter    dateTimeFormatter;

    private PointWithValue       selectedValue;
    /**
     * Keyed by measurement type; createDescriptionForMeasurement looks up a measurement's unit
     * here by its type.
     */
    private Map<String, ChartMeasurementInfo>    infos   = new HashMap<String, ChartMeasurementInfo>();

    /**
     * Display density and scaled font density, read in initComponent; they stay 1 until then.
     */
    private float                density     = 1;
    private float                fontDensity = 1;

    public ChartDescription(Context context) {
        super(context);
        initComponent(context);
    }

    public ChartDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public ChartDescription(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initComponent(context);
    }

    /**
     * Shared by all three constructors, so every creation path sets up the paints and the
     * formatter before the first draw.
     */
    private void initComponent(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

        descriptionPaint = new Paint();
        descriptionPaint.setAntiAlias(true);
        descriptionPaint.setTextSize(fontDensity * DESCRIPTION_FONT_SIZE);
        descriptionPaint.setARGB(255, 0, 98, 169);
        descriptionPaint.setTextAlign(Align.LEFT);

        selectedValuePaint = new Paint();
        selectedValuePaint.setAntiAlias(true);
        selectedValuePaint.setTextSize(fontDensity * SELECTED_VALUE_FONT_SIZE);
        selectedValuePaint.setARGB(255, 0, 98, 169);
        selectedValuePaint.setTextAlign(Align.LEFT);

        normalRangePaint = new Paint();
        normalRangePaint.setAntiAlias(true);
        normalRangePaint.setTextSize(fontDensity * NORMAL_RANGE_FONT_SIZE);
        normalRangePaint.setARGB(255, 102, 102, 102);
        normalRangePaint.setTextAlign(Align.LEFT);

        greyAxisPaint = new Paint();
        greyAxisPaint.setARGB(255, 206, 206, 206);
        greyAxisPaint.setStrokeWidth(density);
        greyAxisPaint.setStyle(Style.STROKE);

        // Short time style in the default locale, used for the time prefix of the selected value.
        dateTimeFormatter = DateTimeFormat.shortTime();
        dateTimeFormatter = dateTimeFormatter.withLocale(Locale.getDefault());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.scale(1f, 1f);

        drawGreyLineLeft(canvas);

        // The returned pixel width tells the selected-value text where to start, so it is drawn to
        // the right of the longest info row.
        int maximumLabelWidth = drawChartDescriptionAndNormalRange(canvas);

        drawSelectedPointDescription(canvas, maximumLabelWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are not consulted; the size is 500 dp wide and 70 dp high for two or
        // more infos, otherwise 40 dp high, e.g. 1000 by 140 pixels at density 2.
        boolean descriptionIsMultiLine = infos.size() > 1;

        // Determine dimensions
        if (descriptionIsMultiLine) {
            setMeasuredDimension(dens(WIDTH), dens(HEIGHT_MULTI_LINE));
        } else {
            setMeasuredDimension(dens(WIDTH), dens(HEIGHT_SINGLE_LINE));
        }
    }

    private void drawGreyLineLeft(Canvas c) {
        // A line one dp wide along x = 0, spanning the full view height.
        c.drawLine(0, 0, 0, getHeight(), greyAxisPaint);
    }

    /**
     * Returns the widest label-plus-range width in pixels, or 0 when there are no infos.
     */
    private int drawChartDescriptionAndNormalRange(Canvas c) {
        // draw chart description and normal range
        Collection<ChartMeasurementInfo> measurementInfoObjects = infos.values();
        int measurementInfoCount = 0;
        int maximumLabelWidth = 0;
        // Rows follow the map's iteration order, which for a HashMap is not the insertion order.
        for (ChartMeasurementInfo measurementInfo : measurementInfoObjects) {
            String description = nullCheckAndTrim(measurementInfo.getLabel());
            String unit = nullCheckAndTrim(measurementInfo.getUnit());
            Double lowerRange = measurementInfo.getLowerRange();
            Double upperRange = measurementInfo.getUpperRange();

            String normalRange = createNormalRangeString(lowerRange, upperRange, unit);

            int xOffset = PADDING_LEFT;
            // E.g. the third info (count 2) gets 2 * 25 + 25 = 75 dp.
            int yOffset = (measurementInfoCount * DESCRIPTION_LINE_HEIGHT) + PADDING_TOP;

            int descriptionLabelWidth = (int) descriptionPaint.measureText(description);
            int normalRangeLabelWidth = (int) normalRangePaint.measureText(normalRange);

            int totalLabelWidth = descriptionLabelWidth + normalRangeLabelWidth;
            if (totalLabelWidth > maximumLabelWidth) {
                maximumLabelWidth = totalLabelWidth;
            }

            c.drawText(description, dens(xOffset), dens(yOffset), descriptionPaint);
            // The range text starts 5 dp after the label's measured pixel width; at density 2 with
            // a 100 px label it starts at 32 + 100 = 132 px.
            c.drawText(normalRange, dens(PADDING_LEFT + GAP_BETWEEN_DESCRIPTION_AND_NORMAL_RANGE) + descriptionLabelWidth, dens(yOffset), normalRangePaint);

            measurementInfoCount++;
        }

        return maximumLabelWidth;
    }

    /**
     * Does nothing when no point is selected; the paint color is set here so both branches draw in
     * the in-range or out-of-range color.
     */
    private void drawSelectedPointDescription(Canvas canvas, int xOffset) {
        // vars
        int selectedValueColor;

        // if there is a selected point, draw the point description
        if (selectedValue != null) {
            if (selectedValue.isOutOfBounds()) {
                selectedValueColor = VALUE_OUT_OF_RANGE_COLOR;
            } else {
                selectedValueColor = VALUE_IN_RANGE_COLOR;
            }
            selectedValuePaint.setColor(selectedValueColor);
            
            // Intervals carry two measurements and take two rows; any other point takes one row.
            if(selectedValue instanceof IntervalWithValue) {
            	drawSelectedIntervalDescription(canvas, xOffset);
            } else {
            	drawSelectedValueDescription(canvas, xOffset);
            }            
        }
    }

    private void drawSelectedValueDescription(Canvas canvas, int xOffset) {
        ChartMeasurement measurement = selectedValue.getValue();
        String description = createDescriptionForMeasurement(measurement);
        // Drawn on the first row's baseline, 15 dp past the widest info row.
        canvas.drawText(description, dens(PADDING_LEFT + GAP_BETWEEN_DESCRIPTION_AND_SELECTION) + xOffset, dens(PADDING_TOP), selectedValuePaint);
    }
    
    private void drawSelectedIntervalDescription(Canvas canvas, int xOffset) {
        IntervalWithValue selectedIntervalWithValue = (IntervalWithValue) selectedValue;
        ChartMeasurement lowerValue = selectedIntervalWithValue.getValue();
        ChartMeasurement upperValue = selectedIntervalWithValue.getValue2();
        
        // The upper value goes on the first row and the lower value one line below; the interval
        // may hold its pair in either order.
        if(lowerValue != null && upperValue != null && lowerValue.getValue() > upperValue.getValue()) {
        	// E.g. getValue 120 and getValue2 80 are swapped, so 120 goes on the top row and 80 on
        	// the row below.
        	lowerValue = upperValue;
        	upperValue = selectedIntervalWithValue.getValue();
        }
        // Either end may be null; each row is drawn only when its measurement exists, so a missing
        // upper value leaves the top row empty.
        if(upperValue != null) {
        	String description = createDescriptionForMeasurement(upperValue);
        	canvas.drawText(description, dens(PADDING_LEFT + GAP_BETWEEN_DESCRIPTION_AND_SELECTION) + xOffset, dens(PADDING_TOP), selectedValuePaint);
        }
        
        if(lowerValue != null) {
        	String description = createDescriptionForMeasurement(lowerValue);
        	canvas.drawText(description, dens(PADDING_LEFT + GAP_BETWEEN_DESCRIPTION_AND_SELECTION) + xOffset, dens(PADDING_TOP + DESCRIPTION_LINE_HEIGHT), selectedValuePaint);
        }
    }

    /**
     * Builds "time : value unit"; e.g. 72.456 with unit "bpm" becomes the short time, " : ", then
     * "72.46 bpm". A missing timestamp drops the time prefix, a missing value leaves only the
     * unit, and a type without info leaves a trailing space.
     */
    private String createDescriptionForMeasurement(ChartMeasurement measurement) {
        // get values from value object
        Date measurementTimestamp = measurement.getTimestamp();
        Double measurementValue = measurement.getValue();
        String measurementType = measurement.getType();
        // get more values from info object
        ChartMeasurementInfo info = infos.get(measurementType);
        String measurementValueUnit = info == null ? EMPTY_STRING : nullCheckAndTrim(info.getUnit());
        // create parts of string
        String timestampString = measurementTimestamp == null ? EMPTY_STRING : dateTimeFormatter.print(new DateTime(measurementTimestamp)) + " : ";
        // Two decimals, with the decimal separator of the default locale.
        String s = measurementValue == null ? EMPTY_STRING : String.format("%.2f", measurementValue);
        // create complete string
        return timestampString + s + " " + measurementValueUnit;
    }

    /**
     * Label and unit both pass through here, so null never reaches measureText or string
     * concatenation.
     */
    private String nullCheckAndTrim(String s) {
        return s == null ? EMPTY_STRING : s.trim();
    }

    /**
     * E.g. 60.0, 100.0 and "bpm" give "(60.0 - 100.0 bpm)"; if either bound is null the range is
     * empty and adds no width.
     */
    private String createNormalRangeString(Double lowerRange, Double upperRange, String unit) {
        return (lowerRange == null || upperRange == null) ? EMPTY_STRING : "(" + lowerRange + " - " + upperRange + " " + unit + ")";
    }

    /**
     * Returns the live map; changing it directly triggers neither relayout nor redraw.
     */
    public Map<String, ChartMeasurementInfo> getInfos() {
        return infos;
    }

    /**
     * Stores the given map itself, not a copy; null becomes an empty map so that measuring and
     * drawing can iterate without null checks.
     */
    public void setInfos(Map<String, ChartMeasurementInfo> infos) {
        if (infos == null) {
            this.infos = new HashMap<String, ChartMeasurementInfo>();
        } else {
            this.infos = infos;
        }
        // The number of infos decides the height.
        requestLayout();
        // Redraw
        invalidate();
    }
    
    public PointWithValue getSelectedValue() {
        return selectedValue;
    }

    /**
     * A null value removes the selection text on the next draw.
     */
    public void setSelectedValue(PointWithValue selectedValue) {
        this.selectedValue = selectedValue;
        // Redraw
        invalidate();
    }

    /**
     * Called with the new and the previous selection; only the new one is used.
     */
    @Override
    public void onSelectedValueChange(PointWithValue newValue, PointWithValue oldValue) {
        this.setSelectedValue(newValue);
    }

    /**
     * Converts dp to pixels, truncating toward zero; e.g. 25 at density 1.5 gives 37.
     */
    private int dens(int source) {
        return (int) (density * source);
    }

    /**
     * Float overload with the same truncation.
     */
    private int dens(float source) {
        return (int) (density * source);
    }    
    
}
