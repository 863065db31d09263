/*
 * Looks up the physicians associated with a given patient, returning them as a list of Physician
 * entities.
 */
package com.sap.mobile.healthcare.model.services.physicians;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

public interface PhysiciansService extends Service
{
    List<Physician> getPhysicians(Patient patient) throws ServiceException;
}
