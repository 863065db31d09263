/*
 * Mutable holder for one error detail: the setters store a code, message and severity, and the
 * ODataErrorDetail getters hand back exactly what was stored, null for any field never set.
 */
package com.sap.mobile.healthcare.odata.impl;

import com.sap.mobile.healthcare.odata.ODataErrorDetail;

public class ODataErrorDetailImpl implements ODataErrorDetail {

	private static final long serialVersionUID = 5290716395248307761L;

	private String code;
	private String message;
	private String severity;

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getSeverity() {
		return severity;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setSeverity(String severity) {
		this.severity = severity;
	}
}
