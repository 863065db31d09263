/*
 * Declares the progress-note operations: reading a patient's notes with or without attachments and
 * optionally within a TimeInterval, creating notes with or without attachments, and listing
 * categories. Several boolean methods report whether a feature is available, which a caller can
 * check before using the related calls. Every method can throw ServiceException.
 */
package com.sap.mobile.healthcare.model.services.progressnotes;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

public interface ProgressNotesService extends 
Service
{
    List<ProgressNote> getProgressNotes(Patient patient) throws ServiceException;
    
    /**
     * This overload limits the notes returned to the given time interval.
     */
    List<ProgressNote> getProgressNotes(Patient patient, TimeInterval timeInterval) throws ServiceException;
    
    /**
     * This variant asks for the notes together with their attachments, unlike getProgressNotes.
     */
    List<ProgressNote> getProgressNotesIncludingAttachments(Patient patient) throws ServiceException;
    
    List<ProgressNote> getProgressNotesIncludingAttachments(Patient patient, TimeInterval timeInterval) throws ServiceException;
    
    ProgressNote createProgressNote(ProgressNote progressNote, Patient patient) throws ServiceException;
    
    /**
     * This overload uploads attachments along with the note and returns a ProgressNote for the
     * created note.
     */
    ProgressNote createProgressNote(ProgressNote progressNote, List<Attachment> attachments, Patient patient) throws ServiceException;
    
    /**
     * Reports whether categories are supported, which a caller can check before calling
     * getCategories.
     */
    boolean categoriesAvailable() throws ServiceException;
    
    List<ProgressNoteCategory> getCategories() throws ServiceException;
    
    boolean progressNotesAvailable() throws ServiceException;
    
    /**
     * These two checks are kept apart, so downloading and uploading attachments can each be
     * available on its own.
     */
    boolean attachmentsDownloadAvailable() throws ServiceException;
    
    boolean attachmentsUploadAvailable() throws ServiceException;
}
