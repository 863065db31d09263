/*
 * Start and end of a timeframe as java.util.Date values.
 */
package com.sap.mobile.healthcare.model.services.vitalsigns;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface MeasurementTimeframe extends Entity {
	Date getStartDate( );
	Date getEndDate( );
}
