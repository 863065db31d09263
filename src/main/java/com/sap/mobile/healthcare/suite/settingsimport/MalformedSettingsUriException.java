/*
 * Checked exception for a settings URI that cannot be used; its four constructors only pass a
 * message and/or cause to Exception.
 */
package com.sap.mobile.healthcare.suite.settingsimport;

/**
 * Exception signalling a malformed settings URI.
 */
public class MalformedSettingsUriException extends Exception {

	/**
	 * Fixed serialization ID, so serialized instances stay compatible while the class shape stays
	 * the same.
	 */
	private static final long serialVersionUID = 4144317356997068697L;

	public MalformedSettingsUriException() {
		super();
	}

	public MalformedSettingsUriException(String detailMessage) {
		super(detailMessage);
	}

	public MalformedSettingsUriException(Throwable throwable) {
		super(throwable);
	}

	public MalformedSettingsUriException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
