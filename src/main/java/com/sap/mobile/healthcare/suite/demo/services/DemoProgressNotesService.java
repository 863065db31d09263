/*
 * Wraps a progress notes service so that notes created during a session are kept in memory and
 * shown together with what the wrapped service returns. Creating a note stamps it with a random id
 * and the demo user, then stores it under the patient id, newest first. Reads fetch the wrapped
 * service's notes, substitute any replacement held under the same note id for that patient, and
 * place the locally created notes ahead of them. Category and availability queries pass straight
 * through to the wrapped service.
 */
package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.services.progressnotes.EMRProgressNote;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNoteCategory;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNotesService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DemoProgressNotesService extends DemoService<ProgressNotesService>
	implements ProgressNotesService
{

	private static final long serialVersionUID = 5256560076853608382L;
	
	
	/**
	 * Replacement notes are keyed first by patient id, then by note id. A read swaps an entry
	 * found here for any server note or created note that has the same id.
	 */
	private Map<String,Map<String,ProgressNote>> updatedProgressNotes = new HashMap<>();
	
	
	/**
	 * Notes created in this session, keyed by patient id. Each list is ordered newest first
	 * because creation inserts at index 0. None of these notes is passed to the wrapped service.
	 */
	private Map<String,List<ProgressNote>> createdProgressNotesListMap = new HashMap<>();
	
	/**
	 * Receives every attachment given to the attachment-aware create method.
	 */
	private AttachmentService attachmentService;
	
	
	public DemoProgressNotesService(ProgressNotesService service, AttachmentService attachmentService) {
		super(service);		
		this.attachmentService = attachmentService;
	}

	/**
	 * Builds the result in three steps: server notes with replacements applied, created notes with
	 * replacements applied, then created notes followed by server notes. Example: creating A then
	 * B, with server notes S1 and S2, gives [B, A, S1, S2]. A replacement S2' held for S2's id
	 * gives [B, A, S1, S2'], so positions stay the same.
	 */
	@Override
	public List<ProgressNote> getProgressNotes(Patient p, TimeInterval timeInterval) throws ServiceException {
		
		List<ProgressNote> serverProgressNotes = service.getProgressNotes(p,timeInterval);
		List<ProgressNote> serverProgressNotesCopy = new ArrayList<>(serverProgressNotes.size());
		// When this patient has no replacement map, both substitution loops are skipped and the
		// lists are used as they are.
		Map<String,ProgressNote> updatedPatientProgressNotes = updatedProgressNotes.get(p.getId());
		if (updatedPatientProgressNotes != null) {
			for (ProgressNote serverNote : serverProgressNotes) {
				ProgressNote updatedServerNote = updatedPatientProgressNotes.get(serverNote.getId());
				if (updatedServerNote != null) {
					serverProgressNotesCopy.add(updatedServerNote);
				} else {
					serverProgressNotesCopy.add(serverNote);
				}
			}
			serverProgressNotes = serverProgressNotesCopy;
		}
		// Substitution builds a new list, so the stored created list is never changed by a read
		// and replacements are not written back into it.
		List<ProgressNote> createdProgressNotesList = createdProgressNotesListMap.get(p.getId());
		if (createdProgressNotesList != null) {
			List<ProgressNote> createdProgressNotesListCopy = new ArrayList<>(createdProgressNotesList.size());			
			if (updatedPatientProgressNotes != null) {
				for (ProgressNote createdNote : createdProgressNotesList) {
					ProgressNote updatedCreatedNote = updatedPatientProgressNotes.get(createdNote.getId());
					if (updatedCreatedNote != null) {
						createdProgressNotesListCopy.add(updatedCreatedNote);
					} else {
						createdProgressNotesListCopy.add(createdNote);
					}
				}
				createdProgressNotesList = createdProgressNotesListCopy;
			}
		}
		int createdSize = (createdProgressNotesList != null) ? createdProgressNotesList.size() : 0;
		int i = (serverProgressNotes != null) ? serverProgressNotes.size() : 0;
		// Sized for both lists, so the two addAll calls never have to grow the array.
		List<ProgressNote> allNotes = new ArrayList<>(createdSize + i);
		if (createdProgressNotesList != null) {
			allNotes.addAll(createdProgressNotesList);
		}
		if (serverProgressNotes != null) {
			allNotes.addAll(serverProgressNotes);
		}
		return allNotes;
	}

	/**
	 * Passes a null interval, and the wrapped service decides what null means.
	 */
	@Override
	public List<ProgressNote> getProgressNotes(Patient p) throws ServiceException {	
		return getProgressNotes(p, null);
	}

	/**
	 * Changes and keeps the caller's own object. Any existing id is overwritten with a random
	 * UUID, the creator fields are set to the demo user, and that same reference is stored. Later
	 * changes to the object therefore show up in reads.
	 */
	@Override
	public ProgressNote createProgressNote(ProgressNote progressNote, Patient patient) throws ServiceException {
		String noteId = UUID.randomUUID().toString();
		progressNote.setId(noteId);
		progressNote.setCreatorName(DEMO_USER_NAME);
		progressNote.setCreatorRole(DEMO_USER_ROLE);		
		List<ProgressNote> createdProgressNoteList = createdProgressNotesListMap.get(patient.getId());
		if (createdProgressNoteList == null) {
			createdProgressNoteList = new ArrayList<>();		
			// The new list is put into the map before the add below, so the note lands in the
			// stored list.
			createdProgressNotesListMap.put(patient.getId(), createdProgressNoteList);
		}
		// Inserting at index 0 keeps each patient's list newest first, and reads copy that order
		// unchanged.
		createdProgressNoteList.add(0, progressNote);
		return progressNote;
	}

	@Override
	public List<ProgressNoteCategory> getCategories() throws ServiceException {
		return service.getCategories();
	}

	@Override
	public boolean categoriesAvailable() throws ServiceException {
		return service.categoriesAvailable();
	}

	/**
	 * Creates the note first, so it already has its generated id when each attachment is handed to
	 * the attachment service. The note must be an EMRProgressNote, or the cast throws
	 * ClassCastException. A null list fails in the loop after the flags are set, and an empty list
	 * still sets hasAttachment to true.
	 */
	@Override
	public ProgressNote createProgressNote(ProgressNote progressNote, List<Attachment> attachments, Patient patient)
			throws ServiceException {
		ProgressNote createdProgressNote = createProgressNote(progressNote, patient);
		((EMRProgressNote) createdProgressNote).setHasAttachment(true);
		((EMRProgressNote) createdProgressNote).setAttachments(attachments);
		for (Attachment attachment : attachments) {
			attachmentService.createAttachment(attachment, createdProgressNote);
		}
		
		return createdProgressNote;
	}

	/**
	 * Uses the same merge as getProgressNotes but starts from the wrapped service's
	 * attachment-including fetch. Created notes come from the same in-memory list in both cases.
	 */
	@Override
	public List<ProgressNote> getProgressNotesIncludingAttachments(Patient p,
			TimeInterval timeInterval) throws ServiceException {
		
		List<ProgressNote> serverProgressNotes = service.getProgressNotesIncludingAttachments(p,timeInterval);
		List<ProgressNote> serverProgressNotesCopy = new ArrayList<>(serverProgressNotes.size());
		Map<String,ProgressNote> updatedPatientProgressNotes = updatedProgressNotes.get(p.getId());
		if (updatedPatientProgressNotes != null) {
			for (ProgressNote serverNote : serverProgressNotes) {
				ProgressNote updatedServerNote = updatedPatientProgressNotes.get(serverNote.getId());
				if (updatedServerNote != null) {
					serverProgressNotesCopy.add(updatedServerNote);
				} else {
					serverProgressNotesCopy.add(serverNote);
				}
			}
			serverProgressNotes = serverProgressNotesCopy;
		}
		List<ProgressNote> createdProgressNotesList = createdProgressNotesListMap.get(p.getId());
		if (createdProgressNotesList != null) {
			List<ProgressNote> createdProgressNotesListCopy = new ArrayList<>(createdProgressNotesList.size());			
			if (updatedPatientProgressNotes != null) {
				for (ProgressNote createdNote : createdProgressNotesList) {
					ProgressNote updatedCreatedNote = updatedPatientProgressNotes.get(createdNote.getId());
					if (updatedCreatedNote != null) {
						createdProgressNotesListCopy.add(updatedCreatedNote);
					} else {
						createdProgressNotesListCopy.add(createdNote);
					}
				}
				createdProgressNotesList = createdProgressNotesListCopy;
			}
		}
		int createdSize = (createdProgressNotesList != null) ? createdProgressNotesList.size() : 0;
		int i = (serverProgressNotes != null) ? serverProgressNotes.size() : 0;
		List<ProgressNote> allNotes = new ArrayList<>(createdSize + i);
		if (createdProgressNotesList != null) {
			allNotes.addAll(createdProgressNotesList);
		}
		if (serverProgressNotes != null) {
			allNotes.addAll(serverProgressNotes);
		}
		return allNotes;
	}

	@Override
	public List<ProgressNote> getProgressNotesIncludingAttachments(Patient p)
			throws ServiceException {
		return getProgressNotesIncludingAttachments(p, null);
	}

	@Override
	public boolean progressNotesAvailable() throws ServiceException {
		return service.progressNotesAvailable();
	}

	@Override
	public boolean attachmentsDownloadAvailable() throws ServiceException {
		return service.attachmentsDownloadAvailable();
	}

	@Override
	public boolean attachmentsUploadAvailable() throws ServiceException {
		return service.attachmentsUploadAvailable();
	}

}
