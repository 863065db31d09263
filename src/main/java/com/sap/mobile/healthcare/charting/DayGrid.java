/*
 * Draws a scrollable, day-by-day chart of measurements as an Android ViewGroup. Each day is a
 * strip horizontalSections × 40 dp wide, drawn from a grid bitmap cached per section count, and
 * its value points are placed by time of day and scaled between lowestValue and highestValue.
 * setDataProvider flattens and sorts the days, adjustViewPort picks a window of up to eight days
 * around the leftmost visible one, and preparePoints turns that window's measurements into
 * ValuePoints. onDraw records grids, labels, connector lines and circles into a Picture and
 * replays it until a setter raises redrawPicture again. A tap selects the point under it, a
 * two-finger pinch steps the section count, and a pulsing ImageView marker is laid out over the
 * selected point; paints, drawables, the bitmap cache and density are static, so all instances
 * share them and each constructor overwrites them.
 */
package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.sap.mobile.healthcare.charting.util.ChartDay;
import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementInfo;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementTimeframe;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Positions are kept in density-independent units and turned into pixels with dens only when
 * drawing or laying out; rdens turns touch pixels back into dp.
 */
public class DayGrid extends ViewGroup {

    private final static SAPLogger logger = SAPLogger.getCategoryLogger(DayGrid.class);

    public static final String TAG = "ZOOM";

    /**
     * Smallest accepted section count; setHorizontalSections rejects values below it and above 24.
     */
    public static final int DEFAULT_HORIZONTAL_SECTIONS = 4;

    /**
     * Width of one section in dp, so a day at 4 sections spans 160 dp.
     */
    public static final int DEFAULT_SECTION_WIDTH = 40;

    /**
     * Reassigned for every day drawn in onDraw with a long-date formatter for the default locale.
     */
    private static DateTimeFormatter fmt;

    /**
     * Grid bitmaps for one day, keyed by the decimal string of the section count, such as "4";
     * being static, all views share whichever entry was built first.
     */
    private static Map<String, Bitmap> cachedDayFieldBitmapHashMap = new HashMap<String, Bitmap>();

    /**
     * Gate for createDayFieldBitmap: a bitmap is built only while this is true, and building one
     * clears it; the section setters set it again.
     */
    private static boolean isRefreshingBitmap = true;

    /**
     * Canvas returned by Picture.beginRecording, used only until endRecording in the same onDraw
     * pass.
     */
    private Canvas cachedCanvas;

    /**
     * These static paints are recreated by every constructor, so the last view built supplies the
     * instances every view draws with.
     */
    private static Paint horizontalLinesPaint;
    private static Paint bottomAxisPaint;
    private static Paint verticalLinesPaint;
    private static Paint rightSolidLinePaint;
    private static Paint rightDottedLinePaint;

    /**
     * Display density and scaled font density, overwritten by each constructor; dens and rdens
     * read density.
     */
    private static float density = 1.0f;
    private static float fontDensity = 1.0f;

    /**
     * Static circles for plotted points and for the animated marker; the red variants mark values
     * outside the first MeasurementInfo range.
     */
    private static Drawable blueCircle;
    private static Drawable redCircle;
    private static Drawable blueAnimatedMarkerCircle;
    private static Drawable redAnimatedMarkerCircle;

    /**
     * Timeframe to day to measurements; read only by setDataProvider, which flattens it into
     * sortedDays and mapOfDays.
     */
    private Map<MeasurementTimeframe, Map<ChartDay, List<Measurement>>> dataProvider;

    /**
     * All days of all timeframes in sorted order; an index into this list is the day index used
     * for x positions and for the viewport.
     */
    private List<ChartDay> sortedDays;

    private DateTime measurementDate;
    private Map<ChartDay, List<Measurement>> mapOfDays;

    /**
     * Points for the viewport days; null until the first measurement is placed, and iterated in
     * the set's ValuePoint ordering for both drawing and hit tests.
     */
    private NavigableSet<ValuePoint> valuePoints;

    private Paint pointConnectorPaint;
    /**
     * Scratch endpoints for each connector line in drawLinesAndPoints.
     */
    private PointF p1;
    private PointF p2;

    private int verticalSections;

    /**
     * Sections per day, kept between 4 and 24 by its setter; it scales both the day width and
     * every point's x.
     */
    private int horizontalSections;

    /**
     * Only the first entry is read, for its lower and upper range when flagging out-of-bounds
     * points.
     */
    private List<MeasurementInfo> infos;

    /**
     * Value mapped to the bottom axis at y 110 dp, while highestValue maps to y 20 dp.
     */
    private float lowestValue;

