/*
 * Service contract that lists a patient's documents, with an overload that also takes a
 * TimeInterval, and fetches the binary content of a single document.
 */
package com.sap.mobile.healthcare.model.services.documents;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

public interface DocumentsService extends Service
{
    public List<Document> getDocuments(Patient patient) throws ServiceException;
    public List<Document> getDocuments(Patient patient, TimeInterval timeInterval) throws ServiceException;

    /**
     * Content is requested per document through this call, apart from the list calls that return
     * the Document records.
     */
    public Binary getBinary(Document document) throws ServiceException;
}
