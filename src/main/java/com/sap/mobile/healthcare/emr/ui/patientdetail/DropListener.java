/*
 * Reports a row drop's outcome: failure, or source and target positions.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

public interface DropListener {

	public void onDropUnsuccessful();

	public void onDrop(int sourcePosition, int targetPosition);

}
