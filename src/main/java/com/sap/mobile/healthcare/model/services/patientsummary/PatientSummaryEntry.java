/*
 * Represents one labelled text item of a patient summary, with an id and a flag for an attached
 * binary document.
 */
package com.sap.mobile.healthcare.model.services.patientsummary;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface PatientSummaryEntry extends 
Entity
{   
    Boolean hasBinaryDocument();
    
    String getId();
    
    String getLabel();
    
    String getText();
}
