/*
 * A chart point that orders by x alone and can carry a flag for lying outside the plotted range;
 * the flag starts false and only setOutOfBounds changes it.
 */
package com.sap.mobile.healthcare.charting.vo;

import android.graphics.PointF;

/**
 * class to encapsulate a chart point
 * 
 */
public class ChartPoint extends PointF implements Comparable<ChartPoint> {

	private boolean isOutOfBounds = false;
	
	public ChartPoint(float x, float y) {
		super(x, y);
	}

	@Override
	public int compareTo(ChartPoint another) {
		// Only x is compared, so two points with equal x but different y compare as 0 even though
		// equals returns false for them.
		return this.x < another.x ? -1 : this.x > another.x ? 1 : 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o != null && o instanceof ChartPoint) {
			ChartPoint oCasted = (ChartPoint) o;
			same = oCasted.x == this.x && oCasted.y == this.y;
		}
		return same;
	}
	
	public boolean isOutOfBounds() {
		return isOutOfBounds;
	}
	
	public void setOutOfBounds(boolean isOutOfBounds) {
		this.isOutOfBounds = isOutOfBounds;
	}
	
}
