/*
 * Models a procedure performed on a patient: code, description, conduction timestamp and whether
 * it is the primary procedure.
 */
package com.sap.mobile.healthcare.model.services.procedures;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface Procedure extends 
Entity
{    
    String getId();
    
    String getCode();
    
    String getDescription();
    
    Date getConductionTimestamp();
    
    Boolean isPrimaryProcedure();
}
