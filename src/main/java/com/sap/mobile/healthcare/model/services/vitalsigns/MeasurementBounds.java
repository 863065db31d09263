/*
 * Pair of boxed Double limits, a minimum and a maximum.
 */
package com.sap.mobile.healthcare.model.services.vitalsigns;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface MeasurementBounds extends Entity {
	Double getMinValue( );
	Double getMaxValue( );
}
