package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataSByteProperty;

/**
 * <p>
 * The implementation class for OData SByte property.
 * </p>
 */
public class ODataSBytePropertyImpl extends AbstractODataPropertyImpl<Byte> implements ODataSByteProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 6810043670576072829L;

    /**
     * The value, null until set.
     */
    private Byte value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataSBytePropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataSByteProperty#getValue()
     */
    @Override
    public Byte getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataSByteProperty#setValue(Byte)
     */
    @Override
    public void setValue(Byte value) {
        // A Byte covers exactly the SByte range, -128 to 127. null means unset.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
