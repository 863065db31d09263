package com.sap.mobile.healthcare.commons.cookie;

import java.io.Serializable;
import java.util.List;

/**
 * This interface represents a shared cookie store.
 */
public interface SharedCookieStore extends Serializable {

	/**
	 * @return the current list of cookies in the store
	 */
	public List<Cookie> getCookies();
}
