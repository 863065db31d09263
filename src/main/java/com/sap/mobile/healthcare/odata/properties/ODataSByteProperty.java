package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData SByte property.
 * </p>
 */
public interface ODataSByteProperty extends ODataProperty {

	/**
	 * Get this SByte property's value.
	 * 
	 * @return The property's value.
	 */
	Byte getValue();

	/**
	 * Set the SByte property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Byte value);

}
