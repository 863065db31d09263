package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;

/**
 * Wraps the typed result of a request; Void responses carry no data.
 */
public interface Response<T> extends Serializable {
	/**
	 * Returns the data from a foundation request
	 * @return data the data returned
	 */
	public T getData();

}
