/*
 * Declares the patient operations: listing the patients of a PatientList, free-text search,
 * reading and attaching a patient's Binary, and writing a patient back. Every method can throw
 * ServiceException.
 */
package com.sap.mobile.healthcare.model.services.patients;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;

import java.util.List;

public interface PatientService extends 
Service
{
    List<Patient> getPatients(final PatientList patientList) throws ServiceException;
    
    List<Patient> searchPatients(final String searchTerm) throws ServiceException;
    
    Binary getBinaryData(Patient patient) throws ServiceException;
    
    void setBinaryData(Patient patient, Binary binary) throws ServiceException;
    
    /**
     * This is a capability check for changing favorite colors, separate from updatePatient itself.
     */
    boolean isUpdateFavoriteColorCodeAvailable() throws ServiceException;
    
    void updatePatient(Patient patient) throws ServiceException;
}