    private float highestValue;

    private Paint fontPaintLeftAxis;

    /**
     * Height of one band in dp, 93 / verticalSections in integer division, so 18 for 5 sections.
     */
    private float verticalGap;

    private ImageView marker;

    /**
     * Recording of the last full draw; onDraw replays it on every pass and re-records it only when
     * redrawPicture is set.
     */
    private Picture cachedPicture = new Picture();

    /**
     * Pulses the marker between 90% and 65% scale around its centre, reversing without end;
     * onLayout restarts it.
     */
    private ScaleAnimation scaleAnimator;


    /**
     * Left x in dp of the day being drawn or prepared, written by both onDraw and preparePoints.
     */
    private int offsetLeft = 0;

    /**
     * Number of entries in sortedDays; it fixes the measured width and caps the viewport.
     */
    public int numberOfDays = 0;
    /**
     * Set by the setters so the next onDraw re-records cachedPicture.
     */
    boolean redrawPicture = false;

    private List<SectionChangeListener> sectionChangeListener = new ArrayList<SectionChangeListener>();
    private List<SelectedPointListener> selectedPointListener = new ArrayList<SelectedPointListener>();


    GestureDetector gestureDetector;

    /**
     * Finger distance in dp when the second finger went down.
     */
    float oldDist = 1f;

    /**
     * Finger offset vector taken when the second finger went down; its x is the base of the zoom
     * ratio.
     */
    PointF oldDistPoint = new PointF();

    /**
     * Last zoom value that changed the section count; only a zoom step assigns it, so a new pinch
     * is compared against the value left by the previous one.
     */
    private float oldScale = 0.0f;
    /**
     * Touch modes: DRAG after one finger down, ZOOM after a second finger lands more than 10 dp
     * away, NONE when a pointer goes up.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;


    private int scrolledX = 0;

    /**
     * Index in sortedDays of the day at the left edge of the scroll.
     */
    private int leftestDayDisplayed = 0;

    /**
     * Half-open day range [left, right) that onDraw and preparePoints cover, set by
     * adjustViewPort.
     */
    private int viewPortOuterLeftDay = 0;
    private int viewPortOuterRightDay = 0;

    /**
     * Start region for mid spacing calculations
     */

    PointF start = new PointF();
    PointF mid = new PointF();
    String textToDraw;
    int textWidth = 0;
    int mAscent = 0;
    boolean sectionChanged = false;
    boolean dataProviderChanged = false;
    boolean dayChanged = false;
    boolean boundsChanged = false;
    /**
     * Selected point; set by a tap, moved by preparePoints onto the new point for the same
     * Measurement, and cleared by setDataProvider.
     */
    private ValuePoint markedPoint;

    /**
     * Each constructor creates the marker before initComponentAndPaintTools, which adds it as the
     * view's child.
     */
    public DayGrid(Context context) {
        super(context);
        marker = new ImageView(context);
        initComponentAndPaintTools(context);
    }

