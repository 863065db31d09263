package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData Single property.
 * </p>
 */
public interface ODataSingleProperty extends ODataProperty {

	/**
	 * Get this Single property's value.
	 * 
	 * @return The property's value.
	 */
	Float getValue();

	/**
	 * Set the Single property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Float value);

}
