package com.sap.mobile.healthcare.model.impl.services.attachments;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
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
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.services.progressnotes.EMRProgressNote;
import com.sap.mobile.healthcare.model.impl.services.todos.EMRTodo;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRAttachmentService extends EMRFoundationBasedService implements AttachmentService, PatientDataInvalidation
{
    /**
     * Read and write use different parent links: listing follows "Attachments", creation posts to
     * "AttachmentUploads".
     */
    private static final String K_ATTACHMENTS_ASSOCIATION = "Attachments";
    private static final String K_ATTACHMENTS_UPLOAD_ASSOCIATION = "AttachmentUploads";
    /**
     * Association keys looked up on an attachment to find the URL of its binary content.
     */
    private static final String K_EDIT_ASSOCIATION = "edit";
    private static final String K_SELF_ASSOCIATION = "self";
    
    /**
     * Collection name given to the compatibility control to ask which operations the backend
     * supports for attachments.
     */
    private static final String ATTACHMENT_COLLECTION = "AttachmentCollection";
    /**
     * Prefixes passed to the cache control's wildcard invalidation in
     * invalidateDataForAllPatients, next to the attachment entity type.
     */
    private static final String AUDIO_MIME_TYPE_WILDCARD = "audio/";
    private static final String IMAGE_MIME_TYPE_WILDCARD = "image/";
    
    private static final long serialVersionUID = 9189053269090959502L;

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRAttachmentService.class);
    
    public EMRAttachmentService() {
        super();
    }

    /**
     * Fetches the attachments linked to a progress note and caches the mapped list on that note.
     */
    @Override
    public List<Attachment> getAttachments(ProgressNote p) throws ServiceException {
        try {            
            // IllegalArgumentException is not among the caught exceptions, so argument errors
            // reach the caller unwrapped instead of as ServiceException.
            if(p == null) {
                throw new IllegalArgumentException("Error! ProgressNote instance must not be null.");
            }
            
            if(!(p instanceof EMRProgressNote)) {
                throw new IllegalArgumentException("Error! Unsupported ProgressNote implementation.");
            }
            
            EMRProgressNote note = (EMRProgressNote) p;

            // The note must have been read from the server with its associations; this link
            // decides which attachment set is requested.
            DataEntry.Association attachmentsAssociation = note.getAssociation(K_ATTACHMENTS_ASSOCIATION);
            
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            ReadEntriesRequest request = rb.readEntries(attachmentsAssociation);
            Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);
            
            List<DataEntry> responseData = response.getData();
            // A null response body gives a null result rather than an empty list, and the note's
            // stored attachments are left as they were; an empty body is mapped to an empty list
            // and stored.
            List attachments = (responseData == null)
                    ? null
                    : EntryListMapper.map(responseData, EMRAttachment.MAPPING_STRATEGY);
            if (responseData != null) {
                note.setAttachments(attachments);
            }
            
            return(attachments);
        } catch (RequestBuilderException e) {
            // Each checked foundation failure is wrapped in ServiceExceptionImpl, so callers only
            // handle ServiceException.
            throw new ServiceExceptionImpl(e);
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        }
    }
    
    
    @Override
    public List<Attachment> getAttachments(Todo t) throws ServiceException {
        try {            
            if(t == null) {
                throw new IllegalArgumentException("Error! Todo instance must not be null.");
            }
            
            if(!(t instanceof EMRTodo)) {
                throw new IllegalArgumentException("Error! Unsupported Todo implementation.");
            }
            
            EMRTodo todo = (EMRTodo) t;

            DataEntry.Association attachmentsAssociation = todo.getAssociation(K_ATTACHMENTS_ASSOCIATION);
            
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            ReadEntriesRequest request = rb.readEntries(attachmentsAssociation);
            Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);
            
            List<DataEntry> responseData = response.getData();
            List attachments = (responseData == null)
                    ? null
                    : EntryListMapper.map(responseData, EMRAttachment.MAPPING_STRATEGY);
            if (responseData != null) {
                todo.setAttachments(attachments);
            }
            
            return(attachments);
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    
    /**
     * Uploads an attachment under a progress note and returns the server's version of it, or null
     * if the server returned no entry.
     */
    @Override
    public Attachment createAttachment(Attachment a, ProgressNote n) throws ServiceException {
        try {
            if(a == null) {
                throw new IllegalArgumentException("Error! Attachment must not be null.");
            }
            
            if(n == null) {
                throw new IllegalArgumentException("Error! ProgressNote must not be null.");
            }
            
            if(!(a instanceof EMRAttachment)) {
                throw new IllegalArgumentException("Error! Unsupported Attachment implementation.");
            }
            
            if(!(n instanceof EMRProgressNote)) {
                throw new IllegalArgumentException("Error! Unsupported ProgressNote implementation.");
            }
            
            EMRAttachment attachment = (EMRAttachment) a;
            EMRProgressNote note = (EMRProgressNote) n;
            // The upload is written as a separate entity type whose mapping adds no associations,
            // so only id, name and data are carried over. The Binary is passed by reference, and
            // its mime type and bytes must be set, since the upload mapping reads them without a
            // null check.
            EMRAttachmentUpload attachmentUpload = new EMRAttachmentUpload();
            attachmentUpload.setId(attachment.getId());
            attachmentUpload.setName(attachment.getName());
            attachmentUpload.setData(attachment.getData());

            // Creation posts to the upload link, not the "Attachments" link used for listing.
            DataEntry.Association attachmentsAssociation = note.getAssociation(K_ATTACHMENTS_UPLOAD_ASSOCIATION);
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            DataEntry.Factory factory = rb.getDataEntryFactory();
            DataEntry attachmentEntry = EMRAttachmentUpload.MAPPING_STRATEGY.map(attachmentUpload, factory);
            
            CreateEntryRequest request = rb.createEntry(attachmentsAssociation, attachmentEntry);
            
            // The reply body is cast to a single DataEntry; null means the server sent no created
            // entry.
            DataEntry createdEntry = (DataEntry) this.foundationLayer.sendRequest(request).getData();
            
            EMRAttachment createdAttachment;
            // A null reply is only logged: null is returned and the cache is not invalidated.
            if (createdEntry == null) {
                logger.warn("Warning! Created Attachment Entry returned by server was null. Entry might not have been created.");
                createdAttachment = null;
            } else {
                // The reply is read with the upload mapping, then id, name and data are copied
                // into a new EMRAttachment; no associations are set on it here.
                EMRAttachmentUpload createdAttachmentUpload = EMRAttachmentUpload.MAPPING_STRATEGY.map(createdEntry);
                createdAttachment = new EMRAttachment();
                createdAttachment.setId(createdAttachmentUpload.getId());
                createdAttachment.setName(createdAttachmentUpload.getName());
                createdAttachment.setData(createdAttachmentUpload.getData());
                
                // Invalidation runs only after a successful create. If the cache control is
                // unavailable the error is logged and the created attachment is still returned,
                // because the server side already succeeded.
                try {
                    DataEntry.Association attachmentsDownloadAssociation = note.getAssociation(K_ATTACHMENTS_ASSOCIATION);
                    // A note without an "Attachments" link has no cached listing to drop.
                    if (attachmentsDownloadAssociation != null) {
                        CacheControl cacheControl = this.foundationLayer.getCacheControl();
                        cacheControl.invalidateCacheForAsscociation(attachmentsDownloadAssociation);
                    }
                } catch (CacheControlUnsupportedException e) {
                    logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity creation. Creation may have succeeded on the server but might not be reflected on the client.");
                }
            }
            
            return createdAttachment;
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    
    @Override
    public Attachment createAttachment(Attachment a, Todo t) throws ServiceException {
        try {
            if(a == null) {
                throw new IllegalArgumentException("Error! Attachment must not be null.");
            }
            
            if(t == null) {
                throw new IllegalArgumentException("Error! ProgressNote must not be null.");
            }
            
            if(!(a instanceof EMRAttachment)) {
                throw new IllegalArgumentException("Error! Unsupported Attachment implementation.");
            }
            
            if(!(t instanceof EMRTodo)) {
                throw new IllegalArgumentException("Error! Unsupported ProgressNote implementation.");
            }
            
            EMRAttachment attachment = (EMRAttachment) a;
            EMRTodo todo = (EMRTodo) t;
            EMRAttachmentUpload attachmentUpload = new EMRAttachmentUpload();
            attachmentUpload.setId(attachment.getId());
            attachmentUpload.setName(attachment.getName());
            attachmentUpload.setData(attachment.getData());

            DataEntry.Association attachmentsAssociation = todo.getAssociation(K_ATTACHMENTS_UPLOAD_ASSOCIATION);
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            DataEntry.Factory factory = rb.getDataEntryFactory();
            DataEntry attachmentEntry = EMRAttachmentUpload.MAPPING_STRATEGY.map(attachmentUpload, factory);
            
            CreateEntryRequest request = rb.createEntry(attachmentsAssociation, attachmentEntry);
            
            // Null data means no created entry came back; the warning is logged and null is
            // returned without touching the cache.
            DataEntry createdEntry = (DataEntry) this.foundationLayer.sendRequest(request).getData();
            
            EMRAttachment createdAttachment;
            if (createdEntry == null) {
                logger.warn("Warning! Created Attachment Entry returned by server was null. Entry might not have been created.");
                createdAttachment = null;
            } else {
                EMRAttachmentUpload createdAttachmentUpload = EMRAttachmentUpload.MAPPING_STRATEGY.map(createdEntry);
                createdAttachment = new EMRAttachment();
                createdAttachment.setId(createdAttachmentUpload.getId());
                createdAttachment.setName(createdAttachmentUpload.getName());
                createdAttachment.setData(createdAttachmentUpload.getData());
                
                try {
                    DataEntry.Association attachmentsDownloadAssociation = todo.getAssociation(K_ATTACHMENTS_ASSOCIATION);
                    if (attachmentsDownloadAssociation != null) {
                        CacheControl cacheControl = this.foundationLayer.getCacheControl();
                        cacheControl.invalidateCacheForAsscociation(attachmentsDownloadAssociation);
                    }
                } catch (CacheControlUnsupportedException e) {
                    logger.error("Could not retrieve cache control from Foundation Layer. Cannot invalidate cache for entity creation. Creation may have succeeded on the server but might not be reflected on the client.");
                }
            }
            
            return createdAttachment;
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (MappingException e) {
            throw new ServiceExceptionImpl(e);
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        }
    }
    
    
    /**
     * Downloads an attachment's content as a new Binary; the attachment's own data field is not
     * updated.
     */
    @Override
    public Binary getBinaryData(Attachment a) throws ServiceException {
        try {
            if(a == null) {
                throw new IllegalArgumentException("Error! Attachment must not be null");
            }
            
            if(!(a instanceof EMRAttachment)) {
                throw new IllegalArgumentException("Error! Unsupported Attachment implementation.");
            }
            
            // The attachment must carry links from a server read, for example one from
            // getAttachments, for either lookup below to find anything.
            EMRAttachment attachment = (EMRAttachment) a;
            // Prefer the edit link; fall back to the self link
            DataEntry.Association selfAssociation;
            selfAssociation = attachment.getAssociation(K_EDIT_ASSOCIATION);
            if (selfAssociation == null) {
                selfAssociation = attachment.getAssociation(K_SELF_ASSOCIATION);
            }
            
            RequestBuilder rb = this.foundationLayer.getRequestBuilder();
            ReadRawRequest request = rb.readBinary(selfAssociation);
            
            Response<Blob> response = this.foundationLayer.sendRequest(request);
            
            Blob blob = response.getData();
            
            EMRBinary binary;
            // A null blob gives a null result; otherwise bytes and mime type are taken from the
            // blob, not from the attachment.
            if (blob == null) {
                binary = null;
            } else {
                binary = new EMRBinary();
                binary.setData(blob.getBinaryData());
                binary.setMimeType(blob.getMimeType());
            }
            
            return binary;
        } catch (RequestBuilderException e) {
            throw new ServiceExceptionImpl(e);
        } catch (BackendConnectionException e) {
            throw new ServiceExceptionImpl(e);
        } catch (AuthenticationException e) {
            throw new ServiceExceptionImpl(e);
        } catch (DataFormatException e) {
            throw new ServiceExceptionImpl(e);
        }
    }

    
    /**
     * True when the backend reports that entries can be created in the attachment collection. If
     * the compatibility control is unavailable this throws instead of returning false.
     */
    @Override
    public boolean canCreateAttachments() throws ServiceException {
        try {
            boolean isCreateSupported = this.foundationLayer.getCompatibilityControl()
                    .isCreateEntrySupported(ATTACHMENT_COLLECTION);
            
            return isCreateSupported;
        } catch (CompatibilityControlUnsupportedException e) {
            throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
        }
    }


    /**
     * Reports whether the backend supports the attachment entry set at all, which
     * isCreateSupported holds despite its name; it throws when the compatibility control is
     * unavailable.
     */
    @Override
    public boolean attachmentsAvailable() throws ServiceException {        
        try {
            boolean isCreateSupported = this.foundationLayer.getCompatibilityControl()
                    .isEntrySetSupported(ATTACHMENT_COLLECTION);
            
            return isCreateSupported;
        } catch (CompatibilityControlUnsupportedException e) {
            throw new ServiceExceptionImpl("Cannot distinguish availability of requested functionality.", e);
        }
    }

    
    /**
     * The patient argument is ignored: attachment caches are not kept per patient, so everything
     * is cleared.
     */
    @Override
    public void invalidateData(EMRPatient p) {
        this.invalidateDataForAllPatients();
    }

    
    @Override
    public void invalidateDataForAllPatients() {
        try {
            // Clears the attachment entity type first, then both mime-type wildcards; if the cache
            // control cannot be obtained, nothing is cleared and only an error is logged.
            CacheControl cacheControl = this.foundationLayer.getCacheControl();
            cacheControl.invalidateCache(EMRAttachment.ENTITY_TYPE);
            cacheControl.invalidateCacheForEntryTypeWildCard(AUDIO_MIME_TYPE_WILDCARD);
            cacheControl.invalidateCacheForEntryTypeWildCard(IMAGE_MIME_TYPE_WILDCARD);
        } catch (CacheControlUnsupportedException e) {
            logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
        }
    }    
}
