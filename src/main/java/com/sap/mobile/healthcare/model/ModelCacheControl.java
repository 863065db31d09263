/*
 * Discards cached patient data, either for all patients or for one patient.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.services.patients.Patient;

public interface ModelCacheControl {
    public void invalidateCacheOfAllPatients();
    public void invalidateCacheOfPatient(Patient patient);
}
