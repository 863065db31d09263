/*
 * Request for reading one entry, limited to the expand and select options.
 */
package com.sap.mobile.healthcare.foundation.requests;

public interface ReadEntryRequest extends Request {
    public ReadEntryRequest expand(String propertyPath);
    public ReadEntryRequest select(String propertyList);
}
