package com.sap.mobile.healthcare.odata.properties;

import java.util.Date;

/**
 * <p>
 * Defines the OData DateTimeOffset property.
 * </p>
 */
public interface ODataDateTimeOffsetProperty extends ODataProperty {

	/**
	 * Get this DateTimeOffset property's value.
	 * 
	 * @return The property's value.
	 */
	Date getValue();

	/**
	 * Set the DateTimeOffset property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Date value);

}
