/*
 * Provides the entries that make up one patient's summary.
 */
package com.sap.mobile.healthcare.model.services.patientsummary;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

public interface PatientSummaryService extends 
Service
{
    /**
     * Returns the summary entries for the given patient as a list, or throws ServiceException if
     * the lookup fails.
     */
    List<PatientSummaryEntry> getPatientSummaryEntries(Patient patient) throws ServiceException;
}
