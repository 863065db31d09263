/*
 * A PointF that carries the Measurement it plots and an out-of-bounds flag. Ordering uses x only,
 * while equality needs the same x, the same y and the same Measurement object.
 */
package com.sap.mobile.healthcare.charting;

import android.graphics.PointF;

import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;

public class ValuePoint extends PointF implements Comparable<ValuePoint> {

	private Measurement forValue;

	// Indicates whether the Point is out of normal influence.
	private boolean isOutOfBounds = false;

	public ValuePoint(float x, float y, Measurement forValue) {
		super(x, y);
		this.forValue = forValue;
	}

	public ValuePoint(Measurement forValue) {
		this.forValue = forValue;
	}

	public Measurement getForValue() {
		return forValue;
	}

	public void setForValue(Measurement forValue) {
		this.forValue = forValue;
	}

	@Override
	public int compareTo(ValuePoint another) {
		// Points with equal x compare as 0, so a sorted set keeps only one of them even if y or
		// measurement differ.
		if (this.x < another.x)
			return -1;
		else if (this.x > another.x)
			return 1;
		else
			return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof ValuePoint) {
			ValuePoint oCasted = (ValuePoint) o;
			// The measurement is compared by reference.
			return oCasted.x == this.x && oCasted.y == this.y && oCasted.forValue == this.forValue;
		}
		return false;
	}

	public boolean isOutOfBounds() {
		return isOutOfBounds;
	}

	public void setOutOfBounds(boolean isOutOfBounds) {
		this.isOutOfBounds = isOutOfBounds;
	}
}
