/*
 * Service contract that lists a patient's diagnoses, with an overload that also takes a
 * TimeInterval; failures surface as ServiceException.
 */
package com.sap.mobile.healthcare.model.services.diagnoses;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

public interface DiagnosesService extends Service
{
    public List<Diagnosis> getDiagnoses(Patient patient) throws ServiceException;
    /**
     * Same query as the one-argument form, with a TimeInterval passed as well.
     */
    public List<Diagnosis> getDiagnoses(Patient patient, TimeInterval timeInterval) throws ServiceException;
 }
