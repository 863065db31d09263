/*
 * Names one category a progress note can be filed under, identified by its id.
 */
package com.sap.mobile.healthcare.model.services.progressnotes;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface ProgressNoteCategory extends 
Entity
{   
    String getId();
    
    String getName();
}
