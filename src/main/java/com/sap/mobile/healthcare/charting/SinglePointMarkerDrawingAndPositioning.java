/*
 * Supplies one ImageView marker that pulses with a repeating scale animation, switches between a
 * blue and a red drawable, is placed centred on a chart point, and finds the point nearest to a
 * touch. getMarker must run before the other marker methods, because it creates the view and loads
 * both drawables that those methods use. layoutMarker depends on measureMarker having set the
 * measured size. searchForPoint is independent of the marker and only compares the touch position
 * with density-scaled point coordinates.
 */
package com.sap.mobile.healthcare.charting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.sap.mobile.healthcare.charting.vo.PointWithValue;

import java.util.Iterator;
import java.util.NavigableSet;

public class SinglePointMarkerDrawingAndPositioning implements MarkerDrawingAndPositioning {

	private static Drawable blueAnimatedMarkerCircle;
	private static Drawable redAnimatedMarkerCircle;
	private float density = 1;
	private float fontDensity = 1;
	private ImageView marker;
	private ScaleAnimation scaleAnimator;

	public SinglePointMarkerDrawingAndPositioning(Context context) {
		initPaintTools(context);
	}

	private void initPaintTools(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

		// Shrinks from 90 % to 65 % around the view centre; with reverse repeat it grows back, so
		// it pulses every second without end.
		scaleAnimator = new ScaleAnimation(0.9f, 0.65f, 0.9f, 0.65f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimator.setDuration(1000);
		scaleAnimator.setRepeatCount(Animation.INFINITE);
		scaleAnimator.setRepeatMode(Animation.REVERSE);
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

	@Override
	public View[] getMarker(Context context) {
		// The view and drawables are created once and the same view is returned on later calls.
		if (marker == null) {
			blueAnimatedMarkerCircle = context.getResources().getDrawable(R.drawable.scrubber_control_pressed_holo);
			redAnimatedMarkerCircle = context.getResources().getDrawable(R.drawable.red_scrubber_control_pressed_holo);
			marker = new ImageView(context);
			marker.setImageDrawable(blueAnimatedMarkerCircle);
		}
		return new View[] { marker };
	}

	@Override
	public void renderMarker(PointWithValue markedPoint) {
		//Unused for SinglePoints
	}

	@Override
	public void setMarkerToInBounds() {
		marker.setImageDrawable(blueAnimatedMarkerCircle);
	}

	@Override
	public void setMarkerToOutOfBounds() {
		marker.setImageDrawable(redAnimatedMarkerCircle);
	}

	@Override
	public void layoutMarker(PointWithValue markedPoint) {
		// Centres the marker on the point using half its measured size, then scales all four
		// edges; with x 100, measured width 40 and density 2, left is 160 and right is 240.
		marker.layout(dens(markedPoint.x - marker.getMeasuredWidth() / 2), dens(markedPoint.y - marker.getMeasuredHeight() / 2),
				dens(markedPoint.x + marker.getMeasuredWidth() / 2), dens(markedPoint.y + marker.getMeasuredHeight() / 2));
		resetAnimation();
	}

	/**
	 * Measures the marker from the intrinsic size of the marker drawable.
	 */
	@Override
	public void measureMarker() {
		// Only the blue drawable's intrinsic size is used, for both colours.
		marker.measure(dens(blueAnimatedMarkerCircle.getIntrinsicWidth()),
		dens(blueAnimatedMarkerCircle.getIntrinsicHeight()));
	}

	@Override
	public void resetAnimation() {
		// Cancelling first makes the pulse restart from its start after each layout.
		scaleAnimator.cancel();
		marker.startAnimation(scaleAnimator);
	}

	@Override
	public PointWithValue searchForPoint(MotionEvent event, NavigableSet<PointWithValue> valuePoints) {
		// Radius is in density units; at density 2 a hit must lie within 60 pixels, a squared
		// limit of 3600.
		int radius = 30;
		Log.d("PointSearching", event.getX() + " " + event.getY());
		PointWithValue foundPoint = null;
		double foundDistance = 0;
		double foundDistanceTemp = 0;
		Iterator<PointWithValue> iterator = valuePoints.iterator();
		while (iterator.hasNext()) {
			PointWithValue item = iterator.next();
			// Touch coordinates are pixels, so point coordinates are scaled by density before the
			// squared distance is taken.
			foundDistanceTemp = Math.pow(event.getX() - dens(item.x), 2) + Math.pow(event.getY() - dens(item.y), 2);
			// The first item's distance seeds the running minimum.
			if (foundDistance == 0)
				foundDistance = foundDistanceTemp;
			// An item wins if no farther than the best so far and strictly inside the radius; on a
			// tie the later item wins, and null is returned if none is close enough.
			if (foundDistanceTemp <= foundDistance && foundDistanceTemp < Math.pow(dens(radius), 2)) {
				foundDistance = foundDistanceTemp;
				foundPoint = item;
			}
		}
		return foundPoint;
	}
}
