/*
 * Models a patient problem as a title and description, with the timestamp at which it was
 * observed.
 */
package com.sap.mobile.healthcare.model.services.problems;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Problem extends 
Entity
{   
    String getId(); 
    
    String getTitle();
    
    String getDescription();
    
    Date getObservationTimestamp();
}
