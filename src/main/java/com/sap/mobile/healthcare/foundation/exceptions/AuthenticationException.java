package com.sap.mobile.healthcare.foundation.exceptions;

/**
 * <p>{@link BackendErrorException} thrown when the backend refused the request for lack of
 * authentication or authorization.</p>
 * 
 * <p>If available, the Exception will contain a wrapped {@link BackendError} to provide additional information.</p>
 */
public class AuthenticationException extends BackendErrorException {
	
	/** generated serial version UID. */
	private static final long serialVersionUID = -1480962367731251884L;

	/** Default constructor. */
	public AuthenticationException() {
		// Every constructor only passes its arguments on to BackendErrorException.
		super();
	}

	/** Default constructor. */
	public AuthenticationException(String message) {
		super(message);
	}

	/** Default constructor. */
	public AuthenticationException(Throwable cause) {
		super(cause);
	}

	/** Default constructor. */
	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** Default constructor. */
	public AuthenticationException(BackendError error) {
		// Use the BackendError forms when the backend response gave details, so callers can read
		// them from the exception.
		super(error);
	}

	/** Default constructor. */
	public AuthenticationException(String message, BackendError error) {
		super(message, error);
	}

	/** Default constructor. */
	public AuthenticationException(String message, Throwable cause, BackendError error) {
		super(message, cause, error);
	}

	/** Default constructor. */
	public AuthenticationException(Throwable cause, BackendError error) {
		super(cause, error);
	}
}
