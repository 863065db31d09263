package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDecimalProperty;

/**
 * <p>
 * The implementation class for OData Decimal property.
 * </p>
 */
public class ODataDecimalPropertyImpl extends AbstractODataPropertyImpl<Long> implements ODataDecimalProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 200752778495682903L;

    /**
     * The value, null until set.
     */
    private Long value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataDecimalPropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDecimalProperty#getValue()
     */
    @Override
    public Long getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDecimalProperty#setValue(Long)
     */
    @Override
    public void setValue(Long value) {
        // Held as a Long, so only whole numbers fit and fractional decimal values cannot be
        // represented here.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
