package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDoubleProperty;

/**
 * <p>
 * The implementation class for OData Double property.
 * </p>
 */
public class ODataDoublePropertyImpl extends AbstractODataPropertyImpl<Double> implements ODataDoubleProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -7787307914998819858L;

    /**
     * The value, null until set.
     */
    private Double value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataDoublePropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDoubleProperty#getValue()
     */
    @Override
    public Double getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDoubleProperty#setValue(Double)
     */
    @Override
    public void setValue(Double value) {
        // null is accepted and means the property has no value.
        this.value = value;
    }

    @Override
    public String toString() {
        // Double.toString is used, so ten million prints as "1.0E7" and NaN as "NaN".
        return String.valueOf(this.value);
    }

}
