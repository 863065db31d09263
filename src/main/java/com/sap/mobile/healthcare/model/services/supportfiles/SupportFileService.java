/*
 * Uploads a filled-in SupportFile and returns the created record.
 */
package com.sap.mobile.healthcare.model.services.supportfiles;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

public interface SupportFileService extends Service
{
    SupportFile createSupportFile(SupportFile supportFile) throws ServiceException;
}
