/*
 * Service contract that returns the contacts for one patient and reports failures through
 * ServiceException.
 */
package com.sap.mobile.healthcare.model.services.contacts;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

public interface ContactsService extends Service
{
    public List<Contact> getContacts(Patient patient) throws ServiceException;
}
