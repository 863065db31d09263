package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataStringProperty;

/**
 * <p>
 * The implementation class for OData String property.
 * </p>
 */
public class ODataStringPropertyImpl extends AbstractODataPropertyImpl<String> implements ODataStringProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 633388134108468753L;

    /**
     * The value, null until set.
     */
    private String value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataStringPropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataStringProperty#getValue()
     */
    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataStringProperty#setValue(String)
     */
    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // An unset value prints "null", the same as a value that is the string "null".
        return String.valueOf(this.value);
    }

}
