package com.sap.mobile.healthcare.suite.patientlist;

/**
 * Listener that is notified whether the visualized patient list is empty or not.
 */
public interface OnEmptyPatientListListener {

	/**
	 * Called when the visualized list has no patients; onPatientListNotEmpty is the counterpart.
	 */
	void onPatientListEmpty();

	void onPatientListNotEmpty();

}
