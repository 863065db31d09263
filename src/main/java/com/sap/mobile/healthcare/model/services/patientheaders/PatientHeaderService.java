package com.sap.mobile.healthcare.model.services.patientheaders;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

/**
 * Patient header service. Service for accessing patient headers.
 */
public interface PatientHeaderService extends Service {

  /**
   * Determine whether the patient header is available.
   * 
   * @return True if the service is available with the current data provider, otherwise false
   * @throws ServiceException In case of any error
   */
  boolean patientHeadersAvailable() throws ServiceException;

  /**
   * Fetch patient header of given patient.
   * 
   * @param patient Patient for which the patient header shall be fetched.
   * @param interval Time interval
   * @return Single patient header object.
   * @throws ServiceException In case of any error.
   */
  PatientHeader getPatientHeader(Patient patient, TimeInterval interval) throws ServiceException;
}
