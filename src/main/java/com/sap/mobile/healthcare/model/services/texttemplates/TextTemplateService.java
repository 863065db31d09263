/*
 * Provides text templates, kept as separate lists for to-dos and progress notes, plus a check for
 * whether templates are supported.
 */
package com.sap.mobile.healthcare.model.services.texttemplates;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

import java.util.List;

public interface TextTemplateService extends 
Service
{
    List<TextTemplate> getTodoTextTemplates() throws ServiceException;
    
    List<TextTemplate> getProgressNoteTextTemplates() throws ServiceException;
    
    /**
     * This one check covers both template lists.
     */
    boolean textTemplatesAvailable() throws ServiceException;
}
