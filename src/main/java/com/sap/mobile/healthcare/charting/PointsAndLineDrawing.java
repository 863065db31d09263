package com.sap.mobile.healthcare.charting;

import android.graphics.Canvas;

/**
 * An Implementation of this interface draws points and lines for the charting
 * view.
 */
public interface PointsAndLineDrawing {

	/**
	 * Draw the points and connecting line for the canvas using the given
	 * measurements of a patient.
	 * 
	 * @param canvas
	 */
	public void drawLinesAndPoints(Canvas canvas);
}
