package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData boolean property.
 * </p>
 */
public interface ODataBooleanProperty extends ODataProperty {

	/**
	 * Get this Boolean property's value.
	 * 
	 * @return The property's value.
	 */
	Boolean getValue();

	/**
	 * Set the Boolean property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(Boolean value);

}
