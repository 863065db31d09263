package com.sap.mobile.healthcare.model.exceptions;

/**
 * The Class LoginException which is thrown when a login could not be completed, wrapping
 * the failure that stopped it.
 */
public class LoginException extends Exception {
	/**
	 * Fixed serial version for serialization.
	 */
	private static final long serialVersionUID = -2817719950462203157L;

	/**
	 * Instantiates a new login exception.
	 *
	 * @param message the message
	 */
	public LoginException(String message){
		// No cause is recorded here, so getCause() returns null.
		super(message);
	}

	/**
	 * Instantiates a new login exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public LoginException(String message, Throwable cause){
		// Keeps the cause so the failure that stopped the login stays reachable through
		// getCause().
		super(message, cause);
	}
}
