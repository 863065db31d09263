/*
 * Supplies the text templates for progress notes by asking the given template service for its
 * progress-note templates.
 */
package com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplate;
import com.sap.mobile.healthcare.model.services.texttemplates.TextTemplateService;
import com.sap.mobile.healthcare.smartkeyboardextension.texttemplates.TextTemplateLoader;

import java.util.List;

public class ProgressNotesTextTemplateLoader implements TextTemplateLoader {

	private static final long serialVersionUID = -6237641198080473418L;

	@Override
	public List<TextTemplate> loadTextTemplates(TextTemplateService textTemplateService) throws ServiceException {
		// Returns the service's list as is, and any ServiceException passes straight to the
		// caller.
		return textTemplateService.getProgressNoteTextTemplates();
	}
}
