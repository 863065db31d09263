/*
 * Runs PatientService.updatePatient for one patient on the pooled executor, with the service fixed
 * at construction; a failing update is only logged and the task still ends with null.
 */
package com.sap.mobile.healthcare.suite.commons;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class UpdatePatientFavoriteColorTask extends PooledAsyncTask<Patient, Void, Void> {

	private PatientService service;
	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(UpdatePatientFavoriteColorTask.class);
	
	public UpdatePatientFavoriteColorTask(PatientService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Patient... params) {
		
		// With no arguments nothing happens; only the first patient is sent and any further ones
		// are ignored.
		if (params.length > 0) {
			Patient p = params[0];
			try {
				service.updatePatient(p);
			} catch (ServiceException e) {
				logger.error("Error updating patient favorite color", e);
			}
		}
		
		return null;
	}
	
	
}
