package com.sap.mobile.healthcare.model.exceptions;

/**
 * Thrown to indicate that the user is no longer logged in, but still tries to access
 * the (otherwise not possible) data from the {@link ModelProxy} instance.
 */
public class InvalidSessionException extends RuntimeException {
	/**
	 * Fixed serial version for serialization. This extends RuntimeException, so it can surface
	 * from any model access without being declared in method signatures.
	 */
	private static final long serialVersionUID = -7622284155525602351L;

	/**
	 * Instantiates a new invalid session exception.
	 */
	public InvalidSessionException(){
		super();
	}
	
	/**
	 * Instantiates a new invalid session exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public InvalidSessionException(String message, Throwable cause){
		super(message, cause);
	}
	
	/**
	 * Instantiates a new invalid session exception.
	 *
	 * @param message the message
	 */
	public InvalidSessionException(String message){
		super(message);
	}
	
	/**
	 * Instantiates a new invalid session exception.
	 *
	 * @param cause the cause
	 */
	public InvalidSessionException(Throwable cause){
		super(cause);
	}
}
