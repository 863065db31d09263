package com.sap.mobile.healthcare.charting.vo;

import com.sap.mobile.healthcare.charting.ChartMeasurement;

/**
 * class to encapsulate a chart point
 * 
 */
public class PointWithValue extends ChartPoint {
	
	private ChartMeasurement value;
	
	public PointWithValue(float x, float y, ChartMeasurement forValue) {
		super(x, y);
		this.value = forValue;
	}

	public ChartMeasurement getValue() {
		return value;
	}

	public void setValue(ChartMeasurement value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o != null && o instanceof PointWithValue) {
			PointWithValue oCasted = (PointWithValue) o;
			// Values are compared by reference, so two equal-looking measurements held in separate
			// objects make the points unequal.
			same = oCasted.x == this.x && oCasted.y == this.y && oCasted.value == this.value;
		}
		return same;
	}

	@Override
	public int compareTo(ChartPoint another) {
		// Starts at -1; every branch below assigns the final result.
		int result = -1;
		if (another instanceof PointWithValue) {
			if (this.x < another.x) {
				result = -1;
			} else if (this.x > another.x) {
				result = 1;
			} else {
				// With equal x, only the identical value object yields 0; other value objects
				// are ordered by identity hash so that both directions agree.
				ChartMeasurement otherValue = ((PointWithValue) another).value;
				result = this.value == otherValue ? 0 : Integer.compare(System.identityHashCode(this.value), System.identityHashCode(otherValue));
			}
		} else {
			// Against a plain ChartPoint, ordering falls back to x alone.
			result = super.compareTo(another);
		}
		return result;
	}
	
}
