/*
 * Manages two ImageView arrow markers that highlight a selected interval point, one at each end of
 * its vertical line, and finds which chart point a touch lands on. getMarker must run first,
 * because it lazily creates the views and loads the images that measureMarker, the color setters
 * and layoutMarker all use. layoutMarker also restarts a pulsing scale animation that both views
 * share. The images are static, so every instance shares them, and each instance that creates its
 * views loads them again. Point coordinates are scaled with the same dens rule the drawing code
 * uses before they are compared with touches or used for layout.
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

import com.sap.mobile.healthcare.charting.vo.IntervalWithValue;
import com.sap.mobile.healthcare.charting.vo.PointWithValue;

import java.util.NavigableSet;

public class IntervalMarkerDrawingAndPositioning implements
		MarkerDrawingAndPositioning {

	/**
	 * Returned by getMarker in the order sysMarker, diaMarker; both stay null until getMarker
	 * runs.
	 */
	private ImageView diaMarker;
	private ImageView sysMarker;
	/**
	 * The blue images are for in-range points and the red ones for out-of-range points; the two
	 * color setters swap them into the views.
	 */
	private static Drawable diaMarkerBlue;
	private static Drawable diaMarkerRed;
	private static Drawable sysMarkerBlue;
	private static Drawable sysMarkerRed;

	// for retina support
	private float density = 1.0f;
	private float fontDensity = 1.0f;

	/**
	 * A single animation instance is started on both markers so that they pulse in step.
	 */
	private ScaleAnimation scaleAnimator;

	public IntervalMarkerDrawingAndPositioning(Context context) {

		initPaintTools(context);
	}

	private void initPaintTools(Context context) {

		// scaling
		density = context.getResources().getDisplayMetrics().density;
		fontDensity = context.getResources().getDisplayMetrics().scaledDensity;

		// scale animation
		scaleAnimator = new ScaleAnimation(0.8f, 0.65f, 0.8f, 0.65f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimator.setDuration(1000);
		scaleAnimator.setRepeatCount(Animation.INFINITE);
		scaleAnimator.setRepeatMode(Animation.REVERSE);
	}

	public int dens(int source) {
		return (int) (source * density);
	}

	public int dens(float source) {
		return (int) (source * density);
	}

	public View[] getMarker(Context context) {
		// Views and images are created once, and later calls return the same views.
		if (diaMarker == null) {
			diaMarkerBlue = context.getResources().getDrawable(
					R.drawable.arrow_up_blue);
			diaMarkerRed = context.getResources().getDrawable(
					R.drawable.arrow_up_red);
			diaMarker = new ImageView(context);
		}

		if (sysMarker == null) {
			sysMarkerBlue = context.getResources().getDrawable(
					R.drawable.arrow_down_blue);
			sysMarkerRed = context.getResources().getDrawable(
					R.drawable.arrow_down_red);
			sysMarker = new ImageView(context);
		}

		return new View[] { sysMarker, diaMarker };
	}

	public void renderMarker(PointWithValue markedPoint) {
	}

	public void measureMarker() {
		// Measures using the blue images' intrinsic size, so getMarker must have run first.
		diaMarker.measure(diaMarkerBlue.getIntrinsicWidth(),
				diaMarkerBlue.getIntrinsicHeight());
		sysMarker.measure(sysMarkerBlue.getIntrinsicWidth(),
				sysMarkerBlue.getIntrinsicHeight());
	}

	public void setMarkerToOutOfBounds() {
		sysMarker.setImageDrawable(sysMarkerRed);
		diaMarker.setImageDrawable(diaMarkerRed);
	}

	public void setMarkerToInBounds() {
		sysMarker.setImageDrawable(sysMarkerBlue);
		diaMarker.setImageDrawable(diaMarkerBlue);
	}

	public void layoutMarker(PointWithValue markedPoint) {

		// The marked point must be an IntervalWithValue, or this cast throws ClassCastException.
		IntervalWithValue castedPoint = (IntervalWithValue) markedPoint;

		// Each box has the marker's measured size, is centred on x and sits 2 units past the line
		// end before scaling. For example, x 100, y 50 and a measured 20 by 10 give left 90, top
		// 43, right 110 and bottom 53 before dens. Here sysMarker moves 2 up from y and diaMarker
		// moves 2 down from y2.
		if (markedPoint.getValue().getType().equals("SYST_PRESS")) {
			sysMarker
					.layout(dens(markedPoint.x - sysMarker.getMeasuredWidth()
							/ 2),
							dens(markedPoint.y
									- 2f
									- sysMarker.getMeasuredHeight()
									/ 2),
							dens(markedPoint.x
									+ sysMarker.getMeasuredWidth() / 2),
							dens(markedPoint.y
									- 2f
									+ sysMarker.getMeasuredHeight()
									/ 2));
			diaMarker
					.layout(dens(markedPoint.x - diaMarker.getMeasuredWidth()
							/ 2),
							dens(castedPoint.getY2() + 2f - diaMarker
									.getMeasuredHeight() / 2),
							dens(markedPoint.x
									+ diaMarker.getMeasuredWidth() / 2),
							dens(castedPoint.getY2() + 2f + diaMarker
									.getMeasuredHeight() / 2));
		} else {
			// Otherwise the roles swap: diaMarker goes 2 below y and sysMarker goes 2 above y2.
			diaMarker
					.layout(dens(markedPoint.x - sysMarker.getMeasuredWidth()
							/ 2),
							dens(markedPoint.y
									+ 2f
									- sysMarker.getMeasuredHeight()
									/ 2),
							dens(markedPoint.x
									+ sysMarker.getMeasuredWidth() / 2),
							dens(markedPoint.y
									+ 2f
									+ sysMarker.getMeasuredHeight()
									/ 2));
			sysMarker
					.layout(dens(markedPoint.x - diaMarker.getMeasuredWidth()
							/ 2),
							dens(castedPoint.getY2() - 2f - diaMarker
									.getMeasuredHeight() / 2),
							dens(markedPoint.x
									+ diaMarker.getMeasuredWidth() / 2),
							dens(castedPoint.getY2() - 2f + diaMarker
									.getMeasuredHeight() / 2));
		}

		// Restarting the animation makes the pulse begin fresh at each new position.
		resetAnimation();
	}

	public void resetAnimation() {
		// Cancelling first lets the shared animation restart from its first frame on both views.
		scaleAnimator.cancel();
		sysMarker.startAnimation(scaleAnimator);
		diaMarker.startAnimation(scaleAnimator);
	}

	@Override
	public PointWithValue searchForPoint(MotionEvent motionEvent,
			NavigableSet<PointWithValue> valuePoints) {
		Log.d("PointSearching", motionEvent.getX() + " " + motionEvent.getY());

		// Hit radius in unscaled units; it is compared squared against pixel distances, so density
		// 2 gives a limit of 60 squared, which is 3600.
		int radius = 30;

		double foundDistanceTemp;
		double foundDistance = 0;
		PointWithValue foundPoint = null;

		float tempInterval = 0;

		for (PointWithValue item : valuePoints) {
			if (item instanceof IntervalWithValue) {
				// An interval is hit-tested at the midpoint of its two y values, e.g. y 40 and y2
				// 80 give 60.
				tempInterval = (((IntervalWithValue) item).y + ((IntervalWithValue) item)
						.getY2()) / 2;
				// Squared distance in pixels; the point is scaled with dens to match the touch
				// coordinates.
				foundDistanceTemp = Math
						.pow((motionEvent.getX() - dens(item.x)), 2)
						+ Math.pow((motionEvent.getY() - dens(tempInterval)), 2);
			} else {
				foundDistanceTemp = Math
						.pow((motionEvent.getX() - dens(item.x)), 2)
						+ Math.pow((motionEvent.getY() - dens(item.y)), 2);
			}

			// The first distance seen seeds the comparison, and while the seed is still zero the
			// next item's distance replaces it.
			if (foundDistance == 0) {
				foundDistance = foundDistanceTemp;
			}

			// A candidate replaces the current pick when it is no farther than the best so far and
			// inside the radius, and on a tie the later item in set order wins. For example, a
			// touch 40 px right of and 30 px below a point gives 1600 + 900 = 2500, which is
			// inside 3600.
			if (foundDistanceTemp <= foundDistance
					&& foundDistanceTemp < Math.pow(dens(radius), 2)) {
				foundDistance = foundDistanceTemp;
				foundPoint = item;
			}
		}
		// Null when no point lies inside the radius.
		return foundPoint;
	}
}
