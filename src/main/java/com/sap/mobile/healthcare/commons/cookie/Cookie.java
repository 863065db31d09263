package com.sap.mobile.healthcare.commons.cookie;

import java.io.Serializable;

/**
 * This interface represents a cookie of the shared cookie store: a snapshot of a cookie the
 * application received, to be handed on to other components (e.g. a web view).
 */
public interface Cookie extends Serializable {

	/**
	 * @return the name of the cookie, never null
	 */
	public String getName();

	/**
	 * @return the value of the cookie, never null
	 */
	public String getValue();

	/**
	 * @return the domain of the cookie, or null
	 */
	public String getDomain();

	/**
	 * @return the path of the cookie, or null
	 */
	public String getPath();

	/**
	 * @return the maximum age of the cookie in seconds, or null
	 */
	public Long getMaxAge();

	/**
	 * @return the version of the cookie
	 */
	public int getVersion();

	/**
	 * @return the ports of the cookie, or null
	 */
	public int[] getPorts();

	/**
	 * @return the comment of the cookie, or null
	 */
	public String getComment();

	/**
	 * @return the comment URL of the cookie, or null
	 */
	public String getCommentURL();

	/**
	 * @return true if the cookie is to be discarded at the end of the session
	 */
	public boolean isDiscard();

	/**
	 * @return true if the cookie is to be sent over secure connections only
	 */
	public boolean isSecure();

	/**
	 * @return the cookie in the form of a Set-Cookie header value, e.g. "name=value; Path=/"
	 */
	public String toStandardString();
}
