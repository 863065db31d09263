package com.sap.mobile.healthcare.odata;

import java.io.Serializable;

/**
 * The error response as specified.
 * 
 */
public interface ODataError extends Serializable {

	/**
	 * Returns the error message.
	 * 
	 * @return Returns the error message.
	 */
	public String getErrorMessage( );

	/**
	 * Returns the error code.
	 * 
	 * @return The error code.
	 */
	public String getErrorCode( );

	/**
	 * Returns the inner error.
	 * 
	 * @return The inner error.
	 */
	public ODataInnerError getInnerError( );

}
