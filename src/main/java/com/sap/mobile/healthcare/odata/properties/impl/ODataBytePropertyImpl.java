package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataByteProperty;

/**
 * <p>
 * The implementation class for OData Byte property.
 * </p>
 */
public class ODataBytePropertyImpl extends AbstractODataPropertyImpl<Short> implements ODataByteProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -8565617525488839215L;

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
    public ODataBytePropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataByteProperty#getValue()
     */
    @Override
    public Short getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataByteProperty#setValue(Short)
     */
    @Override
    public void setValue(Short value) {
        // Held as a Short because the OData Byte is unsigned, 0 to 255, and Java's signed byte
        // cannot hold that range. The range is not checked here.
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }

}
