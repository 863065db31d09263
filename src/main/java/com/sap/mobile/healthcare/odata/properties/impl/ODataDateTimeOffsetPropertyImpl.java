package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDateTimeOffsetProperty;

import java.util.Date;

/**
 * <p>
 * The implementation class for OData DateTimeOffset property.
 * </p>
 */
public class ODataDateTimeOffsetPropertyImpl extends AbstractODataPropertyImpl<Date> implements ODataDateTimeOffsetProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 2993740767072262048L;

    /**
     * The value, null until set.
     */
    private Date value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataDateTimeOffsetPropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDateTimeOffsetProperty#getValue()
     */
    @Override
    public Date getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDateTimeOffsetProperty#setValue(Date)
     */
    @Override
    public void setValue(Date value) {
        // A Date holds only the instant, so the original offset is not kept. The Date is stored as
        // given, not copied.
        this.value = value;
    }

    @Override
    public String toString() {
        // Date.toString() formats in the JVM's default time zone. An unset value prints "null".
        return String.valueOf(this.value);
    }

}
