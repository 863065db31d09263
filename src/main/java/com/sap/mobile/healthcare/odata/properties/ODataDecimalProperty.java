package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData decimal property.
 * </p>
 */
public interface ODataDecimalProperty extends ODataProperty {

	/**
	 * Get this Decimal property's value.
	 * 
	 * @return The property's value.
	 */
	Long getValue();

	/**
	 * Set the Decimal property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Long value);

}
