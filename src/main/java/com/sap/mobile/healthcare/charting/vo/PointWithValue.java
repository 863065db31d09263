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
		// Starts at -1, so points with equal x but different value always compare as less,
		// whichever side is asked.
		int result = -1;
		if (another instanceof PointWithValue) {
			if (this.x < another.x) {
				result = -1;
			} else if (this.x > another.x) {
				result = 1;
			} else {
				// With equal x, only the identical value object yields 0; for example
				// a.compareTo(b) and b.compareTo(a) can both be -1.
				result = this.value == ((PointWithValue) another).value ? 0 : result;
			}
		} else {
			// Against a plain ChartPoint, ordering falls back to x alone.
			result = super.compareTo(another);
		}
		return result;
	}
	
}
