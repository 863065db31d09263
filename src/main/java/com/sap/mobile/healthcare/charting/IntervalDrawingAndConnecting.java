/*
 * Draws each point of the chart view's shared valuePoints set onto a canvas. An interval point
 * becomes a vertical line between its y and y2 with an arrowhead at each end, and a single point
 * becomes a lone arrowhead. Which way the arrows face depends on whether the measurement type
 * equals "SYST_PRESS", and the stroke is red for out-of-bounds points and blue otherwise. Points
 * hold unscaled coordinates that are scaled by display density only while each path is built, so
 * the set must be filled first, as IntervalPreparation.preparePoints does.
 */
package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.sap.mobile.healthcare.charting.vo.IntervalWithValue;
import com.sap.mobile.healthcare.charting.vo.PointWithValue;

public class IntervalDrawingAndConnecting implements PointsAndLineDrawing {

	/**
	 * Two stroke paints that differ only in color, each 1 dp wide with round caps and joins.
	 */
	private Paint intervalPaintBlue;
	private Paint intervalPaintRed;

	/**
	 * Chart view whose valuePoints set is read again on every draw.
	 */
	private ChartViewBase dayGrid;

	// for retina support
	private float density;
	private float fontDensity;

	public IntervalDrawingAndConnecting(ChartViewBase dayGrid) {
		this.dayGrid = dayGrid;

		initPaintTools(dayGrid.getContext());
	}

	private void initPaintTools(Context context) {

		// scaling
		density = context.getResources().getDisplayMetrics().density;
		fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

		intervalPaintBlue = new Paint();
		intervalPaintBlue.setARGB(255, 0, 143, 211);
		intervalPaintBlue.setAntiAlias(true);
		intervalPaintBlue.setStyle(Paint.Style.STROKE);
		intervalPaintBlue.setStrokeWidth(density * 1);
		intervalPaintBlue.setStrokeCap(Paint.Cap.ROUND);
		intervalPaintBlue.setStrokeJoin(Paint.Join.ROUND);

		intervalPaintRed = new Paint();
		intervalPaintRed.setARGB(255, 217, 76, 43);
		intervalPaintRed.setAntiAlias(true);
		intervalPaintRed.setStyle(Paint.Style.STROKE);
		intervalPaintRed.setStrokeWidth(density * 1);
		intervalPaintRed.setStrokeCap(Paint.Cap.ROUND);
		intervalPaintRed.setStrokeJoin(Paint.Join.ROUND);
	}

	/**
	 * Scales a dp value to pixels and truncates toward zero, e.g. 7 at density 1.5 gives 10.
	 */
	private int dens(int source) {
		return (int) (source * density);
	}

	private int dens(float source) {
		return (int) (source * density);
	}

	@Override
	public void drawLinesAndPoints(Canvas canvas) {
		// One Path is reused for every point and reset before each one, so each drawPath call
		// draws only that point's glyph.
		Path path = new Path();

		// Nothing is drawn unless the set holds at least one point; a lone measurement is drawn
		// on its own.
		if (dayGrid.valuePoints != null && dayGrid.valuePoints.size() > 0) {
			for (PointWithValue item : dayGrid.valuePoints) {

				path.reset(); // reset path, so no previous lines are drawn

				if (item instanceof IntervalWithValue) {
					IntervalWithValue castedItem = (IntervalWithValue) item;
					// x is truncated to int before scaling, so x 100.7 at density 2 gives 200, not
					// 201.
					int xValue = (int) castedItem.x;

					// For this type a V with its vertex at y and arms rising 5 dp is drawn, then
					// the line runs down to y2, where two arms fall 5 dp.
					if (castedItem.getValue().getType().equals("SYST_PRESS")) {
						path.moveTo(dens(xValue - 5), dens(castedItem.y - 5));
						path.lineTo(dens(xValue), dens(castedItem.y));
						path.lineTo(dens(xValue + 5), dens(castedItem.y - 5));

						// moveTo restarts at the vertex so that the vertical line is not joined to
						// the end of the right arm.
						path.moveTo(dens(xValue), dens(castedItem.y));
						path.lineTo(dens(xValue), dens(castedItem.getY2()));

						path.lineTo(dens(xValue - 5),
								dens(castedItem.getY2() + 5));
						// Returning to the lower end lets the right arm start at the vertex rather
						// than at the tip of the left arm.
						path.moveTo(dens(xValue), dens(castedItem.getY2()));
						path.lineTo(dens(xValue + 5),
								dens(castedItem.getY2() + 5));
					} else {
						// Same glyph with y and y2 swapped: the V with rising arms sits at y2 and
						// the falling arms at y.
						path.moveTo(dens(xValue - 5),
								dens(castedItem.getY2() - 5));
						path.lineTo(dens(xValue), dens(castedItem.getY2()));
						path.lineTo(dens(xValue + 5),
								dens(castedItem.getY2() - 5));

						path.moveTo(dens(xValue), dens(castedItem.getY2()));
						path.lineTo(dens(xValue), dens(castedItem.y));

						path.lineTo(dens(xValue - 5), dens(castedItem.y + 5));
						path.moveTo(dens(xValue), dens(castedItem.y));
						path.lineTo(dens(xValue + 5), dens(castedItem.y + 5));
					}

					// The color is chosen per point from its out-of-bounds flag.
					if (item.isOutOfBounds()) {
						canvas.drawPath(path, intervalPaintRed);
					} else {
						canvas.drawPath(path, intervalPaintBlue);
					}

				} else {
					path.reset(); // reset path, so no previous lines are drawn

					int xValue = (int) item.x;

					// A single point gets one arrowhead, with its arms above the vertex for this
					// type and below it otherwise.
					if (item.getValue().getType().equals("SYST_PRESS")) {
						path.moveTo(dens(xValue - 5), dens(item.y - 5));
						path.lineTo(dens(xValue), dens(item.y));
						path.lineTo(dens(xValue + 5), dens(item.y - 5));
					} else {
						path.moveTo(dens(xValue - 5), dens(item.y + 5));
						path.lineTo(dens(xValue), dens(item.y));
						path.lineTo(dens(xValue + 5), dens(item.y + 5));
					}

					if (item.isOutOfBounds()) {
						canvas.drawPath(path, intervalPaintRed);
					} else {
						canvas.drawPath(path, intervalPaintBlue);
					}
				}
			}
		}
	}
}
