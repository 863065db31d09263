/*
 * Request for creating a data entry: setEntry gives the payload, and each inline call adds named
 * related entries and returns a CreateEntryRequest, so calls can be chained.
 */
package com.sap.mobile.healthcare.foundation.requests;

import com.sap.mobile.healthcare.foundation.DataEntry;

import java.util.List;

public interface CreateEntryRequest extends Request {
    public CreateEntryRequest inline(String name, DataEntry... entry);
    public CreateEntryRequest inline(String name, List<DataEntry> entry);
    public void setEntry(DataEntry payload);
}
