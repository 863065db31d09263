/*
 * Callbacks for the start and end of a refresh.
 */
package com.sap.mobile.healthcare.suite.commons.refresh;

public interface RefreshListener {

	public void onRefreshStarted();
	
	public void onRefreshFinished();
	
}
