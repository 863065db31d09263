/*
 * Fetches a patient's risks and reports whether the risk feature is available.
 */
package com.sap.mobile.healthcare.model.services.risks;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

public interface RisksService extends 
Service
{
    List<Risk> getRisks(Patient patient) throws ServiceException;
    
    /**
     * Callers can check this before calling getRisks.
     */
    boolean risksAvailable() throws ServiceException;
}
