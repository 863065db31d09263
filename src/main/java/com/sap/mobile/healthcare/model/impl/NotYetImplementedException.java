package com.sap.mobile.healthcare.model.impl;

/**
 * The NotYetImplementedException exception is to be thrown (programmed behavior), if some 
 * functionality is not yet implemented.<br>
 * This exception is supposed to come with a meaningful message.
 */
public class NotYetImplementedException extends RuntimeException {
	/**
	 * Fixed serial version; unchecked, so it can be thrown from any method without being declared.
	 */
	private static final long serialVersionUID = -5857048251360319331L;

	public NotYetImplementedException() {
	}

	/**
	 * Instantiates a new not yet implemented exception.
	 * @param message the message
	 */
	public NotYetImplementedException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new not yet implemented exception.
	 * @param cause the cause
	 */
	public NotYetImplementedException(Throwable cause) {
		super(cause);
	}

	/**
	 * Instantiates a new not yet implemented exception.
	 * @param message the message
	 * @param cause the cause
	 */
	public NotYetImplementedException(String message, Throwable cause) {
		super(message, cause);
	}
}
