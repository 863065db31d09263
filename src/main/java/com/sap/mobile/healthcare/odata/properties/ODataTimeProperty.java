package com.sap.mobile.healthcare.odata.properties;

import java.util.Date;

/**
 * <p>
 * Defines the OData time property.
 * </p>
 */
public interface ODataTimeProperty extends ODataProperty {

	/**
	 * Get this Time property's value.
	 * 
	 * @return The property's value.
	 */
	Date getValue();

	/**
	 * Set the Time property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Date value);

}
