/*
 * Marker request type for deleting an entry; it adds no methods to Request.
 */
package com.sap.mobile.healthcare.foundation.requests;

public interface DeleteEntryRequest extends Request {}
