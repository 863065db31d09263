package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.sap.mobile.healthcare.charting.vo.PointWithValue;

import java.util.NavigableSet;

/**
 * An implementation of this interface prepares the marker and sets their
 * position.
 */
public interface MarkerDrawingAndPositioning {

	/**
	 * Initializes the marker, e.g. using an ImageView and paint tools.
	 * 
	 * @param context
	 */
	public View[] getMarker(Context context);

	/**
	 * Helper method if further processing is needed right after rendering is
	 * done.
	 * 
	 * @param markedPoint
	 */
	public void renderMarker(PointWithValue markedPoint);

	/**
	 * Measures the marker with actual image/instance values like
	 * height/width/scaling values.
	 */
	public void measureMarker();

	/**
	 * If out of bounds-values occur the marker should indicate this using
	 * different colors or images. Method must be used in combination with
	 * setMarkerToInBounds.
	 */
	public void setMarkerToOutOfBounds();

	/**
	 * Set marker example to original images, when no out of bounds-values are
	 * present. Method must be used in combination with setMarkerToOutOfBounds.
	 */
	public void setMarkerToInBounds();

	/**
	 * Set the position of the marker according to measures and assign to a
	 * value in the table.
	 * 
	 * @param markedPoint
	 */
	public void layoutMarker(PointWithValue markedPoint);

	/**
	 * This method resets markers animation and can be implemented as needed in
	 * any positioning if used.
	 */
	public void resetAnimation();

	/**
	 * Searching for a certain point in the measured value points collection
	 * using user made motion event.
	 * 
	 * @param motionEvent
	 * @param valuePoints
	 * @return found point with its value
	 * 
	 */
	public PointWithValue searchForPoint(MotionEvent motionEvent,
			NavigableSet<PointWithValue> valuePoints);
}
