package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link Exception} thrown if a caching is not supported but caching related methods were called anyways.</p>
 */
public class CacheControlUnsupportedException extends Exception {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = -6203099111153217485L;

	/**
	 * Default constructor.
	 */
	public CacheControlUnsupportedException() {
		// This is thrown by DefaultFoundationImpl.getCacheControl when no strategy is set, for
		// example after shutdown().
		super();
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 */
	public CacheControlUnsupportedException(String message) {
		super(message);
	}

	/**
	 * Default constructor.
	 * 
	 * @param cause    Exception causing this Exception.
	 */
	public CacheControlUnsupportedException(Throwable cause) {
		super(cause);
	}

	/**
	 * Default constructor.
	 * 
	 * @param message  the system specific error message.
	 * @param cause    Exception causing this Exception.
	 */
	public CacheControlUnsupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
