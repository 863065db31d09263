/*
 * Describes a vital-sign type by label and unit, with normal, upper and lower range values.
 */
package com.sap.mobile.healthcare.model.services.vitalsigns;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface MeasurementInfo extends Entity {
	String getId( );
	String getLabel( );
	String getUnit( );
	String getUnitName( );
	Double getNormalRange( );
	Double getUpperRange( );
	Double getLowerRange( );
}
