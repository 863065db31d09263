package com.sap.mobile.healthcare.model.services.insurances;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

/**
 * Insurances service. Service for accessing insurances of a patient.
 */
public interface InsurancesService extends Service {

  /**
   * Fetch list of insurances.
   * 
   * @param patient Patient for which the insurances shall be fetched
   * @return List of insurances
   * @throws ServiceException In case of any error
   */
  List<Insurance> getInsurances(Patient patient) throws ServiceException;
}
