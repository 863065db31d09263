package com.sap.mobile.healthcare.model.services.labresults;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

/**
 * Lab results service. Service for accessing lab results.
 */
public interface LabResultsService extends Service {

  /**
   * Fetch list of lab results. By default contains only basic information. For some information detail calls are required.
   * 
   * @param patient Patient
   * @return List of lab results
   * @throws ServiceException In case of any error
   */
  List<LabResult> getLabResults(Patient patient) throws ServiceException;

  /**
   * Fetch list of lab results for given time interval. By default contains only basic information. For some information detail calls
   * are required.
   * 
   * @param patient Patient
   * @param interval Time interval
   * @return List of lab results
   * @throws ServiceException In case of any error
   */
  List<LabResult> getLabResults(Patient patient, TimeInterval interval) throws ServiceException;

  /**
   * Fetch list of lab result measurement types for which lab results exist.
   * 
   * @param patient Patient for which the measurement types shall be fetched
   * @return List of lab result measurement types or empty list if no measurements types found
   * @throws ServiceException In case of any error
   */
  List<LabResultMeasurementType> getLabMeasurementTypes(Patient patient) throws ServiceException;

  /**
   * Fetch list of lab result measurement types for which lab results exist within given time interval.
   * 
   * @param patient Patient for which the measurement types shall be fetched
   * @param interval Time interval
   * @return List of lab result measurement types or empty list if no measurements types found
   * @throws ServiceException In case of any error
   */
  List<LabResultMeasurementType> getLabMeasurementTypes(Patient patient, TimeInterval interval)
      throws ServiceException;

  /**
   * Check if lab result measurement infos are available at all. This check is required because even if lab result measurement infos
   * are available the service result could be empty depending on the patient's existing lab result measurement infos.
   * 
   * @return true if lab result measurement infos are available, false otherwise
   * @throws ServiceException In case of any error
   */
  boolean labResultMeasurementInfosAvailable() throws ServiceException;

  /**
   * Fetch list of lab result measurement infos.
   * 
   * @param patient Patient for which the lab result measurement infos shall be fetched
   * @return List of lab result measurement infos or empty list if no lab result measurement info found
   * @throws ServiceException In case of any error
   */
  List<LabResultMeasurementInfo> getLabResultMeasurementInfos(Patient patient)
      throws ServiceException;

  /**
   * Fetch list of lab result measurement infos for given time interval.
   * 
   * @param patient Patient for which the lab result measurement infos shall be fetched
   * @param interval Time interval
   * @return List of lab result measurement infos or empty list if no lab result measurement info found
   * @throws ServiceException In case of any error
   */
  List<LabResultMeasurementInfo> getLabResultMeasurementInfos(Patient patient, TimeInterval interval)
      throws ServiceException;
}
