package com.sap.mobile.healthcare.odata.properties;

/**
 * <p>
 * Defines the OData binary property.
 * </p>
 */
public interface ODataBinaryProperty extends ODataProperty {

    /**
     * Get this Binary property's value.
     * 
     * @return The property's value.
     */
    byte[] getValue();

    /**
     * Set the Binary property's value.
     * 
     * @param value
     *            The property's value.
     */
    void setValue(byte[] value);

}
