package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link BackendErrorException} thrown when connection to the backend could not be established.</p>
 * 
 * <p>If available, the Exception will contain a wrapped {@link BackendError} to provide additional information.</p>
 */
public class BackendConnectionException extends BackendErrorException {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = 782824543821137265L;

	/** Default constructor. */
	public BackendConnectionException() {
		// All constructors only forward to BackendErrorException. The BackendError is kept only by
		// the forms that take one; the others leave getBackendError() returning null.
		super();
	}

	/** Default constructor. */
	public BackendConnectionException(String message) {
		super(message);
	}

	/** Default constructor. */
	public BackendConnectionException(Throwable cause) {
		super(cause);
	}

	/** Default constructor. */
	public BackendConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Default constructor. */
	public BackendConnectionException(BackendError error) {
		// The message and cause stay null here, so any detail is available only through the
		// BackendError.
		super(error);
	}

	/** Default constructor. */
	public BackendConnectionException(String message, BackendError error) {
		super(message, error);
	}

	/** Default constructor. */
	public BackendConnectionException(String message, Throwable cause, BackendError error) {
		super(message, cause, error);
	}

	/** Default constructor. */
	public BackendConnectionException(Throwable cause, BackendError error) {
		super(cause, error);
	}
}
