package com.sap.mobile.healthcare.model.exceptions;

import java.io.Serializable;

/**
 * The checked exception thrown by every service of the model. Implementations of the model
 * subclass it and tell the {@link ServiceBackendError} that came with the failure, if any.
 */
public abstract class ServiceException extends Exception {
	/**
	 * Fixed serial version for serialization.
	 */
	private static final long serialVersionUID = 6201873530921471542L;

	/**
	 * Instantiates a new service exception.
	 */
	public ServiceException(){
		// Message and cause both stay null. A subclass may still report a backend error.
		super();
	}

	/**
	 * Instantiates a new service exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public ServiceException(String message, Throwable cause){
		super(message, cause);
	}

	/**
	 * Instantiates a new service exception.
	 *
	 * @param message the message
	 */
	public ServiceException(String message){
		super(message);
	}

	/**
	 * Instantiates a new service exception.
	 *
	 * @param cause the cause
	 */
	public ServiceException(Throwable cause){
		// The message becomes cause.toString(), or null when the cause is null.
		super(cause);
	}

	/**
	 * @return the error reported by the backend with this failure, or null if there is none.
	 */
	public abstract ServiceBackendError getBackendError();

	/**
	 * The error code and message reported by the backend.
	 */
	public interface ServiceBackendError extends Serializable {

		/**
		 * @return the error code received from the backend.
		 */
		String getErrorCode();

		/**
		 * @return the error message received from the backend.
		 */
		String getErrorMessage();
	}
}
