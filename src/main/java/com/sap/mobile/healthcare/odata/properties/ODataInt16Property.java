package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData short property.
 * </p>
 */
public interface ODataInt16Property extends ODataProperty {

	/**
	 * Get this Short property's value.
	 * 
	 * @return The property's value.
	 */
	Short getValue();

	/**
	 * Set the Short property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Short value);

}
