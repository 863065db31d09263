package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData long property.
 * </p>
 */
public interface ODataInt64Property extends ODataProperty {

	/**
	 * Get this Long property's value.
	 * 
	 * @return The property's value.
	 */
	Long getValue();

	/**
	 * Set the Long property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Long value);

}
