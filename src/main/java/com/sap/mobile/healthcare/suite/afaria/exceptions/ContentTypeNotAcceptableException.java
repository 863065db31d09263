/*
 * Checked exception for a content type that is not accepted; the four constructors forward an
 * optional message and cause unchanged to Exception, so callers must catch or declare it.
 */
package com.sap.mobile.healthcare.suite.afaria.exceptions;

/**
 * Thrown when a content type is not acceptable
 */
public class ContentTypeNotAcceptableException extends Exception {
	
	private static final long serialVersionUID = 690991087723354865L;

	public ContentTypeNotAcceptableException() {
	}

	public ContentTypeNotAcceptableException(String detailMessage) {
		super(detailMessage);
	}

	public ContentTypeNotAcceptableException(Throwable throwable) {
		super(throwable);
	}

	public ContentTypeNotAcceptableException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

}
