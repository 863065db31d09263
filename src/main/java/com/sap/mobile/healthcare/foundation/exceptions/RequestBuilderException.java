package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link Exception} that is thrown if a request could not be successfully constructed.</p>
 */
public class RequestBuilderException extends Exception {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = -1670451570832200009L;

	/**
	 * Default constructor. 
	 */
	public RequestBuilderException() {
		// This is a checked exception declared by getRequestBuilder, which passes it on from the
		// strategy unchanged.
		super();
	}

	/**
	 * Default constructor. 
	 */
	public RequestBuilderException(String message) {
		super(message);
	}

	/**
	 * Default constructor. 
	 */
	public RequestBuilderException(Throwable cause) {
		super(cause);
	}

	/**
	 * Default constructor. 
	 */
	public RequestBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
