package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataBooleanProperty;

/**
 * <p>
 * The implementation class for OData Boolean property.
 * </p>
 */
public class ODataBooleanPropertyImpl extends AbstractODataPropertyImpl<Boolean> implements ODataBooleanProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -7690244866851821631L;

    /**
     * The value, null until set.
     */
    private Boolean value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataBooleanPropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataBooleanProperty#getValue()
     */
    @Override
    public Boolean getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataBooleanProperty#setValue(Boolean)
     */
    @Override
    public void setValue(Boolean value) {
        // null is accepted and means the property has no value.
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints "null" for an unset value instead of throwing.
        return String.valueOf(this.value);
    }

}
