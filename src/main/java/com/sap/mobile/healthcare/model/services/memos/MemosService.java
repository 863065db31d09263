package com.sap.mobile.healthcare.model.services.memos;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

/**
 * Memos service. Service for accessing memos.
 * 
 */
public interface MemosService extends Service {

  /**
   * Determine the availability of this service for the current session.
   * 
   * @return True if the service is available with the current data provider, otherwise false
   * @throws ServiceException In case of any error
   */
  boolean memosAvailable() throws ServiceException;

  /**
   * Fetch list of memos of given patient.
   * 
   * @param patient Patient for which the memos shall be fetched
   * @return List of memos or empty list
   * @throws ServiceException In case of any error
   */
  List<Memo> getMemos(Patient patient) throws ServiceException;

  /**
   * Create new memo for the given patient.
   * 
   * @param memo Memo to be created.
   * @param patient Patient for which the memo shall be created.
   * @return Memo including ID generated in backend.
   * @throws ServiceException In case of any error
   */
  Memo createMemo(Memo memo, Patient patient) throws ServiceException;

  /**
   * Update given memo for the given patient.
   * 
   * @param memo Memo to be updated
   * @param patient Patient for which the memo shall be updated
   * @throws ServiceException In case of any error
   */
  void updateMemo(Memo memo, Patient patient) throws ServiceException;

}
