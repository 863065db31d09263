package com.sap.mobile.healthcare.suite;

/**
 * Interface implemented by classes interested in click events on the patient header fragment widget.
 * 
 */
public interface PatientHeaderClickListener {
	/**
	 * Called when the user clicks the patient header fragment.
	 */
	void onPatientHeaderClicked();
}
