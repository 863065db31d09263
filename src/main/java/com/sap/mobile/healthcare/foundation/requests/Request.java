/*
 * Serializable base type of the request interfaces, declaring no methods.
 */
package com.sap.mobile.healthcare.foundation.requests;

import java.io.Serializable;

public interface Request extends Serializable {}
