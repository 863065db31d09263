/*
 * Service contract that fetches binary data for a doctor, who is represented by the shared User
 * entity rather than a doctor-specific type.
 */
package com.sap.mobile.healthcare.model.services.doctors;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;

public interface DoctorsService extends Service
{
    public Binary getBinaryData(final User doctor) throws ServiceException;
}
