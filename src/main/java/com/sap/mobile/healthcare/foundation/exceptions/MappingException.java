package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link Exception} thrown when a data entry could not be mapped to or from an entity.</p>
 */
public class MappingException extends Exception {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = 3861907412853325760L;

	/**
	 * Default constructor.
	 */
	public MappingException() {
		// Message and cause both stay null.
		super();
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 */
	public MappingException(String message) {
		super(message);
	}

	/**
	 * Default constructor.
	 * 
	 * @param cause    Exception causing this Exception.
	 */
	public MappingException(Throwable cause) {
		// The message becomes the cause's toString(), or null when the cause is null.
		super(cause);
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 * @param cause    Exception causing this Exception.
	 */
	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
