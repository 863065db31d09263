/*
 * Callback that both history fragments invoke from their other-profile button.
 */
package com.sap.mobile.healthcare.suite.login;

public interface OnOtherProfileListener {
	public void onOtherProfileSelection();
}
