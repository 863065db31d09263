/*
 * Draws a chart's value points as small circles and joins each point to the next one in the sorted
 * point set with a thin line, reading the points and the visible day range from the ChartViewBase
 * passed in. The constructor reads the display density and loads the circle drawables and stroke
 * paints before any drawing happens. drawLinesAndPoints makes two passes over the same set, lines
 * first and circles second, so the circles paint over the line ends. Point coordinates are stored
 * unscaled and multiplied by density only at draw time. Red is used for out-of-bounds points and
 * blue for the rest.
 */
package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.sap.mobile.healthcare.charting.vo.PointWithValue;

public class SinglePointDrawingAndConnecting implements PointsAndLineDrawing {

	private Paint pointConnectorPaintBlue;
	private Paint pointConnectorPaintRed;
	/**
	 * Static, so all instances share these drawables, and each new instance reloads them.
	 */
	private static Drawable blueCircle;
	private static Drawable redCircle;
	private ChartViewBase dayGrid;

	private float density = 1;
	private float fontDensity = 1;

	public SinglePointDrawingAndConnecting(ChartViewBase dayGrid) {
		this.dayGrid = dayGrid;
		initPaintTools(dayGrid.getContext());
	}

	private void initPaintTools(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

		blueCircle = dayGrid.getResources().getDrawable(R.drawable.bluecircle);
		redCircle = dayGrid.getResources().getDrawable(R.drawable.redcircle);

		// Paint definitions for LineConnectors
		pointConnectorPaintBlue = new Paint();
		pointConnectorPaintBlue.setARGB(255, 0, 143, 211);
		pointConnectorPaintBlue.setAntiAlias(true);
		pointConnectorPaintBlue.setStyle(Paint.Style.STROKE);
		pointConnectorPaintBlue.setStrokeWidth(1);
		pointConnectorPaintRed = new Paint();
		pointConnectorPaintRed.setARGB(255, 217, 76, 43);
		pointConnectorPaintRed.setAntiAlias(true);
		pointConnectorPaintRed.setStyle(Paint.Style.STROKE);
		pointConnectorPaintRed.setStrokeWidth(1);
	}

	/**
	 * Scales a value by the display density.
	 */
	public int dens(int source) {
		return (int) (density * source);
	}

	public int dens(float source) {
		return (int) (density * source);
	}

	private int rdens(int source) {
		// Inverse of dens: divides by density, and returns the source unchanged when density is
		// zero.
		return density != 0 ? (int) (source / density) : source;
	}

	private int rdens(float source) {
		return density != 0 ? (int) (source / density) : (int) source;
	}

	@Override
	public void drawLinesAndPoints(Canvas canvas) {
		if (dayGrid.valuePoints == null || dayGrid.valuePoints.isEmpty())
			return;
		else {
			for (PointWithValue p : dayGrid.valuePoints) {
				// Writes the current pair into the shared p1 and p2 fields of the grid, so the
				// grid holds the last pair drawn once the loop ends.
				dayGrid.p1 = p;
				// higher returns the next element in the set's order, or null for the last point,
				// which therefore gets no outgoing line.
				dayGrid.p2 = dayGrid.valuePoints.higher(p);
				// Only the end point's day is checked against the outer viewport days, so a line
				// is drawn whenever it ends inside the visible range.
				if (dayGrid.p2 != null && dayGrid.determineDayOfGivenXCoord((int) dayGrid.p2.x) <= dayGrid.viewPortOuterRightDay
						&& dayGrid.determineDayOfGivenXCoord((int) dayGrid.p2.x) >= dayGrid.viewPortOuterLeftDay) {
					// The line takes the colour of its end point.
					Paint paint = dayGrid.p2.isOutOfBounds() ? pointConnectorPaintRed : pointConnectorPaintBlue;
					// Both x values are shifted 2 units left before scaling; with x 100 and
					// density 2 this gives 196 pixels.
					canvas.drawLine(dens(dayGrid.p1.x - 2), dens(dayGrid.p1.y), dens(dayGrid.p2.x - 2), dens(dayGrid.p2.y), paint);
				}
			}
			for (PointWithValue point : dayGrid.valuePoints) {
				if (dayGrid.determineDayOfGivenXCoord((int) point.x) <= dayGrid.viewPortOuterRightDay && dayGrid.determineDayOfGivenXCoord((int) point.x) >= dayGrid.viewPortOuterLeftDay) {
					if (point.isOutOfBounds()) {
						// The circle spans 5 units on each side of the point; for (100, 50) at
						// density 2 the bounds are 190, 90, 210, 110, a 20-pixel square.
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
}
