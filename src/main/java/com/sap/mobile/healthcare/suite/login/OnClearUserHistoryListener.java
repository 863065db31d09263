/*
 * Callback a host implements to react when clearing the user history is chosen.
 */
package com.sap.mobile.healthcare.suite.login;

public interface OnClearUserHistoryListener {
	public void onClearUserHistorySelection();
}
