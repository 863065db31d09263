package com.sap.mobile.healthcare.odata.properties;

import java.util.Date;

/**
 * <p>
 * Defines the OData DateTime property.
 * </p>
 */
public interface ODataDateTimeProperty extends ODataProperty {

	/**
	 * Get this DateTime property's value.
	 * 
	 * @return The property's value.
	 */
	Date getValue();

	/**
	 * Set the DateTime property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Date value);

}
