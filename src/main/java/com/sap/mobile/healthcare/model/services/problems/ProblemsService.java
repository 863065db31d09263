/*
 * Fetches a patient's problems, either unrestricted or limited to a TimeInterval, each call able
 * to throw ServiceException.
 */
package com.sap.mobile.healthcare.model.services.problems;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

public interface ProblemsService extends 
Service
{
    List<Problem> getProblems(Patient patient) throws ServiceException;
    
    /**
     * This overload narrows the result to the given time interval.
     */
    List<Problem> getProblems(Patient patient, TimeInterval timeInterval) throws ServiceException;
}
