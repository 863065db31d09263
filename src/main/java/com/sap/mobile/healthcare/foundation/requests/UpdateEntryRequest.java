/*
 * Request for updating an entry, whose new content is given with setEntry.
 */
package com.sap.mobile.healthcare.foundation.requests;

import com.sap.mobile.healthcare.foundation.DataEntry;

public interface UpdateEntryRequest extends Request {
    public void setEntry(DataEntry entry);
}
