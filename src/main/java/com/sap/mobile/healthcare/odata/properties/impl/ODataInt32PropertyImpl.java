package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataInt32Property;

/**
 * <p>
 * The implementation class for OData Int32 property.
 * </p>
 */
public class ODataInt32PropertyImpl extends AbstractODataPropertyImpl<Integer> implements ODataInt32Property {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 7221171913347395909L;

    /**
     * The value, null until set.
     */
    private Integer value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataInt32PropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataInt32Property#getValue()
     */
    @Override
    public Integer getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataInt32Property#setValue(Integer)
     */
    @Override
    public void setValue(Integer value) {
        // An Integer covers exactly the Int32 range. null means the property has no value.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
