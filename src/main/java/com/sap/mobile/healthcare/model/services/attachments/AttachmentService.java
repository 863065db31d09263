package com.sap.mobile.healthcare.model.services.attachments;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.todos.Todo;

import java.util.List;

public interface AttachmentService extends Service
{
    /**
     * Capability query that callers can check before listing attachments, since every method here
     * may throw ServiceException.
     */
    public boolean attachmentsAvailable() throws ServiceException;

    public Binary getBinaryData(final Attachment attachment) throws ServiceException;

    public boolean canCreateAttachments() throws ServiceException;

    public List<Attachment> getAttachments(final ProgressNote progressNote) throws ServiceException;
    /**
     * Returns an Attachment instead of void, so callers get the service's result for the
     * attachment linked to the given progress note.
     */
    public Attachment createAttachment(final Attachment attachment, final ProgressNote progressNote) throws ServiceException;

    public List<Attachment> getAttachments(final Todo todo) throws ServiceException;
    public Attachment createAttachment(final Attachment attachment, final Todo todo) throws ServiceException;
}
