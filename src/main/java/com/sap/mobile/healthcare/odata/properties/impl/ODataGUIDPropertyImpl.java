package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataGUIDProperty;

/**
 * <p>
 * The implementation class for OData GUID property.
 * </p>
 */
public class ODataGUIDPropertyImpl extends AbstractODataPropertyImpl<String> implements ODataGUIDProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -2606368779395601028L;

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
    public ODataGUIDPropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataGUIDProperty#getValue()
     */
    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataGUIDProperty#setValue(String)
     */
    @Override
    public void setValue(String value) {
        // Kept as a plain string. Its GUID format is not checked.
        this.value = value;
    }

    @Override
    public String toString() {
        // An unset value prints "null", the same as the string "null".
        return String.valueOf(this.value);
    }

}
