package com.sap.mobile.healthcare.model.exceptions;

/**
 * The Class EntityFactoryUnavailableException is to indicate that either:<br> 
 * <br> 
 * (a) A specific Entity-Factory Implementation class could not be instantiated<br>
 * (b) The ModelServiceStrategy did not provide an entity factory implementation for the<br>
 * requested entity class<br>
 *  
 */
public class EntityFactoryUnavailableException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible. This exception is checked, so
	 * factory lookups force callers to handle a missing registration or a failed instantiation.
	 */
	private static final long serialVersionUID = 2194332299334382961L;

	/**
	 * Instantiates a new entity factory unavailable exception.
	 */
	public EntityFactoryUnavailableException(){
		
	}
	
	/**
	 * Instantiates a new entity factory unavailable exception.
	 *
	 * @param message the message
	 */
	public EntityFactoryUnavailableException(String message){
		super(message);
	}
	
	/**
	 * Instantiates a new entity factory unavailable exception.
	 *
	 * @param cause the cause
	 */
	public EntityFactoryUnavailableException(Throwable cause){
		super(cause);
	}
	
	/**
	 * Instantiates a new entity factory unavailable exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public EntityFactoryUnavailableException(String message, Throwable cause){
		super(message, cause);
	}
}
