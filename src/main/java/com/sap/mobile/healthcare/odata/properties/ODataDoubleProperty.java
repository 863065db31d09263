package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData double property.
 * </p>
 */
public interface ODataDoubleProperty extends ODataProperty {

	/**
	 * Get this Double property's value.
	 * 
	 * @return The property's value.
	 */
	Double getValue();

	/**
	 * Set the Double property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Double value);

}
