package com.sap.mobile.healthcare.model.services.patientlists;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

import java.util.List;

/**
 * Patient list service. Service for accessing patient lists.
 */
public interface PatientListService extends Service {

  /**
   * Fetch available patient lists.
   * 
   * @param searchString String to search for
   * @return List of patient lists
   * @throws ServiceException In case of any error
   */
  List<PatientList> getPatientLists(String searchString) throws ServiceException;

  /**
   * Fetch filters for given list.
   * 
   * @param patientList Patient list for which the filters shall be fetched
   * @return List of list filters or empty list if no filters found
   * @throws ServiceException In case of any error
   */
  List<PatientListFilter> getFilters(PatientList patientList) throws ServiceException;
}
