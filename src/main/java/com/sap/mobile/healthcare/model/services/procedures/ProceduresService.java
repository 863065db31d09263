/*
 * Fetches a patient's procedures, either unrestricted or limited to a TimeInterval, each call able
 * to throw ServiceException.
 */
package com.sap.mobile.healthcare.model.services.procedures;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

public interface ProceduresService extends 
Service
{
    List<Procedure> getProcedures(Patient patient) throws ServiceException;
    
    /**
     * This overload narrows the result to the given time interval.
     */
    List<Procedure> getProcedures(Patient patient, TimeInterval timeInterval) throws ServiceException;
}
