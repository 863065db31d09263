/*
 * One typed, timestamped numeric reading returned by VitalSignsService.getVitalSigns.
 */
package com.sap.mobile.healthcare.model.services.vitalsigns;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Measurement extends Entity {
	String getId( );
	String getType( );
	Date getTimestamp( );
	Double getValue( );
}
