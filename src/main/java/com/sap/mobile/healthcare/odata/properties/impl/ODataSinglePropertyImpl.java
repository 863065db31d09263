package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataSingleProperty;

/**
 * <p>
 * The implementation class for OData Single property.
 * </p>
 */
public class ODataSinglePropertyImpl extends AbstractODataPropertyImpl<Float> implements ODataSingleProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1353207807598557179L;

    /**
     * The value, null until set.
     */
    private Float value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataSinglePropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataSingleProperty#getValue()
     */
    @Override
    public Float getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataSingleProperty#setValue(Float)
     */
    @Override
    public void setValue(Float value) {
        // null is accepted and means unset. A Float carries about seven significant decimal
        // digits.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
