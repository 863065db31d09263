/*
 * Callback that receives the history entry the user tapped in either history fragment.
 */
package com.sap.mobile.healthcare.suite.login;

public interface OnSelectedUserListener {
	public void onUserSelected(UserHistoryEntry selectedUser);
}
