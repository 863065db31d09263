package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData int property.
 * </p>
 */
public interface ODataInt32Property extends ODataProperty {

	/**
	 * Get this Int property's value.
	 * 
	 * @return The property's value.
	 */
	Integer getValue();

	/**
	 * Set the Int property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Integer value);

}