    public DayGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker = new ImageView(context, attrs);
        initComponentAndPaintTools(context);
    }

    public DayGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        marker = new ImageView(context);
        initComponentAndPaintTools(context);
    }

    /**
     * Sets up density, the marker child, touch handling, paints, drawables, the marker animation
     * and a first viewport; onDraw and the layout methods depend on what it creates.
     */
    private void initComponentAndPaintTools(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

        addView(marker);


        // ViewGroup skips onDraw by default; clearing this flag lets the grid draw.
        setWillNotDraw(false);


        /**
         * Handle TOUCH
         */

        setOnTouchListener(new OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {

                logger.debug("Touch");


                // Handle touch events here...
                logger.debug("mode=DRAG");
                // Masking keeps only the action code, so a second finger's down or up arrives as
                // ACTION_POINTER_DOWN or ACTION_POINTER_UP whatever its pointer index.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        start.set(rdens(event.getX()), rdens(event.getY()));
                        logger.debug("mode=DRAG");
                        mode = DRAG;
                        break;
                    case MotionEvent.ACTION_UP:
                        logger.debug("mode=UP");

                        // On release the point within 15 dp is selected; releasing over nothing,
                        // or over the point already marked, leaves the selection as it is.
                        ValuePoint foundPoint = searchForPoint(event);

                        if (foundPoint != null && markedPoint != foundPoint) {
                            setMarkedPoint(foundPoint);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        logger.debug("mode=NONE");
                        mode = NONE;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Keeps the scrolling parent from taking over the gesture once a second
                        // finger is down.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        oldDist = spacing(event);
                        oldDistPoint = spacingPoint(event);
                        logger.debug("oldDist=" + oldDist);
                        // A pinch that starts with the fingers 10 dp apart or closer never enters
                        // ZOOM.
                        if (oldDist > 10f) {
                            midPoint(mid, event);
                            mode = ZOOM;
                            logger.debug("mode=ZOOM");
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:

                        if (mode == ZOOM) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                            PointF newDist = spacingPoint(event);
                            logger.debug("newDist=" + newDist);
                            float[] old = new float[9];
                            logger.debug("x=" + old[0] + ":&:" + old[2]);
                            logger.debug("y=" + old[4] + ":&:" + old[5]);


                            // The ratio uses only the horizontal finger offset. Spreading gives a
                            // value above 1 (100 dp to 200 dp gives 2), while pinching in turns
                            // into a value of zero or below (100 to 50 gives 0.5, then -5), so the
                            // sign picks the direction.
                            float scalex = Math.abs((newDist.x) / (oldDistPoint.x));
                            if (scalex < 1) {
                                scalex = scalex * (-10);
                            }
                            logger.debug("Zooming with SCALE" + scalex);
                            logger.debug("Oldscale is " + oldScale);
                            // A step happens only when the value moves at least 1 from the last
                            // stepping value: from oldScale 0, a ratio of 2 adds a section, 2.5
                            // does nothing, and 3 adds another.
                            if (Math.abs(oldScale - scalex) >= 1) {
                                oldScale = scalex;
                                logger.debug("Within the if");
                                if (oldScale > 0) {
                                    //Zoom in

                                    setHorizontalSections(horizontalSections + 1);
                                } else {
                                    //Zoom out
                                    setHorizontalSections(horizontalSections - 1);
                                }
                            }
                        }

                        break;
                }
                // Consumes every event so the later actions of the gesture keep arriving here.
                return true;
            }
        });


        /**
         * PREPARE ALL THE DRAWING TOOLS
         */

        fontPaintLeftAxis = new Paint();
        fontPaintLeftAxis.setAntiAlias(true);
        // Label size follows the user's font scale through scaledDensity.
        fontPaintLeftAxis.setTextSize(11 * fontDensity);
        fontPaintLeftAxis.setARGB(255, 112, 112, 112);
        fontPaintLeftAxis.setTextAlign(Align.LEFT);

        bottomAxisPaint = new Paint();
        bottomAxisPaint.setARGB(255, 112, 112, 112);
        bottomAxisPaint.setStrokeWidth(density);
        bottomAxisPaint.setStyle(Style.STROKE);

        horizontalLinesPaint = new Paint();
        horizontalLinesPaint.setARGB(255, 231, 231, 231);
        horizontalLinesPaint.setStrokeWidth(density);
        horizontalLinesPaint.setStyle(Style.STROKE);

        verticalLinesPaint = new Paint();
        verticalLinesPaint.setARGB(255, 209, 209, 209);
        verticalLinesPaint.setStyle(Style.STROKE);
        verticalLinesPaint.setStrokeWidth(density);
        // A 1-on, 1-off dash gives the dotted section dividers.
        verticalLinesPaint.setPathEffect(new DashPathEffect(new float[]{1, 1}, 0));

        rightDottedLinePaint = new Paint();
        rightDottedLinePaint.setARGB(255, 102, 102, 102);
        rightDottedLinePaint.setStyle(Style.STROKE);
        rightDottedLinePaint.setStrokeWidth(density);
        rightDottedLinePaint.setPathEffect(new DashPathEffect(new float[]{1, 1}, 0));

        rightSolidLinePaint = new Paint();
        rightSolidLinePaint.setARGB(255, 217, 217, 217);
        rightSolidLinePaint.setStrokeWidth(density);
        rightSolidLinePaint.setStyle(Style.STROKE);

        pointConnectorPaint = new Paint();
        pointConnectorPaint.setARGB(255, 0, 143, 211);
        pointConnectorPaint.setAntiAlias(true);
        pointConnectorPaint.setStyle(Style.STROKE);
        pointConnectorPaint.setStrokeWidth(density);


        /**
         * Default value for vertical sections
         */
        verticalSections = 5;
        // CONTINUE BY SETTING THE DEFAULT VALUES
        verticalGap = Math.abs(93 / verticalSections);

        horizontalSections = DEFAULT_HORIZONTAL_SECTIONS;

        blueCircle = getResources().getDrawable(R.drawable.bluecircle);
        redCircle = getResources().getDrawable(R.drawable.redcircle);

        blueAnimatedMarkerCircle = getResources().getDrawable(R.drawable.scrubber_control_pressed_holo);
        redAnimatedMarkerCircle = getResources().getDrawable(R.drawable.red_scrubber_control_pressed_holo);

        marker.setImageDrawable(blueAnimatedMarkerCircle);

        scaleAnimator = new ScaleAnimation(0.9f, 0.65f, 0.9f, 0.65f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimator.setDuration(1000);
        scaleAnimator.setRepeatCount(Animation.INFINITE);
        scaleAnimator.setRepeatMode(Animation.REVERSE);

        // Sets a first window; with no data numberOfDays is 0, so the range is empty.
        adjustViewPort();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.scale(1.0f, 1.0f);


        // Only a flagged pass re-records; every other pass just replays the stored picture.
        if (redrawPicture) {

            redrawPicture = false;
            cachedCanvas = cachedPicture.beginRecording(getWidth(), getHeight());

            // With no data, nothing is drawn in this pass.
            if (dataProvider == null || dataProvider.isEmpty()) {
                return;

            }

            offsetLeft = 0;

            // Draw only the days inside or around viewport
            for (int i = viewPortOuterLeftDay; i < viewPortOuterRightDay; i++) {

                // Each day starts at its index times the day width, so day 2 at 4 sections starts
                // at 320 dp.
                offsetLeft = i * DEFAULT_SECTION_WIDTH * horizontalSections;

                fmt = DateTimeFormat.longDate();
                fmt = fmt.withLocale(Locale.getDefault());
                // The label is the day's timestamp formatted as a long date in the default locale.
                drawDayField(cachedCanvas, fmt.print(new DateTime(sortedDays.get(i).getTimestamp())), offsetLeft, false);
            }

            // Lines and points are drawn after all grids and labels, so they lie on top.
            drawLinesAndPoints(cachedCanvas);

            cachedPicture.endRecording();
        }

        canvas.drawPicture(cachedPicture);
    }


    protected void drawDayField(Canvas canvas, String day, int offsetLeft, Boolean drawIntervallDivider) {

        // Builds the grid for this section count the first time it is needed.
        if(cachedDayFieldBitmapHashMap.get("" + horizontalSections) == null) {
            createDayFieldBitmap(horizontalSections, verticalSections, verticalGap);
        }


        // The bitmap goes at the day's left edge in pixels, at the top of the view.
        canvas.drawBitmap(cachedDayFieldBitmapHashMap.get("" + horizontalSections), dens(offsetLeft), 0, null);

        String textToDraw = day;

        textWidth = 0;
        mAscent = 0;
        textWidth = (int) fontPaintLeftAxis.measureText(textToDraw);
        mAscent = (int) fontPaintLeftAxis.ascent();
        // CENTER THE TEXT IN THE SECTION
        int rightOffset = horizontalSections * DEFAULT_SECTION_WIDTH + offsetLeft - 1;
        // Centre x is half of (day width − 1) plus the day's left edge, less half the label width:
        // at 4 sections that half is 79 dp in. The baseline is lowered by half the ascent, which
        // is negative, so the label sits near y 127 dp, below the 112 dp grid.
        canvas.drawText(textToDraw, dens((rightOffset - offsetLeft) / 2 + offsetLeft - textWidth / 2),
                dens(127 - mAscent / 2), fontPaintLeftAxis);


    }

    /**
     * Converts dp to pixels, truncating toward zero: at density 2, 39.7 becomes 79.
     */
    private static int dens(int source) {
        return (int) (density * source);
    }

    private static int dens(float source) {
        return (int) (density * source);
    }

    /**
     * Converts pixels back to dp, truncating; a zero density returns the input unchanged.
     */
    private static int rdens(int source) {
        return density != 0 ? (int) (source / density) : source;
    }

    private static int rdens(float source) {
        return density == 0 ? (int) source : (int) (source / density);
    }

    /**
     * Connects each point to the next one in set order, then draws a circle on each; nothing is
     * drawn unless at least two points exist.
     */
    private void drawLinesAndPoints(Canvas canvas) {


        if (valuePoints != null && valuePoints.size() > 1) {
            // Line every Point to its next

            for (ValuePoint p : valuePoints) {
                p1 = p;

                p2 = valuePoints.higher(p);

                if (p2 != null) {
                    // A segment is kept when its end point's day lies in the viewport, counting
                    // the right bound here; the start point is not checked.
                    if (determineDayOfGivenXCoord((int) p2.x) <= viewPortOuterRightDay && determineDayOfGivenXCoord((int) p2.x) >= viewPortOuterLeftDay) {
                        // Both ends are drawn 2 dp left of the points' x.
                        canvas.drawLine(dens(p1.x - 2), dens(p1.y), dens(p2.x - 2), dens(p2.y), pointConnectorPaint);
                    }
                }
            }

            for (ValuePoint point : valuePoints) {
                if (determineDayOfGivenXCoord((int) point.x) <= viewPortOuterRightDay && determineDayOfGivenXCoord((int) point.x) >= viewPortOuterLeftDay) {
                    // Red for values outside the first info's range, blue otherwise; each circle
                    // is a 10 dp square centred on the point.
                    if (point.isOutOfBounds()) {

                        redCircle.setBounds(new Rect(dens(point.x - 5), dens(point.y - 5), dens(point.x + 5), dens(point.y + 5)));
                        redCircle.draw(canvas);
                    } else {
                        blueCircle.setBounds(new Rect(dens(point.x - 5), dens(point.y - 5), dens(point.x + 5), dens(point.y + 5)));
                        blueCircle.draw(canvas);
                    }
                }
            }
        }
    }

    /**
     * Draws one day's grid into a new bitmap of (40 dp in pixels × sections) by 112 dp and caches
     * it under the section count; does nothing while isRefreshingBitmap is false.
     */
    private static void createDayFieldBitmap(int horizontalSections, int verticalSections, float verticalGap) {

        if (isRefreshingBitmap) {
            cachedDayFieldBitmapHashMap.put("" + horizontalSections, Bitmap.createBitmap(dens(DEFAULT_SECTION_WIDTH) * horizontalSections, dens(112), Bitmap.Config.ARGB_8888));
            Canvas canvas = new Canvas(cachedDayFieldBitmapHashMap.get("" + horizontalSections));

            int i;
            // Vertical dividers between the sections of a day
            for (i = 1; i < horizontalSections; i++) {
                // Dotted dividers one pixel left of each inner section boundary, so 4 sections
                // give three dividers.
                canvas.drawLine(dens(DEFAULT_SECTION_WIDTH) * (i) - 1, dens(1), dens(DEFAULT_SECTION_WIDTH) * (i) - 1, dens(111), verticalLinesPaint);

                // Short tick below the axis at each section divider
                canvas.drawLine(dens(i * DEFAULT_SECTION_WIDTH - 1), dens(111), dens(i * DEFAULT_SECTION_WIDTH - 1), dens(116), bottomAxisPaint);
            }

            // The day's right edge is drawn solid, then dotted over it in a darker grey.
            canvas.drawLine(dens(horizontalSections * DEFAULT_SECTION_WIDTH - 1), dens(1), dens(horizontalSections * DEFAULT_SECTION_WIDTH - 1),
                    dens(111), rightSolidLinePaint);
            canvas.drawLine(dens(horizontalSections * DEFAULT_SECTION_WIDTH - 1), dens(1), dens(horizontalSections * DEFAULT_SECTION_WIDTH - 1),
                    dens(111), rightDottedLinePaint);


            // Horizontal lines
            for (i = 1; i <= verticalSections; i++) {
                // Band lines climb from the axis at 110 − i × gap dp; with gap 18 they sit at 92,
                // 74, 56, 38 and 20, the same y that preparePoints gives values at 20%, 40%, 60%,
                // 80% and 100% of the range.
                canvas.drawLine(0, dens(111 - i * (verticalGap) - 1), dens(DEFAULT_SECTION_WIDTH * horizontalSections - 2),
                        dens(111 - i * (verticalGap) - 1), horizontalLinesPaint);
            }


            // Bottom axis at 110 dp, the y of lowestValue.
            canvas.drawLine(0, dens(110), dens(DEFAULT_SECTION_WIDTH * horizontalSections), dens(110), bottomAxisPaint);


            isRefreshingBitmap = false;
        }
    }

    /**
     * Places every measurement of days [leftestDay, lastDay) as a ValuePoint; flushPoints discards
     * earlier points first, otherwise new points are merged into the existing set.
     */
    private void preparePoints(int horizontalSections, int leftestDay, int lastDay, boolean flushPoints) {

        int xWidth = horizontalSections * DEFAULT_SECTION_WIDTH;

        int hours;
        int minutes;
        boolean markedPointAdjusted = false;
        if (flushPoints) valuePoints = null;
        // Iterate over days
        for (int i = leftestDay; i < lastDay; i++) {

            // Writes the shared offsetLeft field with this day's left edge.
            offsetLeft = i * DEFAULT_SECTION_WIDTH * horizontalSections;

            if (mapOfDays.get(sortedDays.get(i)) != null) {

                // Now calculate point location for each Item in the given Day
                for (Measurement item : mapOfDays.get(sortedDays.get(i))) {
                    measurementDate = new DateTime(item.getTimestamp());

                    hours = measurementDate.getHourOfDay();
                    minutes = measurementDate.getMinuteOfHour();

				    /*
				     * X-VALUES
				     */

                    float XRatio = ((float) (hours * 60 + minutes) / (float) 1440);

                    // x is the day's left edge plus its share of the day by minutes since
                    // midnight, minus 1: 06:00 is 360/1440 = 0.25, so day 2 at 4 sections gives
                    // 320 + 40 − 1 = 359 dp. Seconds are ignored, and the hour comes from the
                    // DateTime's default time zone.
                    float xCoord = offsetLeft + xWidth * XRatio - 1;

				    /*
				     * Y-VALUES
				     */

                    float yHeight = verticalGap * verticalSections;
                    // y runs from 110 dp at lowestValue up to 20 dp at highestValue: with gap 18
                    // and 5 bands, a value halfway gives 19 + 90 − 45 + 1 = 65. Equal bounds make
                    // the ratio NaN or infinite, and values outside the bounds land outside that
                    // band.
                    float yRatio = (float) (item.getValue() - lowestValue) / (highestValue - lowestValue);
                    float yCoord = 19 + yHeight - (yHeight * yRatio) + 1;


                    if (valuePoints == null) {
                        valuePoints = new TreeSet<ValuePoint>();
                    }

                    ValuePoint newPoint = new ValuePoint(xCoord, yCoord, item);

                    // Only the first MeasurementInfo is consulted; with no infos, no point is
                    // flagged.
                    if (infos != null && (item.getValue() < infos.get(0).getLowerRange() || item.getValue() > infos.get(0).getUpperRange())) {
                        newPoint.setOutOfBounds(true);
                    }

                    // Matches by Measurement identity so the selection follows its point across
                    // recomputation.
                    if (markedPoint != null && markedPoint.getForValue() == item) {
                        markedPoint = newPoint;
                        markedPointAdjusted = true;
                    }

                    // TreeSet membership uses the ValuePoint ordering, so a point that compares
                    // equal to one already stored is not added.
                    if (!valuePoints.contains(newPoint)) valuePoints.add(newPoint);

                }

                if (markedPoint != null && !markedPointAdjusted) {
                    measurementDate = new DateTime(markedPoint.getForValue().getTimestamp());

                    hours = measurementDate.getHourOfDay();
                    minutes = measurementDate.getMinuteOfHour();

				    /*
				     * X-VALUES
				     */

                    float XRatio = ((float) (hours * 60 + minutes) / (float) 1440);

                    float xCoord = xWidth * XRatio;


                }

            }

        }
    }

    /**
     * Returns the first point, in set order, within 15 dp of the touch, comparing squared
     * distances strictly below 225; touch coordinates are converted to dp first.
     */
    private ValuePoint searchForPoint(MotionEvent event) {

        logger.debug("PointSearching: " + event.getX() + " " + event.getY());
        int radius = 15;

        int x = rdens(event.getX());
        int y = rdens(event.getY());

        // No points exist before data has been set
        if (valuePoints == null) {
            return null;
        }

        ValuePoint item;
        for (Iterator<ValuePoint> iterator = valuePoints.iterator(); iterator.hasNext(); ) {
            item = iterator.next();

            if (Math.pow(x - item.x, 2) + Math.pow(y - item.y, 2) < Math.pow(radius, 2)) {
                return item;
            }
        }

        return null;

    }


    public Map<MeasurementTimeframe, Map<ChartDay, List<Measurement>>> getDataProvider() {
        return dataProvider;
    }

    /**
     * Flattens every timeframe's days into sortedDays and mapOfDays and sorts the days. It then
     * clears the selection, recomputes the viewport and the points from scratch, and requests a
     * redraw.
     */
    public void setDataProvider(Map<MeasurementTimeframe, Map<ChartDay, List<Measurement>>> dataProvider) {
        this.dataProvider = dataProvider;

        /*
         * Map all days of all timeframes to a single sorted list
         */

        if (dataProvider != null && !dataProvider.isEmpty()) {

            sortedDays = new ArrayList<ChartDay>();
            mapOfDays = new HashMap<ChartDay, List<Measurement>>();
            // A day key equal to one already seen is listed again in sortedDays, while mapOfDays
            // keeps the list put last.
            for (Entry<MeasurementTimeframe, Map<ChartDay, List<Measurement>>> rangeEntry : dataProvider.entrySet()) {

                for (Entry<ChartDay, List<Measurement>> valueDayEntry : rangeEntry.getValue().entrySet()) {

                    sortedDays.add(valueDayEntry.getKey());
                    mapOfDays.put(valueDayEntry.getKey(), valueDayEntry.getValue());
                }
            }

            numberOfDays = sortedDays.size();
            // Sorting uses ChartDay's natural ordering, which fixes each day's index and so its x
            // position.
            Collections.sort(sortedDays);
        }
        // Null or empty input leaves sortedDays, mapOfDays and numberOfDays as they were, but the
        // selection is still cleared and onDraw then draws nothing.
        markedPoint = null;
        dataProviderChanged = true;
        // The viewport must follow the new numberOfDays before points are prepared for it.
        adjustViewPort();
        preparePoints(horizontalSections, viewPortOuterLeftDay, viewPortOuterRightDay, true);
        redrawPicture = true;
        invalidate();
    }

    public int getVerticalSections() {
        return verticalSections;
    }

    public List<MeasurementInfo> getInfos() {
        return infos;
    }

    public void setInfos(List<MeasurementInfo> infos) {
        this.infos = infos;

    }


    /**
     * Recomputes the band height, drops the cached grid for the current section count and rebuilds
     * the points; zero throws ArithmeticException in the integer division.
     */
    public void setVerticalSections(int verticalSections) {

        this.verticalSections = verticalSections;
        verticalGap = Math.abs(93 / verticalSections);

        cachedDayFieldBitmapHashMap.remove("" + horizontalSections);
        isRefreshingBitmap = true;
        sectionChanged = true;
        preparePoints(horizontalSections, viewPortOuterLeftDay, viewPortOuterRightDay, true);
        requestLayout();
        redrawPicture = true;
        invalidate();

    }

    public int getHorizontalSections() {
        return horizontalSections;
    }

    /**
     * Values outside 4 to 24 are ignored without notice. Listeners hear the new count before the
     * viewport and points are updated, and requestLayout follows because the measured width
     * depends on the count.
     */
    public void setHorizontalSections(int horizontalSections) {


        if (horizontalSections <= 24 && horizontalSections >= DayGrid.DEFAULT_HORIZONTAL_SECTIONS) {
            this.horizontalSections = horizontalSections;


            for (SectionChangeListener listener : sectionChangeListener) {
                listener.onSectionChange(this, this.getVerticalSections(), this.horizontalSections);
            }
            // A cached bitmap for the new count is reused if present; the flag lets a missing one
            // be built.
            isRefreshingBitmap = true;
            redrawPicture = true;
            sectionChanged = true;
            adjustViewPort();
            preparePoints(horizontalSections, viewPortOuterLeftDay, viewPortOuterRightDay, true);
            invalidate();

            requestLayout();

        }
    }

    public float getLowestValue() {
        return lowestValue;
    }

    /**
     * Changes the value shown at the bottom axis and repositions every point.
     */
    public void setLowestValue(float lowestValue) {
        this.lowestValue = lowestValue;
        boundsChanged = true;
        preparePoints(horizontalSections, viewPortOuterLeftDay, viewPortOuterRightDay, true);
        redrawPicture = true;
        invalidate();

        requestLayout();
    }

    public float getHighestValue() {
        return highestValue;
    }

    public void setHighestValue(float highestValue) {
        this.highestValue = highestValue;
        boundsChanged = true;
        preparePoints(horizontalSections, viewPortOuterLeftDay, viewPortOuterRightDay, true);
        redrawPicture = true;
        invalidate();

        requestLayout();
    }

    public int getScrolledX() {
        return scrolledX;
    }

    /**
     * Maps a scroll offset to the day under it and reloads the viewport only when that day
     * changes: at 4 sections, offsets 0 to 159 are day 0 and 160 starts day 1.
     */
    public void setScrolledX(int scrolledX) {
        if (scrolledX != this.scrolledX) {
            this.scrolledX = scrolledX;
            int actualLeftestDay = determineDayOfGivenXCoord(scrolledX);

            if (actualLeftestDay != leftestDayDisplayed) {
                setLeftestDayDisplayed(actualLeftestDay);
            }
        }
    }


    public int getLeftestDayDisplayd() {
        return leftestDayDisplayed;
    }


    public void setLeftestDayDisplayed(int leftestDayDisplayed) {

        this.leftestDayDisplayed = leftestDayDisplayed;
        // Repaint layout after this day
        redrawPicture = true;
        dayChanged = true;
        adjustViewPort();
        // Points are not flushed here, so points of days scrolled past stay in valuePoints and
        // points of newly covered days are added.
        preparePoints(horizontalSections, viewPortOuterLeftDay, viewPortOuterRightDay, false);

        invalidate();
    }

    public ValuePoint getMarkedPoint() {
        return markedPoint;
    }

    /**
     * Tells listeners the new and the previous measurement (null when nothing was marked) before
     * storing the point, then picks the marker colour; requestLayout makes onLayout move the
     * marker. A null argument is ignored.
     */
    private void setMarkedPoint(ValuePoint markedPoint) {

        if (markedPoint != null) {

            marker.clearAnimation();

            for (SelectedPointListener listener : selectedPointListener) {
                listener.onSelectedValueChange(markedPoint.getForValue(), this.markedPoint == null ? null : this.markedPoint.getForValue());
            }

            this.markedPoint = markedPoint;


            if (markedPoint.isOutOfBounds()) {
                marker.setImageDrawable(redAnimatedMarkerCircle);
            } else {
                marker.setImageDrawable(blueAnimatedMarkerCircle);
            }
            requestLayout();

        }
    }

    /**
     * Determine the space between the first two fingers
     */

    private float spacing(MotionEvent event) {
        // Distance between pointers 0 and 1 in dp; each axis is truncated to whole dp before
        // squaring.
        float x = rdens(event.getX(0) - event.getX(1));
        float y = rdens(event.getY(0) - event.getY(1));
        return FloatMath.sqrt(x * x + y * y);
    }


    private PointF spacingPoint(MotionEvent event) {
        PointF f = new PointF();
        // Offset from pointer 1 to pointer 0 in dp; only x feeds the zoom ratio.
        f.x = rdens(event.getX(0) - event.getX(1));
        f.y = rdens(event.getY(0) - event.getY(1));
        return f;
    }

    /**
     * Calculate the mid point of the first two fingers
     */

    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(rdens(x / 2), rdens(y / 2));
    }

    private int determineDayOfGivenXCoord(int x) {
        int widthOfSingleDay = horizontalSections * DEFAULT_SECTION_WIDTH;
        // Integer division by the day width gives the day index, so x 359 at 4 sections is day 2.
        return x / widthOfSingleDay;
    }

    /**
     * The window starts one day before the leftmost visible day, clamped at 0, and spans eight
     * days capped at numberOfDays: leftmost day 5 gives days 4 to 11, and leftmost day 1 gives
     * days 0 to 7.
     */
    public void adjustViewPort() {
        int outerLeft = getLeftestDayDisplayd() - 1;
        if (leftestDayDisplayed <= 1) {
            outerLeft = 0;
        }
        viewPortOuterLeftDay = outerLeft;

        int rightDay = outerLeft + 8;
        if (rightDay >= numberOfDays) rightDay = numberOfDays;
        viewPortOuterRightDay = rightDay;
    }


    /**
     * Event listeners
     */

    public void addSectionChangeListener(SectionChangeListener listener) {
        // Adding a listener that is already registered has no effect.
        if (!sectionChangeListener.contains(listener)) {
            sectionChangeListener.add(listener);
        }
    }

    public void removeSectionChangeListener(SectionChangeListener listener) {
        if (sectionChangeListener.contains(listener)) {
            sectionChangeListener.remove(listener);
        }
    }

    public void addSelectedPointChangeListener(SelectedPointListener listener) {
        if (!selectedPointListener.contains(listener)) {
            selectedPointListener.add(listener);
        }
    }

    public void removeSelectedPointChangeListener(SelectedPointListener listener) {
        if (selectedPointListener.contains(listener)) {
            selectedPointListener.remove(listener);
        }
    }

    /**
     * The marker is the only child measured, at its drawable's intrinsic size. Width covers every
     * day plus a 15 dp margin, so 3 days at 4 sections give 495 dp; height is fixed at 144 dp.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


        int count = getChildCount();


        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);



            if (child == marker) {
                // Measure the marker
                child.measure(blueAnimatedMarkerCircle.getIntrinsicWidth(), blueAnimatedMarkerCircle.getIntrinsicHeight());

            }

        }

        setMeasuredDimension(dens(numberOfDays * (horizontalSections * DEFAULT_SECTION_WIDTH) + 15), dens(144));
    }

    /**
     * Centres the marker on the selected point and restarts its pulse; with nothing selected, the
     * marker is not moved.
     */
    @Override
    protected void onLayout(boolean b, int left, int Top, int right, int Bottom) {
        if (markedPoint != null) {
            marker.layout(dens(markedPoint.x) - marker.getMeasuredWidth() / 2,
                    dens(markedPoint.y) - marker.getMeasuredHeight() / 2,
                    dens(markedPoint.x + marker.getMeasuredWidth() / 2),
                    dens(markedPoint.y + marker.getMeasuredHeight() / 2));
            marker.startAnimation(scaleAnimator);
        }
    }


}
