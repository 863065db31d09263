package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDateTimeProperty;

import java.util.Date;

/**
 * <p>
 * The implementation class for OData DateTime property.
 * </p>
 */
public class ODataDateTimePropertyImpl extends AbstractODataPropertyImpl<Date> implements ODataDateTimeProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 5183590435629348923L;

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
    public ODataDateTimePropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDateTimeProperty#getValue()
     */
    @Override
    public Date getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataDateTimeProperty#setValue(Date)
     */
    @Override
    public void setValue(Date value) {
        // The Date is stored as given, not copied, so mutating it afterwards changes this
        // property.
        this.value = value;
    }

    @Override
    public String toString() {
        // Date.toString() formats in the JVM's default time zone. An unset value prints "null".
        return String.valueOf(this.value);
    }

}
