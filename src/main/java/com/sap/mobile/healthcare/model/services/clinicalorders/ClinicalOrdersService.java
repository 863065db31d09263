/*
 * Service contract that lists a patient's clinical orders, with an overload that also takes a
 * TimeInterval.
 */
package com.sap.mobile.healthcare.model.services.clinicalorders;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

public interface ClinicalOrdersService extends Service
{
    public List<ClinicalOrder> getClinicalOrders(Patient patient) throws ServiceException;

    /**
     * Same query as the one-argument form, with a TimeInterval passed alongside the patient.
     */
    public List<ClinicalOrder> getClinicalOrders(Patient patient, TimeInterval timeInterval) throws ServiceException;
}
