/*
 * Models a reusable text snippet with a short key for selecting it and the full text it stands
 * for.
 */
package com.sap.mobile.healthcare.model.services.texttemplates;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface TextTemplate extends 
Entity
{    
    String getId();
    
    String getShortKey();
    
    String getText();
}
