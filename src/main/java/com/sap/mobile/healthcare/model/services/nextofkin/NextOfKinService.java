package com.sap.mobile.healthcare.model.services.nextofkin;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

/**
 * NextOfKin service. Service for accessing next of kins.
 */
public interface NextOfKinService extends Service {

  /**
   * Fetch next of kin information of given patient.
   * 
   * @param patient Patient for which the next of kin information shall be fetched.
   * @return List of next of kins.
   * @throws ServiceException In case of any error.
   */
  List<NextOfKin> getNextOfKinInformation(Patient patient) throws ServiceException;
}
