package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;

/**
 * Interface for services which cache data of patients.
 * Used for cache control.
 * 
 */
public interface PatientDataInvalidation {

	/**
	 * Invalidates the cached data of the given patient.
	 *
	 * @param patient the patient
	 */
	void invalidateData(EMRPatient patient);
	
	/**
	 * Invalidate data for all patients.
	 */
	void invalidateDataForAllPatients();
}
