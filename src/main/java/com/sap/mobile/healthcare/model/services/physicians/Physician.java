/*
 * Describes a physician linked to a patient: name, title, specialization, role as an id and a
 * name, and two phone numbers.
 */
package com.sap.mobile.healthcare.model.services.physicians;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface Physician extends 
Entity
{   
    String getId();
    
    String getName();
    
    String getTitle();
    
    String getSpecialization();
    
    String getRoleId();
    
    String getRoleName();
    
    String getPhone1();
    
    String getPhone2();
}
