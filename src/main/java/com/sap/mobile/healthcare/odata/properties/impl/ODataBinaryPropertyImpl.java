package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataBinaryProperty;

/**
 * <p>
 * The implementation class for OData Binary property.
 * </p>
 */
public class ODataBinaryPropertyImpl extends AbstractODataPropertyImpl<byte[]> implements ODataBinaryProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -5671859157675859125L;

    /**
     * The value, null until set.
     */
    private byte[] value;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public ODataBinaryPropertyImpl(EntityTypeProperty entityPropertyType) {
        super(entityPropertyType);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataBinaryProperty#getValue()
     */
    @Override
    public byte[] getValue() {
        return this.value;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataBinaryProperty#setValue(byte[])
     */
    @Override
    public void setValue(byte[] value) {
        // The array is stored as given, not copied, so later changes to it by the caller show
        // through here.
        this.value = value;
    }

    @Override
    public String toString() {
        // Prints only the length, for example "byte[16]", so the content itself never appears in
        // logs.
        return this.value == null ? "null" : "byte[" + this.value.length + "]";
    }

}
