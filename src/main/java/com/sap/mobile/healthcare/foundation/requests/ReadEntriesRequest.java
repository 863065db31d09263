/*
 * Request for reading a set of entries, with chainable options for expanding, filtering,
 * navigating, ordering and selecting, and for paging by skip and top counts.
 */
package com.sap.mobile.healthcare.foundation.requests;

public interface ReadEntriesRequest extends Request {
    public ReadEntriesRequest expand(String propertyPath);
    public ReadEntriesRequest filter(String expr);
    public ReadEntriesRequest navigate(String entitySetAlias, String navPropName);
    public ReadEntriesRequest orderBy(String expr);
    public ReadEntriesRequest select(String propertyList);
    public ReadEntriesRequest skip(int numItems);
    public ReadEntriesRequest top(int numItems);
}
