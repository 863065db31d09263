package com.sap.mobile.healthcare.smartkeyboardextension.texttemplates;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplate;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;

import java.io.Serializable;
import java.util.List;

/**
 * Implementations of this interface are capable of loading relevant sets of {@link TextTemplate}s.
 */
public interface TextTemplateLoader extends Serializable {

    /**
     * May throw ServiceException; the handler logs it and sends no result to its listener.
     */
    List<TextTemplate> loadTextTemplates(TextTemplateService textTemplateService) throws ServiceException;

}
