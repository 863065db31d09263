package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataInt64Property;

/**
 * <p>
 * The implementation class for OData Int64 property.
 * </p>
 */
public class ODataInt64PropertyImpl extends AbstractODataPropertyImpl<Long> implements ODataInt64Property {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6780073245338723022L;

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
    public ODataInt64PropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataInt64Property#getValue()
     */
    @Override
    public Long getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataInt64Property#setValue(Long)
     */
    @Override
    public void setValue(Long value) {
        // A Long covers exactly the Int64 range. null means the property has no value.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
