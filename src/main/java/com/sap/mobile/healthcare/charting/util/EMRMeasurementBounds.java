/*
 * Holds a minimum and a maximum as primitive doubles and hands them out autoboxed through the
 * MeasurementBounds getters.
 */
package com.sap.mobile.healthcare.charting.util;

import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementBounds;

public class EMRMeasurementBounds implements MeasurementBounds {

	private static final long serialVersionUID = -2407598815106285496L;
	private double maxValue;
	private double minValue;
	
	/**
	 * The argument order is minimum first, then maximum, which is the reverse of the field order.
	 */
	public EMRMeasurementBounds(double minValue, double maxValue) {
		this.maxValue = maxValue;
		this.minValue = minValue;
	}

	@Override
	public Double getMaxValue() {
		return maxValue;
	}

	@Override
	public Double getMinValue() {
		return minValue;
	}

}
