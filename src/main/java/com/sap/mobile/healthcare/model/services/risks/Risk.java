/*
 * Models a risk flagged for a patient, with its name and the timestamp of the indication.
 */
package com.sap.mobile.healthcare.model.services.risks;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Risk extends 
Entity
{    
    String getId();
    
    String getName();
    
    Date getIndicationTimestamp();
}
