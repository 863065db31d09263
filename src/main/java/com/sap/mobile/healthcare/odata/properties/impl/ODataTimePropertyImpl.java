package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataTimeProperty;

import java.util.Date;

/**
 * <p>
 * The implementation class for OData Time property.
 * </p>
 */
public class ODataTimePropertyImpl extends AbstractODataPropertyImpl<Date> implements ODataTimeProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 5912992890890451529L;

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
    public ODataTimePropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataTimeProperty#getValue()
     */
    @Override
    public Date getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataTimeProperty#setValue(Date)
     */
    @Override
    public void setValue(Date value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The whole Date is printed in the default time zone, including its date part, not only
        // the time of day.
        return String.valueOf(this.value);
    }

}
