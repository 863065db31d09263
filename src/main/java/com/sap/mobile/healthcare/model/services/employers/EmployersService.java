package com.sap.mobile.healthcare.model.services.employers;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

/**
 * EmployersService. Service for accessing employers.
 */
public interface EmployersService extends Service {

  /**
   * Fetch employers of given patient.
   * 
   * @param patient Patient for which the employers shall be fetched.
   * @return List of employers.
   * @throws ServiceException In case of any error.
   */
  List<Employer> getEmployers(Patient patient) throws ServiceException;
}
