/*
 * A point that also carries a second y value and a second measurement, spanning from y to y2 at
 * one x. The position, the first value and the out-of-bounds flag come from PointWithValue. The
 * second pair is stored only here, so it is not part of equals or compareTo.
 */
package com.sap.mobile.healthcare.charting.vo;

import com.sap.mobile.healthcare.charting.ChartMeasurement;

public class IntervalWithValue extends PointWithValue {

	private ChartMeasurement value2; 
	private float y2;

	public IntervalWithValue(float x, float y, float y2, ChartMeasurement value, ChartMeasurement value2) {
		super(x, y, value);
		this.value2 = value2;
		this.y2 = y2;
	}

	
	public ChartMeasurement getValue2() {
		return value2;
	}

	public void setValue2(ChartMeasurement value2) {
		this.value2 = value2;
	}

	/**
	 * This constructor leaves value2 null until setValue2 is called.
	 */
	public IntervalWithValue(float x, float y, float y2, ChartMeasurement value) {
		super(x, y, value);
		this.y2 = y2;
	}

	public IntervalWithValue(PointWithValue firstBound, float y2, ChartMeasurement value2) {
		super(firstBound.x, firstBound.y, firstBound.getValue());
		this.y2 = y2;
		this.value2 = value2;
	}
	
	/**
	 * Takes y2 and value2 from the second point. The interval is out of bounds if either point is,
	 * e.g. a flagged first point and an unflagged second point give a flagged interval.
	 */
	public IntervalWithValue(PointWithValue firstBound, PointWithValue secondBound) {
		super(firstBound.x, firstBound.y, firstBound.getValue());
		this.y2 = secondBound.y;
		this.value2 = secondBound.getValue();
		this.setOutOfBounds(firstBound.isOutOfBounds() || secondBound.isOutOfBounds());
	}

	public float getY2() {
		return y2;
	}

	public void setY2(float y2) {
		this.y2 = y2;
	}
}
