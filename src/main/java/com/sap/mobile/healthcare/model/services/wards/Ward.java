/*
 * Id and name of a ward returned by WardService.getWards.
 */
package com.sap.mobile.healthcare.model.services.wards;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface Ward extends Entity {
	String getId( );
	String getName( );
}
