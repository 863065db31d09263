package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData GUID property.
 * </p>
 */
public interface ODataGUIDProperty extends ODataProperty {

	/**
	 * Get this GUID property's value.
	 * 
	 * @return The property's value.
	 */
	String getValue();

	/**
	 * Set the GUID property's value.
	 * 
	 * @param value
	 *            The property's value.
	 */
	void setValue(String value);

}
