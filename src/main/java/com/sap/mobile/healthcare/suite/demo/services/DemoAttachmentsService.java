package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.todos.Todo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DemoAttachmentsService extends DemoService<AttachmentService> implements AttachmentService {

	private static final long serialVersionUID = -6686411814386592655L;
	
	/**
	 * Locally created attachments per progress note id, which getAttachments appends after the
	 * server's list.
	 */
	private Map<String, List<Attachment>> createdAttachmentsByProgressNote = new HashMap<String, List<Attachment>>();
	private Map<String, List<Attachment>> createdAttachmentsByTodo = new HashMap<String, List<Attachment>>();
	/**
	 * Data of each created attachment, keyed by the random id assigned in createAttachment;
	 * getBinaryData looks here first.
	 */
	private Map<String, Binary> createdAttachmentDataByAttachment = new HashMap<String, Binary>();

	public DemoAttachmentsService(AttachmentService service) {
		super(service);
	}

	@Override
	public List<Attachment> getAttachments(ProgressNote progressNote) throws ServiceException {
		// The server list is extended in place and returned, so created attachments always follow
		// the server's ones.
		List<Attachment> serverAttachments = service.getAttachments(progressNote);
		List<Attachment> createdAttachments = createdAttachmentsByProgressNote.get(progressNote.getId());
		if (createdAttachments != null) {
			serverAttachments.addAll(createdAttachments);
		}
		return serverAttachments;
	}

	@Override
	public List<Attachment> getAttachments(Todo todo) throws ServiceException {
		List<Attachment> serverAttachments = service.getAttachments(todo);
		List<Attachment> createdAttachments = createdAttachmentsByTodo.get(todo.getId());
		if (createdAttachments != null) {
			serverAttachments.addAll(createdAttachments);
		}
		return serverAttachments;
	}

	@Override
	public Attachment createAttachment(Attachment attachment, ProgressNote progressNote) throws ServiceException {
		// A fresh random UUID overwrites any id the caller set, and it must be in place before the
		// data is stored because it is the key getBinaryData uses.
		attachment.setId(UUID.randomUUID().toString());
		createdAttachmentDataByAttachment.put(attachment.getId(), attachment.getData());
		// The per-note list is created on the first attachment for that note and reused for later
		// ones.
		List<Attachment> createdAttachments = createdAttachmentsByProgressNote.get(progressNote.getId());
		if (createdAttachments == null) {
			createdAttachments = new ArrayList<Attachment>();
			createdAttachmentsByProgressNote.put(progressNote.getId(), createdAttachments);
		}
		createdAttachments.add(attachment);
		return attachment;
	}

	@Override
	public Attachment createAttachment(Attachment attachment, Todo todo) throws ServiceException {
		attachment.setId(UUID.randomUUID().toString());
		createdAttachmentDataByAttachment.put(attachment.getId(), attachment.getData());
		List<Attachment> createdAttachments = createdAttachmentsByTodo.get(todo.getId());
		if (createdAttachments == null) {
			createdAttachments = new ArrayList<Attachment>();
			createdAttachmentsByTodo.put(todo.getId(), createdAttachments);
		}
		createdAttachments.add(attachment);
		return attachment;
	}

	@Override
	public Binary getBinaryData(Attachment attachment) throws ServiceException {
		// A hit means the attachment was created locally; a miss, including a created attachment
		// whose data was null, falls through to the inherited service.
		Binary binaryForCreatedAttachment = createdAttachmentDataByAttachment.get(attachment.getId());
		if(binaryForCreatedAttachment == null) {
			binaryForCreatedAttachment = service.getBinaryData(attachment);
		}
		return binaryForCreatedAttachment;
	}

	@Override
	public boolean canCreateAttachments() throws ServiceException {
		return service.canCreateAttachments();
	}

	@Override
	public boolean attachmentsAvailable() throws ServiceException {
		return service.attachmentsAvailable();
	}

}
