/*
 * Marker request type for reading binary content; it declares no methods of its own.
 */
package com.sap.mobile.healthcare.foundation.requests;

public interface ReadBinaryRequest extends Request {}
