/*
 * Checked exception for failed authentication or denied access; each constructor hands its
 * optional message and cause unchanged to Exception, and callers must catch or declare it.
 */
package com.sap.mobile.healthcare.suite.afaria.exceptions;

/**
 * Thrown on authentication errors/access denied
 */
public class AuthenticationFailedException extends Exception {
	
	private static final long serialVersionUID = -2278237859057403704L;

	public AuthenticationFailedException() {
	}

	public AuthenticationFailedException(String detailMessage) {
		super(detailMessage);
	}

	public AuthenticationFailedException(Throwable throwable) {
		super(throwable);
	}

	public AuthenticationFailedException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
