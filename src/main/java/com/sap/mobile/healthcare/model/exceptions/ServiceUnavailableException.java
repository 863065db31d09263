package com.sap.mobile.healthcare.model.exceptions;

/**
 * The Class ServiceUnavailableException which is thrown in case a Service instance could
 * not be obtained from the {@link ModelProxy} instance for a specific reason.
 */
public class ServiceUnavailableException extends Exception {
	/**
	 * Fixed serial version for serialization. Checked, so every service lookup must handle an
	 * unregistered or non-instantiable service implementation.
	 */
	private static final long serialVersionUID = -4940738963423837968L;

	/**
	 * Instantiates a new service unavailable exception.
	 */
	public ServiceUnavailableException(){
		
	}
	
	/**
	 * Instantiates a new service unavailable exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public ServiceUnavailableException(String message, Throwable cause){
		super(message, cause);
	}
	
	/**
	 * Instantiates a new service unavailable exception.
	 *
	 * @param message the message
	 */
	public ServiceUnavailableException(String message){
		super(message);
	}
	
	/**
	 * Instantiates a new service unavailable exception.
	 *
	 * @param cause the cause
	 */
	public ServiceUnavailableException(Throwable cause){
		super(cause);
	}
}
