package com.sap.mobile.healthcare.odata;

import java.io.Serializable;
import java.util.List;

/**
 * The inner error as specified.
 * 
 */
public interface ODataInnerError extends Serializable {

	/**
	 * Returns the transaction id.
	 * 
	 * @return The transaction id.
	 */
	public String getTransactionId( );

	/**
	 * Returns the list of all detailed errors.
	 * 
	 * @return The list of all detailed errors.
	 */
	public List<ODataErrorDetail> getErrorDetails( );

}
