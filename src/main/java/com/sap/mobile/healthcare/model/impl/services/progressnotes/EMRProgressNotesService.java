/*
 * Reads and creates a patient's progress notes through the foundation layer, reads progress note
 * categories, reports which backend entry sets and associations are available, and clears cached
 * progress note data. The read and create methods share one path: check that the patient (and the
 * note) are EMR implementations, take the patient's "ProgressNotes" association, build a request
 * with the foundation layer's request builder, send it, and map the returned data entries to model
 * objects with a mapping strategy. Foundation-layer exceptions are wrapped in
 * ServiceExceptionImpl. The argument checks throw IllegalArgumentException, which no catch clause
 * handles, so it reaches the caller as is. After a create, the cache for the patient's progress
 * notes association is invalidated so that later reads return the new note.
 */
package com.sap.mobile.healthcare.model.impl.services.progressnotes;

import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.DataEntry.Association;
import com.sap.mobile.healthcare.foundation.DataEntry.Factory;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.CompatibilityControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.attachments.EMRAttachmentUpload;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNoteCategory;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNotesService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Every request, cache operation and compatibility query goes through the inherited
 * foundationLayer. The class keeps no per-call state of its own beyond constants, so a single
 * instance can serve all patients.
 */
public class EMRProgressNotesService extends EMRFoundationBasedService implements ProgressNotesService,
  PatientDataInvalidation {

  private static final long                    serialVersionUID            = 5414790674065286932L;

  /**
   * Association name followed from a patient entry to that patient's notes. It is used for reads,
   * for creates and for targeted cache invalidation.
   */
  private static final String                  K_PROGRESS_NOTES_ASSOCIATION = "ProgressNotes";

  /**
   * Expanded on reads so each note's attachments arrive in the same response. It is also the
   * association checked by attachmentsDownloadAvailable.
   */
  private static final String                  K_ATTACHMENT_DOWNLOADS_ASSOCIATION = "Attachments";
  /**
   * Association under which attachment upload entries are inlined when a note is created with
   * attachments.
   */
  private static final String                  K_ATTACHMENT_UPLOADS_ASSOCIATION = "AttachmentUploads";

  /**
   * Entry set read directly by getCategories and checked by categoriesAvailable.
   */
  private static final String                  K_PROGRESS_NOTE_CATEGORY_COLLECTION = "ProgressNoteCategoryCollection";
  /**
   * Only checked by progressNotesAvailable. Notes themselves are always reached through the
   * patient association, never through this collection name.
   */
  private static final String                  K_PROGRESS_NOTE_COLLECTION = "ProgressNoteCollection";

  private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRProgressNotesService.class);

  @Override
  public List<ProgressNote> getProgressNotesIncludingAttachments(Patient p, TimeInterval timeInterval)
    throws ServiceException {

    // The IllegalArgumentExceptions thrown below are not among the caught types, so they propagate
    // to the caller unwrapped rather than as ServiceException.
    try {
      if (p == null) {
        throw new IllegalArgumentException("Error! Patient instance must not be null.");
      }

      if (!(p instanceof EMRPatient)) {
        throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
      }

      EMRPatient patient = (EMRPatient) p;

      final Association followedAssociation = patient.getAssociation(K_PROGRESS_NOTES_ASSOCIATION);

      RequestBuilder rb = foundationLayer.getRequestBuilder();

      ReadEntriesRequest request = null;
      // A null interval means no filter, so every entry behind the patient's association is
      // requested.
      if (timeInterval != null) {
        String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);

        // The filter string produced by FilterBuilder narrows the notes to the interval. The
        // expand asks the backend to embed each note's attachments, which avoids a separate
        // request per note.
        request = rb.readEntries(followedAssociation).filter(timeIntervalFilter).expand(K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
      } else {
        request = rb.readEntries(followedAssociation).expand(K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
      }

      Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
      List<DataEntry> dataEntries = response.getData();

      // A null payload yields null, not an empty list, so callers have to handle both null and
      // empty results.
      if (dataEntries == null) {
        return null;
      }

      // Each data entry is converted by the note mapping strategy. Result order follows the order
      // of the entries in the response.
      List<ProgressNote> results = EntryListMapper.map(dataEntries, EMRProgressNote.MAPPING_STRATEGY);

      return results;

    } catch (BackendConnectionException e) {
      throw new ServiceExceptionImpl(e);
    } catch (RequestBuilderException e) {
      throw new ServiceExceptionImpl(e);
    } catch (MappingException e) {
      throw new ServiceExceptionImpl(e);
    } catch (DataFormatException e) {
      throw new ServiceExceptionImpl(e);
    } catch (AuthenticationException e) {
      throw new ServiceExceptionImpl(e);
    }
  }

  /**
   * Delegates with a null interval, which reads all of the patient's notes with attachments
   * expanded.
   */
  @Override
  public List<ProgressNote> getProgressNotesIncludingAttachments(Patient p) throws ServiceException {
    return getProgressNotesIncludingAttachments(p, null);
  }

  /**
   * Same request path as the attachment-including variant, except that no expand of attachments is
   * requested.
   */
  @Override
  public List<ProgressNote> getProgressNotes(Patient p, TimeInterval timeInterval) throws ServiceException {
    try {
      if (p == null) {
        throw new IllegalArgumentException("Error! Patient instance must not be null.");
      }

      if (!(p instanceof EMRPatient)) {
        throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
      }

      EMRPatient patient = (EMRPatient) p;

      final Association followedAssociation = patient.getAssociation(K_PROGRESS_NOTES_ASSOCIATION);

      RequestBuilder rb = foundationLayer.getRequestBuilder();

      ReadEntriesRequest request = null;
      if (timeInterval != null) {
        String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);

        request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
      } else {
        request = rb.readEntries(followedAssociation);
      }

      Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
      List<DataEntry> dataEntries = response.getData();

      // As in the other read, missing response data is reported as null rather than as an empty
      // list.
      if (dataEntries == null) {
        return null;
      }

      List<ProgressNote> results = EntryListMapper.map(dataEntries, EMRProgressNote.MAPPING_STRATEGY);

      return results;

    } catch (BackendConnectionException e) {
      throw new ServiceExceptionImpl(e);
    } catch (RequestBuilderException e) {
      throw new ServiceExceptionImpl(e);
    } catch (MappingException e) {
      throw new ServiceExceptionImpl(e);
    } catch (DataFormatException e) {
      throw new ServiceExceptionImpl(e);
    } catch (AuthenticationException e) {
      throw new ServiceExceptionImpl(e);
    }
  }

  /**
   * Delegates with a null interval, so the read is unfiltered.
   */
  @Override
  public List<ProgressNote> getProgressNotes(Patient p) throws ServiceException {
    return getProgressNotes(p, null);

  }

  /**
   * The patient is validated before the note, so when both arguments are null the reported message
   * is the patient one.
   */
  @Override
  public ProgressNote createProgressNote(ProgressNote n, Patient p) throws ServiceException {
    try {
      if (p == null) {
        throw new IllegalArgumentException("Error! Patient instance must not be null.");
      }

      if (!(p instanceof EMRPatient)) {
        throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
      }

      if (n == null) {
        throw new IllegalArgumentException("Error! ProgressNote instance must not be null.");
      }

      if (!(n instanceof EMRProgressNote)) {
        throw new IllegalArgumentException("Error! Unsupported ProgressNote implementation.");
      }

      EMRPatient patient = (EMRPatient) p;
      EMRProgressNote progressNote = (EMRProgressNote) n;

      final Association progressNotesAssoctiation = patient.getAssociation(K_PROGRESS_NOTES_ASSOCIATION);
      RequestBuilder rb = foundationLayer.getRequestBuilder();
      // The factory comes from the same request builder that creates the request, so the mapped
      // entry and the request belong to one builder.
      Factory dataEntryFactory = rb.getDataEntryFactory();

      // Converts the model note into a data entry suitable for the create request.
      DataEntry progressNoteDataEntry = EMRProgressNote.MAPPING_STRATEGY.map(progressNote, dataEntryFactory);

      CreateEntryRequest request = rb.createEntry(progressNotesAssoctiation, progressNoteDataEntry);

      Response<DataEntry> createResponse = foundationLayer.sendRequest(request);
      // A null response returns null before any mapping or cache invalidation takes place.
      if (createResponse == null) {
        return null;
      }

      DataEntry createdEntry = (DataEntry) createResponse.getData();

      // The returned note is mapped from the entry the backend sent back, not from the note passed
      // in.
      EMRProgressNote note = (EMRProgressNote) EMRProgressNote.MAPPING_STRATEGY.map(createdEntry);

      // invalidate Cache for ProgressNotesAssociation
      try {
        // Reads the association again, and only a non-null one leads to invalidation. Without this
        // step, later reads could be served the cached list that lacks the new note.
        Association progressNotesAssociation = patient.getAssociation(K_PROGRESS_NOTES_ASSOCIATION);
        if (progressNotesAssociation != null) {
          CacheControl cacheControl = foundationLayer.getCacheControl();
          cacheControl.invalidateCacheForAsscociation(progressNotesAssociation);
        }
      } catch (CacheControlUnsupportedException e) {
        // A missing cache control is only logged; the created note is still returned, even though
        // cached reads may not show it yet.
        logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity creation. Creation may have succeeded on the server but might not be reflected on the client.");
      }

      return note;

    } catch (BackendConnectionException e) {
      throw new ServiceExceptionImpl(e);
    } catch (AuthenticationException e) {
      throw new ServiceExceptionImpl(e);
    } catch (RequestBuilderException e) {
      throw new ServiceExceptionImpl(e);
    } catch (MappingException e) {
      throw new ServiceExceptionImpl(e);
    } catch (DataFormatException e) {
      throw new ServiceExceptionImpl(e);
    }
  }

  /**
   * The attachments list is dereferenced for its size, so it must not be null. An empty list
   * creates the note with an empty inline attachment set.
   */
  @Override
  public ProgressNote createProgressNote(ProgressNote n,  List<Attachment> attachments, Patient p) throws ServiceException {
    try {
      if (p == null) {
        throw new IllegalArgumentException("Error! Patient instance must not be null.");
      }

      if (!(p instanceof EMRPatient)) {
        throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
      }

      if (n == null) {
        throw new IllegalArgumentException("Error! ProgressNote instance must not be null.");
      }

      if (!(n instanceof EMRProgressNote)) {
        throw new IllegalArgumentException("Error! Unsupported ProgressNote implementation.");
      }

      EMRPatient patient = (EMRPatient) p;
      EMRProgressNote progressNote = (EMRProgressNote) n;

      final Association progressNotesAssociation = patient.getAssociation(K_PROGRESS_NOTES_ASSOCIATION);
      RequestBuilder rb = foundationLayer.getRequestBuilder();

      // Each Attachment is copied into an EMRAttachmentUpload carrying its id, name and data,
      // because the upload mapping strategy maps EMRAttachmentUpload objects. For example, two
      // attachments become two upload entries.
      List<EMRAttachmentUpload> attachmentUploads = new ArrayList<EMRAttachmentUpload>(attachments.size());
      for (Attachment attachment : attachments) {
    	  EMRAttachmentUpload attachmentUpload = new EMRAttachmentUpload();
    	  attachmentUpload.setId(attachment.getId());
    	  attachmentUpload.setName(attachment.getName());
    	  attachmentUpload.setData(attachment.getData());
    	  attachmentUploads.add(attachmentUpload);
      }

      Factory dataEntryFactory = rb.getDataEntryFactory();
      DataEntry progressNoteDataEntry = EMRProgressNote.MAPPING_STRATEGY.map(progressNote,
          dataEntryFactory);
      // The upload entries are built with the same factory as the note entry, so both are valid in
      // the same request.
      List<DataEntry> attachementsEntries = EntryListMapper.map(attachmentUploads,
        EMRAttachmentUpload.MAPPING_STRATEGY, dataEntryFactory);

      CreateEntryRequest request = rb.createEntry(progressNotesAssociation, progressNoteDataEntry);
      // Inlining nests the upload entries under the AttachmentUploads association, so the note and
      // its attachments are sent in one create request.
      request.inline(K_ATTACHMENT_UPLOADS_ASSOCIATION, attachementsEntries);

      Response<DataEntry> response = foundationLayer.sendRequest(request);
      // Unlike the attachment-free create, this method does not check the response for null before
      // reading its data.
      DataEntry entry = response.getData();

      EMRProgressNote createdNote = (EMRProgressNote) EMRProgressNote.MAPPING_STRATEGY.map(entry);

      // invalidate Cache for ProgressNotesAssociation
      if (progressNotesAssociation != null) {
        try {
          CacheControl cacheControl = foundationLayer.getCacheControl();
          cacheControl.invalidateCacheForAsscociation(progressNotesAssociation);
        } catch (CacheControlUnsupportedException e) {
          logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity creation. Creation may have succeeded on the server but might not be reflected on the client.");
        }
      }

      return createdNote;

    } catch (BackendConnectionException e) {
      throw new ServiceExceptionImpl(e);
    } catch (AuthenticationException e) {
      throw new ServiceExceptionImpl(e);
    } catch (RequestBuilderException e) {
      throw new ServiceExceptionImpl(e);
    } catch (MappingException e) {
      throw new ServiceExceptionImpl(e);
    } catch (DataFormatException e) {
      throw new ServiceExceptionImpl(e);
    }
  }

  /**
   * Categories are not tied to a patient; the whole category collection is read by its entry set
   * name.
   */
  @Override
  public List<ProgressNoteCategory> getCategories() throws ServiceException {
    try {

      RequestBuilder requestBuilder = foundationLayer.getRequestBuilder();
      ReadEntriesRequest request = requestBuilder.readEntries(K_PROGRESS_NOTE_CATEGORY_COLLECTION);

      Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
      List<DataEntry> responseData = response.getData();

      // Missing response data is returned as null, consistent with the progress note reads.
      if (responseData == null) {
        return null;
      }

      List<ProgressNoteCategory> result = EntryListMapper.map(responseData,
        EMRProgressNoteCategory.MAPPING_STRATEGY);

      return result;
    } catch (BackendConnectionException e) {
      throw new ServiceExceptionImpl(e);
    } catch (AuthenticationException e) {
      throw new ServiceExceptionImpl(e);
    } catch (RequestBuilderException e) {
      throw new ServiceExceptionImpl(e);
    } catch (DataFormatException e) {
      throw new ServiceExceptionImpl(e);
    } catch (MappingException e) {
      throw new ServiceExceptionImpl(e);
    }

  }

  /**
   * Asks the compatibility control whether the backend exposes the category entry set. If
   * compatibility control is unsupported, this throws ServiceException instead of returning false.
   */
  @Override
  public boolean categoriesAvailable() throws ServiceException {
    try {
      return foundationLayer.getCompatibilityControl().isEntrySetSupported(
        K_PROGRESS_NOTE_CATEGORY_COLLECTION);
    } catch (CompatibilityControlUnsupportedException e) {
      throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
    }
  }

  /**
   * Same check as categoriesAvailable, applied to the progress note collection.
   */
  @Override
  public boolean progressNotesAvailable() throws ServiceException {
    try {
      return foundationLayer.getCompatibilityControl().isEntrySetSupported(
        K_PROGRESS_NOTE_COLLECTION);
    } catch (CompatibilityControlUnsupportedException e) {
      throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
    }
  }

  /**
   * Checks that the ProgressNote entity type offers the attachments association, which the
   * expanding reads rely on.
   */
  @Override
  public boolean attachmentsDownloadAvailable() throws ServiceException {
    try {
      return foundationLayer.getCompatibilityControl().isAssociationAvailable("MOBILE_EMR.ProgressNote", K_ATTACHMENT_DOWNLOADS_ASSOCIATION);
    } catch (CompatibilityControlUnsupportedException e) {
      throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
    }
  }

  /**
   * Checks that the ProgressNote entity type offers the upload association, which
   * createProgressNote with attachments inlines into.
   */
  @Override
  public boolean attachmentsUploadAvailable() throws ServiceException {
    try {
      return foundationLayer.getCompatibilityControl().isAssociationAvailable("MOBILE_EMR.ProgressNote", K_ATTACHMENT_UPLOADS_ASSOCIATION);
    } catch (CompatibilityControlUnsupportedException e) {
      throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
    }
  }

  /**
   * Clears this patient's cached notes and the category cache. A null patient throws
   * IllegalArgumentException, which is not caught here.
   */
  @Override
  public void invalidateData(EMRPatient p) {
    try {
      if(p == null) {
        throw new IllegalArgumentException("Error! Patient must not be null.");
      }

      // invalidate Cache for ProgressNoteAssociation
      Association progressNotesAssociation = p.getAssociation(K_PROGRESS_NOTES_ASSOCIATION);
      // When the patient has no progress notes association, nothing is invalidated, not even the
      // category cache.
      if(progressNotesAssociation != null) {
        CacheControl cacheControl = foundationLayer.getCacheControl();
        cacheControl.invalidateCacheForAsscociation(progressNotesAssociation);
        // Categories are cleared by entity type name, because they are not reached through a
        // patient association.
        cacheControl.invalidateCache("MOBILE_EMR.ProgressNoteCategory");
      }
    } catch (CacheControlUnsupportedException e) {
      // A missing cache control aborts the invalidation with a log entry and throws nothing to the
      // caller.
      logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
    }
  }

  /**
   * Clears the progress note and category caches by entity type name, so cached data for every
   * patient is dropped at once.
   */
  @Override
  public void invalidateDataForAllPatients() {
    try {
      CacheControl cacheControl = foundationLayer.getCacheControl();
      cacheControl.invalidateCache("MOBILE_EMR.ProgressNote");
      cacheControl.invalidateCache("MOBILE_EMR.ProgressNoteCategory");
    } catch (CacheControlUnsupportedException e) {
      // As in invalidateData, a missing cache control is logged and the method returns normally.
      logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
    }

  }

}
