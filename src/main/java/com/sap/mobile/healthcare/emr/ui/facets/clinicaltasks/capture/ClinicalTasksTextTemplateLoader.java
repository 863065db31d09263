/*
 * Text template loader for clinical task capture: it asks the given template service for its to-do
 * templates and returns that list directly, letting a ServiceException reach the caller.
 */
package com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplate;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;
import com.sap.mobile.healthcare.smartkeyboardextension.texttemplates.TextTemplateLoader;

import java.util.List;

public class ClinicalTasksTextTemplateLoader implements TextTemplateLoader {

    private static final long serialVersionUID = -8826189473002778341L;

    @Override
    public List<TextTemplate> loadTextTemplates(TextTemplateService service) throws ServiceException {
        return service.getTodoTextTemplates();
    }
}
