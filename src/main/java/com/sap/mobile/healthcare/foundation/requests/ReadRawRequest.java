/*
 * Request for reading raw content, narrowed to one property path by property.
 */
package com.sap.mobile.healthcare.foundation.requests;

public interface ReadRawRequest extends Request {
    public ReadRawRequest property(String propertyPath);
}
