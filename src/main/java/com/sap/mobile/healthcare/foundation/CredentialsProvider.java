package com.sap.mobile.healthcare.foundation;

import java.io.Serializable;

/**
 * Supplies the username and password used to authenticate requests; both are read through getters
 * rather than stored by the caller.
 */
public interface CredentialsProvider extends Serializable {
	/**
	 * Returns credentials username
	 * @return username username
	 */
	public String getUsername();
	/**
	 * Returns credentials password
	 * @return password password
	 */
	public String getPassword();
}
