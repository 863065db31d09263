package com.sap.mobile.healthcare.model.exceptions;

/**
 * Exception to be thrown in case a cache control object could not be obtained
 * (e.g. because no implementation of the model service strategy was made available).
 */
public class CacheControlUnavailableException extends Exception {
	/**
	 * Fixed so serialized instances of this checked exception stay readable across builds that
	 * keep the class shape. Callers must catch or declare it, unlike the runtime exceptions in
	 * this package.
	 */
	private static final long serialVersionUID = -623453184223362837L;

	/**
	 * Instantiates a new cache control unavailable exception.
	 */
	public CacheControlUnavailableException() {
	    
	}

	/**
	 * Instantiates a new cache control unavailable exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public CacheControlUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Instantiates a new cache control unavailable exception.
	 *
	 * @param message the message
	 */
	public CacheControlUnavailableException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new cache control unavailable exception.
	 *
	 * @param cause the cause
	 */
	public CacheControlUnavailableException(Throwable cause) {
		super(cause);
	}
}
