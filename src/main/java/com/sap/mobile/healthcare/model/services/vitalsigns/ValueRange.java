/*
 * Lowest, highest and normal value of a range, each a boxed Double.
 */
package com.sap.mobile.healthcare.model.services.vitalsigns;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface ValueRange extends Entity {
	Double getLowestValue( );
	Double getHighestValue( );
	Double getNormalValue( );
}
