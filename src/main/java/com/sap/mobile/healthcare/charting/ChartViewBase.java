package com.sap.mobile.healthcare.charting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Picture;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.charting.listeners.SectionChangeListener;
import com.sap.mobile.healthcare.charting.listeners.SelectedPointListener;
import com.sap.mobile.healthcare.charting.util.ChartDay;
import com.sap.mobile.healthcare.charting.vo.ChartPoint;
import com.sap.mobile.healthcare.charting.vo.PointWithValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableSet;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Superclass for drawing charts. It handles basic chart layout (like day
 * fields, points, marker, lines between two points, etc).
 */
public class ChartViewBase extends ViewGroup {

	/**
	 * Width of a single horizontal section before density scaling
	 */
	public static final int DEFAULT_SECTION_WIDTH = 40;

	/**
	 * Default value for displaying units (i.e. days) horizontally
	 */
	public static final int DEFAULT_HORIZONTAL_SECTIONS = 4;

	/**
	 * Touch state used for pinch detection
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private PointF oldDistPoint = new PointF();
	private float oldScale = 0;

	/**
	 * Reference to touch-modes
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	/**
	 * Various internally used objects
	 */
	PointWithValue p1;
	PointWithValue p2;
	private int mode = NONE;
	private Paint fontPaintLeftAxis;
	/**
	 * These paints are static, so each new instance replaces them with paints scaled to its own
	 * density, and that affects every instance.
	 */
	private static Paint rightDottedLinePaint;
	private static Paint rightSolidLinePaint;
	private static Paint verticalLinesPaint;
	private static Paint horizontalLinesPaint;
	private static Paint bottomAxisPaint;
	private Canvas cachedCanvas;
	private Picture cachedPicture;
	/**
	 * The static cache is shared by every chart instance. Creating any new chart clears it for all
	 * of them.
	 */
	private static Map<String, Bitmap> cachedDayFieldBitmapHashMap = new HashMap<String, Bitmap>();
	private static DateTimeFormatter fmt;
	private int numberOfDays = 0;
	private boolean redrawPicture = false;
	private boolean isRefreshingBitmap = true;

	private List<Map<ChartDay, List<ChartMeasurement>>> dataProvider;
	private int scrolledX = 0;
	private int leftmostDayDisplayed = 0;
	int offsetLeft = 0;
	int viewPortOuterLeftDay = 0;
	int viewPortOuterRightDay = 0;

	/**
	 * flags which indicate whether chart components have changed
	 */
	private boolean sectionChanged = false;
	private boolean dataProviderChanged = false;
	private boolean dayChanged = false;
	private boolean boundsChanged = false;

	/**
	 * Density and scaledDensity values will be applied while drawing all
	 * components to fit each screen resolution
	 */
	private float density = 1.0f;
	private float fontDensity = 1.0f;

	/**
	 * Parameters for X axis (days/ time)
	 */
	int horizontalSections;

	/**
	 * Parameters for Y axis
	 */
	int verticalSections;
	protected float verticalGap;
	Map<String, ChartMeasurementInfo> infos;

	/**
	 * Vertical Y axis bounds
	 */
	float lowestValue;
	float highestValue;

	List<ChartDay> sortedDays;
	Map<ChartDay, List<ChartMeasurement>> mapOfDays;
	NavigableSet<PointWithValue> valuePoints;
	DateTime measurementDate;

	/**
	 * a marker which points to a single measurement which it wraps around, like
	 * an t-shirt label
	 */
	PointWithValue markedPoint;
	private View marker[];

	/**
	 * a class which takes care of drawing markers and position them on a chart
	 * (in-/out of valid bounds).
	 */
	private MarkerDrawingAndPositioning markerDrawingAndPositioning;
	private List<SectionChangeListener> sectionChangeListener = new ArrayList<SectionChangeListener>();
	private List<SelectedPointListener> selectedPointListener = new ArrayList<SelectedPointListener>();

	/**
	 * Objects for preparing received data to show up more properly later on
	 * screen
	 */
	private PointPreparation pointPreparator;

	/**
	 * Class which contains functionality for drawing points and its connecting
	 * paths
	 */
	private PointsAndLineDrawing pointsAndLineDrawing;

	public ChartViewBase(Context context) {
		super(context);
		// Initialisation is skipped in the layout editor, so paints, the cache and the touch
		// handling are absent there.
		if (!isInEditMode())
			initComponentAndPaintTools(context);
	}

