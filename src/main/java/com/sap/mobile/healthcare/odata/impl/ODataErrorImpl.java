/*
 * Plain holder for an OData error's code, message and inner error, filled in through setters after
 * construction, with every field null until set.
 */
package com.sap.mobile.healthcare.odata.impl;

import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.ODataInnerError;

public class ODataErrorImpl implements ODataError {

	private static final long serialVersionUID = -1350029292217471423L;

	private String         errorCode;
	private String         errorMessage;
	/**
	 * Left null unless setInnerError is called, and getInnerError returns it as stored.
	 */
	private ODataInnerError innerError;

	@Override
	public String getErrorCode() {
		return errorCode;
	}

	@Override
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public ODataInnerError getInnerError() {
		return innerError;
	}

	public void setErrorCode(String code) {
		this.errorCode = code;
	}

	public void setErrorMessage(String message) {
		this.errorMessage = message;
	}

	public void setInnerError(ODataInnerError innerError) {
		this.innerError = innerError;
	}
}
