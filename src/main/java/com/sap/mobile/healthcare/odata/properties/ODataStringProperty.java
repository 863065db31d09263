package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData string property.
 * </p>
 */
public interface ODataStringProperty extends ODataProperty {

	/**
	 * Get this String property's value.
	 * 
	 * @return The property's value.
	 */
	String getValue();

	/**
	 * Set the String property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(String value);

}