	public ChartViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode())
			initComponentAndPaintTools(context);
	}

	public ChartViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode())
			initComponentAndPaintTools(context);
	}

	/**
	 * returns an instance of marker drawing and positioning class
	 * 
	 * @return MarkerDrawingAndPositioning
	 */
	public MarkerDrawingAndPositioning getMarkerDrawingAndPositioning() {
		return markerDrawingAndPositioning;
	}

	/**
	 * sets an instance of marker drawing and positioning class, which defines
	 * the basic marker functionality and appearance
	 * 
	 * @param markerDrawingAndPositioning
	 *            MarkerDrawingAndPositioning
	 */
	public void setMarkerDrawingAndPositioning(
			MarkerDrawingAndPositioning markerDrawingAndPositioning) {
		this.markerDrawingAndPositioning = markerDrawingAndPositioning;
		// Every call adds the marker's views again as children, so setting a second instance
		// leaves the old markers attached.
		this.marker = markerDrawingAndPositioning.getMarker(this.getContext());
		for (int i = 0; i < marker.length; i++) {
			addView(marker[i]);
		}
		this.requestLayout();		
	}

	/**
	 * returns an instance of class for drawing points and line
	 * 
	 * @return PointAndLineDrawing
	 */
	public PointsAndLineDrawing getPointsAndLineDrawing() {
		return pointsAndLineDrawing;
	}

	/**
	 * sets an instance of a class for drawing points and line
	 * 
	 * @param pointsAndLineDrawing
	 *            PointAndLineDrawing
	 */
	public void setPointsAndLineDrawing(PointsAndLineDrawing pointsAndLineDrawing) {
		this.pointsAndLineDrawing = pointsAndLineDrawing;
		this.redrawPicture = true;
		this.invalidate();
	}

	/**
	 * initializes components and all necessary objects (as paint objects for
	 * canvas drawing, etc) for preparing actual plot painting
	 * 
	 * @param context
	 */
	private void initComponentAndPaintTools(Context context) {
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		cachedPicture = new Picture();
		// clearMap refers to the same map as the static cache, so clear() empties it before the
		// loop. The loop then has no entries, and the old bitmaps are dropped without being
		// recycled.
		Map<String, Bitmap> clearMap = cachedDayFieldBitmapHashMap;
		cachedDayFieldBitmapHashMap.clear();
		for (Entry<String, Bitmap> entry : clearMap.entrySet()) {
			((Bitmap) entry.getValue()).recycle();
		}

		density = context.getResources().getDisplayMetrics().density;
		fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

		// Initial paint
		setWillNotDraw(false);
		setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					getParent().requestDisallowInterceptTouchEvent(true);

					oldDist = spacing(event);
					oldDistPoint = ChartViewBase.this.spacingPoint(event);
					// Zoom starts only when the two fingers are more than 10 px apart. Closer
					// pointers leave the mode as DRAG.
					if (oldDist > 10f) {
						midPoint(mid, event);
						mode = ZOOM;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_UP:
					PointWithValue foundPoint = getMarkerDrawingAndPositioning()
							.searchForPoint(event, valuePoints);
					// Tapping the already marked point does nothing, so listeners fire only when
					// the selection actually changes.
					if (foundPoint != null && foundPoint != markedPoint) {
						setMarkedPoint(foundPoint);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == ZOOM) {
						getParent().requestDisallowInterceptTouchEvent(true);

						PointF newDist = ChartViewBase.this.spacingPoint(event);
						// Scale is the ratio of the horizontal finger spacing to the spacing at
						// pointer-down. Shrinking values are mapped to the negative range, so 0.5
						// becomes -5. oldScale changes only when the value moves by at least 1.
						float scalex = Math.abs(newDist.x / oldDistPoint.x);
						if (scalex < 1) {
							scalex = -10 * scalex;
						}
						if (Math.abs(oldScale - scalex) >= 1) {
							oldScale = scalex;
						}

					}
					break;
				}
				return true;
			}
		});

		fontPaintLeftAxis = new Paint();
		fontPaintLeftAxis.setAntiAlias(true);
		fontPaintLeftAxis.setTextSize(11f * fontDensity);
		fontPaintLeftAxis.setARGB(255, 112, 112, 112);
		fontPaintLeftAxis.setTextAlign(Paint.Align.LEFT);

		// configure bottom axis paint
		bottomAxisPaint = new Paint();
		bottomAxisPaint.setStrokeWidth(1f * density);
		bottomAxisPaint.setARGB(255, 112, 112, 112);
		bottomAxisPaint.setStyle(Style.STROKE);

		// configure horizontal lines paint
		horizontalLinesPaint = new Paint();
		horizontalLinesPaint.setARGB(255, 231, 231, 231);
		horizontalLinesPaint.setStyle(Style.STROKE);
		horizontalLinesPaint.setStrokeWidth(1f * density);

		// configure vertical lines paint
		verticalLinesPaint = new Paint();
		verticalLinesPaint.setARGB(255, 209, 209, 209);
		verticalLinesPaint.setStyle(Style.STROKE);
		verticalLinesPaint.setStrokeWidth(1f * density);
		verticalLinesPaint.setPathEffect(new DashPathEffect(new float[] {
				1.0f, 1.0f }, 0));

		// configure right vertical dotted line paint
		rightDottedLinePaint = new Paint();
		rightDottedLinePaint.setARGB(255, 102, 102, 102);
		rightDottedLinePaint.setStyle(Style.STROKE);
		rightDottedLinePaint.setStrokeWidth(1f * density);
		rightDottedLinePaint.setPathEffect(new DashPathEffect(new float[] {
				1.0f, 1.0f }, 0));

		// configure right vertical line paint
		rightSolidLinePaint = new Paint();
		rightSolidLinePaint.setARGB(255, 217, 217, 217);
		rightSolidLinePaint.setStyle(Style.STROKE);
		rightSolidLinePaint.setStrokeWidth(1f * density);

		this.horizontalSections = DEFAULT_HORIZONTAL_SECTIONS;

		adjustViewPort();
	}

	/**
	 * always forces a software layer, whatever layer type is requested
	 */
	@Override
	@SuppressLint("NewApi")
	public void setLayerType(int layerType, Paint paint) {
		// Every requested layer type is replaced by a software layer, so Picture recording and
		// drawPicture work regardless of the layer type the caller asks for.
		super.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// just draw everything into a canvas.
		canvas.scale(1f, 1f);

		if (redrawPicture) {

			redrawPicture = false;
			// A recording is started before the empty-data check. With no days the empty recording
			// is ended, so the next recording can begin, and nothing is drawn.
			cachedCanvas = cachedPicture.beginRecording(getWidth(), getHeight());

			// mapOfDays is only assigned together with sortedDays, so once sortedDays is non-null
			// this dereference is safe.
			if (sortedDays == null || mapOfDays.isEmpty()) {
				cachedPicture.endRecording();
				return;
			}

			offsetLeft = 0;

			// just draw the day fields, chart parts and slots for all
			// COLUMNS on
			// the current page up to right outer day limit
			for (int x = viewPortOuterLeftDay; x < viewPortOuterRightDay; x++) {
				offsetLeft = x * DEFAULT_SECTION_WIDTH * horizontalSections;

				// set up locale-orientated day format
				fmt = DateTimeFormat.longDate();
				fmt = fmt.withLocale(Locale.getDefault());
				drawDayField(cachedCanvas,
						fmt.print(new DateTime(sortedDays.get(x).getTimestamp())),
						offsetLeft, false);

			}

			// draw connecting lines between each point including those points
			pointsAndLineDrawing.drawLinesAndPoints(cachedCanvas);

			cachedPicture.endRecording();
		}
		canvas.drawPicture(cachedPicture);
	}

	/**
	 * draws data by a specific day
	 * 
	 * @param canvas
	 *            the canvas on which drawing occurs
	 * @param day
	 *            a String representing a date (formatted by locale)
	 * @param offsetLeft
	 *            the left bound at which the day's data begins
	 * @param drawIntervallDivider
	 *            currently not needed
	 */
	protected void drawDayField(Canvas canvas, String day, int offsetLeft, Boolean drawIntervallDivider) {
		// Day-field bitmaps are cached per "horizontalSections/verticalSections" key, so a changed
		// verticalGap with the same section counts reuses the existing bitmap unless
		// isRefreshingBitmap lets createDayFieldBitmap redraw it.
		if (!cachedDayFieldBitmapHashMap.containsKey(horizontalSections + "/" + verticalSections))
			createDayFieldBitmap(horizontalSections, verticalSections, verticalGap);
		canvas.drawBitmap(
				cachedDayFieldBitmapHashMap.get(horizontalSections + "/" + verticalSections),
				dens(offsetLeft), 0, null);

		String textToDraw = day;

		int textWidth = (int) fontPaintLeftAxis.measureText(textToDraw);
		int ascent = (int) fontPaintLeftAxis.ascent();
		// in order to properly position each day field we must determine the
		// outer right bound of its canvas
		int rightDay = offsetLeft + horizontalSections * DEFAULT_SECTION_WIDTH - 1;
		canvas.drawText(
				textToDraw,
				dens((rightDay - offsetLeft) / 2 + offsetLeft) - textWidth / 2,
				dens(127) - ascent / 2,
				fontPaintLeftAxis);
	}

	private void createDayFieldBitmap(int horizontalSections, int verticalSections, float verticalGap) {
		// The bitmap is drawn only while isRefreshingBitmap is set or its key is missing, as after a
		// new chart cleared the shared cache. The section setters set the flag, and the end of this
		// method clears it, so one bitmap is painted per change.
		if (!isRefreshingBitmap && cachedDayFieldBitmapHashMap.containsKey(horizontalSections + "/" + verticalSections))
			return;

		if (!cachedDayFieldBitmapHashMap.containsKey(horizontalSections + "/" + verticalSections)) {
			String key = horizontalSections + "/" + verticalSections;

			Bitmap cachedBitmap = Bitmap.createBitmap(
					dens(horizontalSections * DEFAULT_SECTION_WIDTH),
					dens(117), Config.ARGB_8888);
			cachedDayFieldBitmapHashMap.put(key, cachedBitmap);
		}

		// Drawing goes onto the existing cached bitmap without clearing it first, so new lines are
		// painted over any earlier content for the same key.
		Canvas canvas = new Canvas(
				cachedDayFieldBitmapHashMap.get(horizontalSections + "/" + verticalSections));

		for (int i = 1; i < horizontalSections; i++) {

			// draw single day fields content
			canvas.drawLine(dens(i * DEFAULT_SECTION_WIDTH - 1), dens(1),
					dens(i * DEFAULT_SECTION_WIDTH - 1),
					dens(111), verticalLinesPaint);

			// draw bottom lines
			canvas.drawLine(dens(i * DEFAULT_SECTION_WIDTH - 1), dens(111),
					dens(i * DEFAULT_SECTION_WIDTH - 1),
					dens(116), bottomAxisPaint);
		}

		canvas.drawLine(dens((horizontalSections * DEFAULT_SECTION_WIDTH - 1)),
				dens(1), dens(horizontalSections * DEFAULT_SECTION_WIDTH - 1),
				dens(111), rightSolidLinePaint);

		canvas.drawLine(dens((horizontalSections * DEFAULT_SECTION_WIDTH - 1)),
				dens(1), dens(horizontalSections * DEFAULT_SECTION_WIDTH - 1),
				dens(111), rightDottedLinePaint);

		// draw chart parts
		for (int i = 1; i <= verticalSections; i++) {
			canvas.drawLine(0, dens(111 - i * verticalGap - 1),
					dens(horizontalSections * DEFAULT_SECTION_WIDTH - 2),
					dens(111 - i * verticalGap - 1),
					horizontalLinesPaint);
		}
		canvas.drawLine(0, dens(110), dens(horizontalSections
				* DEFAULT_SECTION_WIDTH), dens(110),
				bottomAxisPaint);

		isRefreshingBitmap = false;
	}

	/**
	 * gets the current data provider from which current data can be retrieved.
	 * 
	 * @return the data space
	 */
	public List<Map<ChartDay, List<ChartMeasurement>>> getDataProvider() {
		return dataProvider;
	}

	/**
	 * sets the data provider from which data measurements will be retrieved.
	 * 
	 * @param dataProvider
	 *            the data space on which data can be accessed during runtime
	 */
	public void setDataProvider(List<Map<ChartDay, List<ChartMeasurement>>> dataProvider) {
		this.dataProvider = dataProvider;
		
		// With a null or empty provider, the previous sortedDays, mapOfDays and numberOfDays are
		// kept, while the marked point is still cleared.
		if (dataProvider != null && !dataProvider.isEmpty()) {
			// set up internal data structure from data provider
			sortedDays = new ArrayList<ChartDay>();
			mapOfDays = new HashMap<ChartDay, List<ChartMeasurement>>();

			// A day can appear in several provider maps. Its measurement lists are merged into a
			// copy of the first list stored, so the caller's lists are left as they are.
			for (Map<ChartDay, List<ChartMeasurement>> dpItem : dataProvider) {
				for (Entry<ChartDay, List<ChartMeasurement>> valueDayEntry : dpItem.entrySet()) {
					// sortedDays.contains is a linear scan, so building the list costs quadratic
					// time in the number of days. Duplicate days are kept only once.
					if (!sortedDays.contains(valueDayEntry.getKey()))
						sortedDays.add(valueDayEntry.getKey());
					if (mapOfDays.containsKey(valueDayEntry.getKey()))
						mapOfDays.get(valueDayEntry.getKey()).addAll(valueDayEntry.getValue());
					else 
						mapOfDays.put(valueDayEntry.getKey(), new ArrayList<ChartMeasurement>(valueDayEntry.getValue()));
				}
			}

			numberOfDays = sortedDays.size();
			// The list is sorted after it is counted. Indexes used elsewhere, such as viewPort
			// days and drawing, refer to this sorted order.
			Collections.sort(sortedDays);

		}

		this.markedPoint = null;
		this.dataProviderChanged = true;

		adjustViewPort();
		// pointPreparator must be set before the data provider, the section counts or the bounds
		// are set. Otherwise these calls throw NullPointerException.
		pointPreparator.preparePoints(horizontalSections, viewPortOuterLeftDay,
				viewPortOuterRightDay, true);
		this.redrawPicture = true;
		invalidate();
	}

	/**
	 * gets the current number of chart parts
	 * 
	 * @return an integer value
	 */
	public int getVerticalSections() {
		return verticalSections;
	}

	/**
	 * gets general information for the current data set, like units, etc
	 * 
	 * @return a hashmap where the keys are represented by a specific unit and
	 *         the values by the actualized object
	 */
	public Map<String, ChartMeasurementInfo> getInfos() {
		return infos;
	}

	/**
	 * sets general information for the current data set, like units, etc)
	 * 
	 * @param infos
	 */
	public void setInfos(Map<String, ChartMeasurementInfo> infos) {
		this.infos = infos;
	}

	/**
	 * sets the number of chart parts the chart should have
	 */
	public void setVerticalSections(int verticalSections) {
		this.verticalSections = verticalSections;
		// Integer division happens before Math.abs, so the gap is truncated. For example 93 / 4
		// gives 23, not 23.25. A verticalSections of zero throws ArithmeticException here, before
		// any field other than verticalSections has changed.
		this.verticalGap = Math.abs(93 / verticalSections);
		this.isRefreshingBitmap = true;
		this.redrawPicture = true;

		this.sectionChanged = true;
		adjustViewPort();
		pointPreparator.preparePoints(horizontalSections, viewPortOuterLeftDay,
				viewPortOuterRightDay, true);
		invalidate();
		requestLayout();
	}

	/**
	 * returns the number of days currently displayed horizontally on the canvas
	 * 
	 * @return an integer value
	 */
	public int getHorizontalSections() {
		return horizontalSections;
	}

	/**
	 * sets the number of days at which unit information should be displayed by
	 * each column
	 * 
	 * @param horizontalSections
	 *            an integer value
	 */
	public void setHorizontalSections(int horizontalSections) {
		if (horizontalSections > 24 || horizontalSections < 4)
			return;
		this.horizontalSections = horizontalSections;
		for (SectionChangeListener l : sectionChangeListener) {
			l.onSectionChange(this, getVerticalSections(), horizontalSections);
		}

		this.isRefreshingBitmap = true;
		this.redrawPicture = true;

		this.sectionChanged = true;
		adjustViewPort();
		pointPreparator.preparePoints(horizontalSections, viewPortOuterLeftDay,
				viewPortOuterRightDay, true);
		invalidate();
		requestLayout();
	}

	/**
	 * returns the lower bound of diagram in respect to the actual measurements
	 * 
	 * @return a float value
	 */
	public float getLowestValue() {
		return lowestValue;
	}

	/**
	 * sets the lower bound of diagram in respect to the actual measurements
	 * 
	 * @param lowestValue
	 */
	public void setLowestValue(float lowestValue) {
		this.lowestValue = lowestValue;
		this.boundsChanged = true;
		pointPreparator.preparePoints(horizontalSections, viewPortOuterLeftDay,
				viewPortOuterRightDay, true);
		invalidate();
		requestLayout();
	}

	/**
	 * gets the outer bound of diagram in respect to the actual measurements
	 * containing the highest value
	 * 
	 * @return a float value
	 */
	public float getHighestValue() {
		return highestValue;
	}

	/**
	 * sets up the outer bound of diagram in respect to the actual measurements
	 * containing the highest value
	 * 
	 * @param highestValue
	 */
	public void setHighestValue(float highestValue) {
		this.highestValue = highestValue;
		this.boundsChanged = true;
		pointPreparator.preparePoints(horizontalSections, viewPortOuterLeftDay,
				viewPortOuterRightDay, true);
		invalidate();
		requestLayout();
	}

	/**
	 * get the horizontal coordinate on the given canvas where the scroll view
	 * (which displays the chart) is currently located
	 * 
	 * @return an integer value
	 */
	public int getScrolledX() {
		return scrolledX;
	}

	/**
	 * sets the horizontal coordinate on the given canvas where the scroll view
	 * (which displays the chart) is located
	 * 
	 * @param scrolledX
	 *            an integer value
	 */
	public void setScrolledX(int scrolledX) {
		if (scrolledX != this.scrolledX) {
			this.scrolledX = scrolledX;
			// scrolledX is in pixels, so it is converted back to dp before the day lookup, because
			// day widths are kept in dp.
			int actualLeftmostDay = determineDayOfGivenXCoord(rdens(scrolledX));
			if (actualLeftmostDay != leftmostDayDisplayed)
				setLeftmostDayDisplayed(actualLeftmostDay);
		}

	}

	/**
	 * gets the actual left-most day currently displayed on diagram canvas
	 * 
	 * @return an integer value
	 */
	public int getLeftmostDayDisplayed() {
		return leftmostDayDisplayed;
	}

	/**
	 * sets the actual left-most day currently displayed on diagram canvas
	 * 
	 * @param leftestDayDisplayed
	 */
	public void setLeftmostDayDisplayed(int leftestDayDisplayed) {
		this.leftmostDayDisplayed = leftestDayDisplayed;
		this.redrawPicture = true;
		dayChanged = true;
		adjustViewPort();
		pointPreparator.preparePoints(horizontalSections, viewPortOuterLeftDay,
				viewPortOuterRightDay, false);
		requestLayout();
		invalidate();
	}

	/**
	 * returns the current marked (selected) point
	 * 
	 * @return a ChartPoint
	 */
	public ChartPoint getMarkedPoint() {
		return markedPoint;
	}

	/**
	 * sets an instance of a marked (selected) point
	 * 
	 * @param markedPoint
	 */
	private void setMarkedPoint(final PointWithValue markedPoint) {
		if (markedPoint == null)
			return;

		for (int i = 0; i < marker.length; i++) {
			marker[i].clearAnimation();
		}

		for (SelectedPointListener l : selectedPointListener) {
			// Listeners receive the new point first and the previous one, possibly null, second.
			// The field is updated only after the listeners return.
			l.onSelectedValueChange(markedPoint, this.markedPoint == null ? null
					: this.markedPoint);
		}

		this.markedPoint = markedPoint;

		if (markedPoint.isOutOfBounds()) {
			markerDrawingAndPositioning.setMarkerToOutOfBounds();
		} else {
			markerDrawingAndPositioning.setMarkerToInBounds();
		}

		this.requestLayout();
	}

	/**
	 * gets the point preparation instance which has been set
	 * 
	 * @return {@link PointPreparation}
	 */
	public PointPreparation getPointPreparator() {
		return pointPreparator;
	}

	/**
	 * sets the point preparation instance which should be applied on component
	 * 
	 * @param pointPreparator
	 */
	public void setPointPreparator(PointPreparation pointPreparator) {
		this.pointPreparator = pointPreparator;
		this.pointPreparator.preparePoints(horizontalSections,
				viewPortOuterLeftDay, viewPortOuterRightDay, true);
		this.redrawPicture = true;
		invalidate();
		requestLayout();
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private PointF spacingPoint(MotionEvent event) {
		PointF p = new PointF();
		p.x = event.getX(0) - event.getX(1);
		p.y = event.getY(0) - event.getY(1);
		return p;
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Determines a specific day by a given x coordinate
	 * 
	 * @param x
	 *            an integer value
	 * @return an integer value which represents the day for the given x
	 *         coordinate
	 */
	int determineDayOfGivenXCoord(int x) {
		int widthOfSingleDay = horizontalSections * DEFAULT_SECTION_WIDTH;
		// Integer division maps an x in dp to a day index. For example, with 4 sections each day
		// is 160 dp wide, so x = 330 gives day 2.
		return x / widthOfSingleDay;
	}

	/**
	 * Calculates a dens value (the truncated result of the multiplication of the
	 * density with the given source value (integer based))
	 * 
	 * @param source
	 *            An integer value which represents the value which should be
	 *            multiplied with density
	 * @return the multiplied value
	 */
	private int dens(int source) {
		return (int) (density * source);
	}

	/**
	 * Calculates a dens value (the truncated result of the multiplication of the
	 * density with the given source value (floatable based))
	 * 
	 * @param source
	 *            A float value which represents the value which should be
	 *            multiplied with density
	 * @return the multiplied value
	 */
	private int dens(float source) {
		return (int) (density * source);
	}

	/**
	 * Calculates a reverse dens value (the truncated result of the division of
	 * the given source value by the density (integer based))
	 * 
	 * @param source
	 *            An integer value which represents the value which should be
	 *            divided by density
	 * @return the divided value
	 */
	private int rdens(int source) {

		return density == 0.0 ? source : (int) (source / density);
	}

	/**
	 * Calculates a reverse dens value (the truncated result of the division of
	 * the given source value by the density (floatable based))
	 * 
	 * @param source
	 *            An float value which represents the value which should be
	 *            divided by density
	 * @return the divided value
	 */
	private int rdens(float source) {

		return density == 0.0 ? (int) source : (int) (source / density);
	}

	/**
	 * handles the view port between the day coordinates being on display in
	 * regard to their actual bounds, so a given day has always a reference in
	 * its left and right neighbor not to be displayed on the canvas
	 */
	public void adjustViewPort() {

		// Leftmost day displayed minus one
		this.viewPortOuterLeftDay = getLeftmostDayDisplayed() - 1;
		if (leftmostDayDisplayed <= 1)
			this.viewPortOuterLeftDay = 0;
		this.viewPortOuterRightDay = viewPortOuterLeftDay + 9;
		if (viewPortOuterRightDay >= numberOfDays) {
			this.viewPortOuterRightDay = numberOfDays;
		}

	}

	/**
	 * adds a new {@link SectionChangeListener}
	 * 
	 * @param l
	 */
	public void addSectionChangeListener(SectionChangeListener l) {
		if (!sectionChangeListener.contains(l))
			sectionChangeListener.add(l);
	}

	/**
	 * removes a current {@link SectionChangeListener}
	 * 
	 * @param l
	 */
	public void removeSectionChangeListener(SectionChangeListener l) {
		if (sectionChangeListener.contains(l))
			sectionChangeListener.remove(l);
	}

	/**
	 * adds a new {@link SelectedPointListener}
	 * 
	 * @param l
	 */
	public void addSelectedPointChangeListener(SelectedPointListener l) {
		if (!selectedPointListener.contains(l))
			selectedPointListener.add(l);
	}

	/**
	 * removes a current {@link SelectedPointListener}
	 * 
	 * @param l
	 */
	public void removeSelectedPointChangeListener(SelectedPointListener l) {
		if (selectedPointListener.contains(l))
			selectedPointListener.remove(l);
	}

	/**
	 * measures the markers and sets the size from the number of days and
	 * horizontal sections
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			final View child = this.getChildAt(i);
			// marker must already be set before the first measure pass. Otherwise marker.length
			// throws NullPointerException.
			for (int j = 0; j < marker.length; j++) {
				if (child == marker[j])
					markerDrawingAndPositioning.measureMarker();
			}

		}

		// The width covers every day at full day width plus 15 dp, and the height is fixed at 144
		// dp. For example, 10 days with 4 sections gives (1600 + 15) dp.
		setMeasuredDimension(
				dens(numberOfDays * (horizontalSections * DEFAULT_SECTION_WIDTH) + 15),
				dens(144));
	}

	/**
	 * positions the marker around the marked point
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (markedPoint != null)
			markerDrawingAndPositioning.layoutMarker(markedPoint);
	}

}
