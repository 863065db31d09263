/*
 * Service contract that loads the allergy list for one patient and reports failures through the
 * checked ServiceException.
 */
package com.sap.mobile.healthcare.model.services.allergies;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

public interface AllergiesService extends Service
{
    public List<Allergy> getAllergies(Patient patient) throws ServiceException;
}
