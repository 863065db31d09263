package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData byte property.
 * </p>
 */
public interface ODataByteProperty extends ODataProperty {

	/**
	 * Get this Byte property's value.
	 * 
	 * @return The property's value.
	 */
	Short getValue();

	/**
	 * Set the Byte property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Short value);

}
