/*
 * Receives the loaded templates: the full list plus the recent and favourite lists, which contain
 * the same objects ordered by stored position.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.texttemplates;

import com.sap.mobile.healthcare.smartkeyboardextension.extender.model.ShortCutButtonVO;

import java.util.List;

public interface TextTemplateHandlerListener {

    void onTextTemplatesPrepared(List<ShortCutButtonVO> allTemplates, List<ShortCutButtonVO> recentlyUsedTemplates,
            List<ShortCutButtonVO> favouriteTemplates);

}
