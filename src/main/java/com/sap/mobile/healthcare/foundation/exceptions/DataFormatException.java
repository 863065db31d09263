package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link Exception} for a wrong data format.</p>
 */
public class DataFormatException extends Exception {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = -5017466469480661291L;

	/**
	 * Default constructor.
	 */
	public DataFormatException() {
		// This is a checked exception declared by every sendRequest overload in
		// DefaultFoundationImpl alongside the backend and authentication exceptions.
		super();
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 */
	public DataFormatException(String message) {
		super(message);
	}

	/**
	 * Default constructor.
	 * 
	 * @param cause    Exception causing this Exception.
	 */
	public DataFormatException(Throwable cause) {
		super(cause);
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 * @param cause    Exception causing this Exception.
	 */
	public DataFormatException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
