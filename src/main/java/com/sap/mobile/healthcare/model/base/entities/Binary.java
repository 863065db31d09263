package com.sap.mobile.healthcare.model.base.entities;

/**
 *
 *
 * Binary represents a schematic binary type for abstract mapping to various data
 * sources such as ATNA feed or OData service.
 *
 *
 */
public interface Binary extends Entity {
    /**
     * Raw content together with its MIME type.
     */
    public byte[] getData();
    public String getMimeType();
    public void setData(byte[] data);
    public void setMimeType(String mimeType);
}
