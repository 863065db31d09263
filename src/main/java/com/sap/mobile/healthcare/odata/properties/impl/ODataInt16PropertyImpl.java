package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataInt16Property;

/**
 * <p>
 * The implementation class for OData Int16 property.
 * </p>
 */
public class ODataInt16PropertyImpl extends AbstractODataPropertyImpl<Short> implements ODataInt16Property {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7969550931488238996L;

    /**
     * The value, null until set.
     */
    private Short value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataInt16PropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataInt16Property#getValue()
     */
    @Override
    public Short getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataInt16Property#setValue(Short)
     */
    @Override
    public void setValue(Short value) {
        // A Short covers exactly the Int16 range, -32768 to 32767. null means unset.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
