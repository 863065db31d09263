package com.sap.mobile.healthcare.odata;

import java.io.Serializable;

/**
 * The detailed error as specified.
 * 
 */
public interface ODataErrorDetail extends Serializable {

	/**
	 * Returns the code of this detail error.
	 * 
	 * @return The code of this detail error.
	 */
	public String getCode( );

	/**
	 * Returns the message of this detail error.
	 * 
	 * @return The message of this detail error.
	 */
	public String getMessage( );

	/**
	 * Returns the severity of this detail error.
	 * 
	 * @return The severity of this detail error.
	 */
	public String getSeverity( );

}
