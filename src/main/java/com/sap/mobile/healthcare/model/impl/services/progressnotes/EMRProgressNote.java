/*
 * Holds one progress note's fields and converts it to and from a generic DataEntry, using the
 * string keys declared below. MAPPING_STRATEGY reads each attribute by key into a new note and
 * puts every association of the entry onto it under the same key. The reverse map writes the same
 * keys into a new entry of ENTITY_TYPE and re-adds the note's associations. getAttachments maps
 * the inline entries of the "Attachments" association into attachment objects on first use and
 * caches them, so it depends on the associations set during mapping. Factory returns empty notes
 * that callers fill through the setters.
 */
package com.sap.mobile.healthcare.model.impl.services.progressnotes;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.services.attachments.EMRAttachment;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class EMRProgressNote extends EMREntity implements ProgressNote {
	
	private static final   long           serialVersionUID        = -3744774085003296204L;
	                                                  	    	
	/**
	 * Attribute keys are shared by both map directions and by getEntityAttribute, so renaming one
	 * changes what is read, written and resolved for that property at once.
	 */
	private static final   String         K_ID                    = "Id";	
	private static final   String         K_DESCRIPTION           = "NoteDescription";
	private static final   String         K_OBSERVATION_TIMESTAMP = "ObservationTimestamp";
	private static final   String         K_CREATOR_NAME          = "CreatorName";
	private static final   String         K_CREATOR_PROFESSION    = "CreatorProfession";
	private static final   String         K_TITLE                 = "Title";                    
	private static final   String         K_CREATOR_ROLE          = "CreatorRole";
	private static final   String         K_CREATOR_ID            = "CreatorId";
	private static final   String         K_CATEGORY_ID           = "CategoryId";
	private static final   String         K_SHIFT_CHANGE_RELEVANT = "IsShiftChangeRelevant";
	private static final   String         K_HAS_ATTACHMENT        = "HasAttachment";
	/**
	 * Names the association whose inline entries getAttachments turns into attachments.
	 */
	private final static   String         K_ATTACHMENTS_ASSOCIATION = "Attachments";

	/**
	 * Permission flags are carried as plain Booleans: they are read from the entry, returned and
	 * written back without any check.
	 */
	private static final   String         K_IS_UPDATE_ALLOWED         = "IsUpdateAllowed";
	private static final   String         K_IS_DELETE_ALLOWED         = "IsDeleteAllowed";
	private static final   String         K_IS_ADD_ATTACHMENT_ALLOWED = "IsAddAttachmentAllowed";
	
	/**
	 * Type name passed to factory.newDataEntry when a note is written back to an entry.
	 */
	public   static final   String         ENTITY_TYPE               = "MOBILE_EMR.ProgressNote";
		
	private static final SAPLogger          logger             = SAPLogger.getCategoryLogger(EMRProgressNote.class);		
	
	private String id;
	private String description;
	private Date   observationTimestamp;
	
	private String  creatorName;
	private String  creatorProfession;
	private String  title;
	private Boolean shiftChangeRelevant;
	private String  creatorRole;
	private String  creatorId;
	
	private String  categoryId;
	
	/**
	 * Cache for getAttachments, also filled directly by setAttachments; once it is non-null the
	 * association is no longer consulted.
	 */
	private List<Attachment> inlineAttachments;
	
	private Boolean updateAllowed;
	private Boolean deleteAllowed;
	private Boolean addAttachmentAllowed;
	
	/**
	 * Mapped from its own key and never derived from inlineAttachments, so it can disagree with
	 * what getAttachments returns.
	 */
	private Boolean hasAttachment;
	

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}
	
	@Override
	public Date getObservationTimestamp() {
		return observationTimestamp;
	}

	@Override
	public String getCreatorName() {
		return creatorName;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getCreatorProfession() {
		return creatorProfession;
	}

	@Override
	public Boolean isShiftChangeRelevant() {
		return shiftChangeRelevant;
	}
	
	@Override
	public String getCreatorRole() {
		return creatorRole;
	}
	
	@Override
	public String getCreatorId() {
		return creatorId;
	}

	@Override
	public String getCategoryId() {
		return categoryId;
	}

	@Override
	public Boolean hasAttachment() {
		return hasAttachment;
	}

	@Override
	public List<Attachment> getAttachments() {
		
		// Stays null on every path that neither hits the cache nor maps successfully: a missing
		// association, an association without inline entries, or a MappingException.
		List<Attachment> list = null;
		
		try {
			
			// A cached or explicitly set list takes precedence, so later changes to the
			// association are not seen by this method.
			if (inlineAttachments != null) {
				list = inlineAttachments;
			}
			else {
				
				DataEntry.Association attachmentsAssociation = this.getAssociation(K_ATTACHMENTS_ASSOCIATION);
				if (attachmentsAssociation == null) {
					logger.warn("Attachment association is null for ProgressNote.");
				}
				else if ( ! attachmentsAssociation.hasInlineEntries()) {
					// Nothing is cached on this path or the one above, so the next call inspects
					// the association again.
					logger.warn("Attachment association has no inline entries for ProgressNote.");
				}
				else {
					// map the entries:
					List<DataEntry> attachmentEntries = attachmentsAssociation.getInlineEntries();
					// If map throws, the field keeps its previous null value and the catch below
					// logs the error, so the caller gets null and a later call retries the
					// mapping.
					inlineAttachments = EntryListMapper.map(attachmentEntries, EMRAttachment.MAPPING_STRATEGY);
					list = inlineAttachments;
				}
			}
		}
		catch (MappingException e) {
			logger.error("Error! Mapping inlined attachment entries failed with an exception. ", e);
		}
			
		return list;
	}
	
	/**
	 * Non-Interface method!
	 * 
	 * Sets the list of attachments.
	 * 
	 * @param attachments the attachments, must not be null
	 */
	public void setAttachments(List<Attachment> attachments) {
		// A null list is rejected because a null cache would make getAttachments fall back to the
		// association instead of using the caller's list.
		if (attachments == null) {
			throw new IllegalArgumentException("Error! Attachments must not be null.");
		}
		this.inlineAttachments = attachments;
	}

	@Override
	public Boolean isUpdateAllowed() {
		return updateAllowed;
	}

	@Override
	public Boolean isDeleteAllowed() {
		return deleteAllowed;
	}

	@Override
	public Boolean isAddAttachmentAllowed() {
		return addAttachmentAllowed;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public void setObservationTimestamp(Date observationTimestamp) {
		this.observationTimestamp = observationTimestamp;
	}

	@Override
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;		
	}

	@Override
	public void setCreatorProfession(String creatorProfession) {
		this.creatorProfession = creatorProfession;
	}

	@Override
	public void setIsShiftChangeRelevant(Boolean shiftChangeRelevant) {
		this.shiftChangeRelevant = shiftChangeRelevant;
	}

	@Override
	public void setCreatorRole(String role) {
		this.creatorRole = role;
	}
	
	public void setCreatorId(String id) {
		this.creatorId = id;
	}
	
	@Override
	public void setCategoryId(String id) {
		this.categoryId = id;
	}
	
	/**
	 * These three setters are how MAPPING_STRATEGY fills the permission flags from the entry.
	 */
	public void setIsUpdateAllowed(Boolean allowed) {
		this.updateAllowed = allowed;
	}

	public void setIsDeleteAllowed(Boolean allowed) {
		this.deleteAllowed = allowed;
	}

	public void setIsAddAttachmentAllowed(Boolean allowed) {
		this.addAttachmentAllowed = allowed;
	}
	
	@Override
	public void setHasAttachment(Boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	@Override
	public String toString() {
		// Prints the scalar fields only; attachments and associations are left out, and unset
		// fields appear as "null".
		StringBuilder b = new StringBuilder();
		
		b.append("Progress Note:\n");
		b.append("-- Id:                     ").append(id).append("\n"); 
		b.append("-- Description:            ").append(description).append("\n"); 
		b.append("-- Obs. Timestamp:         ").append(observationTimestamp).append("\n");
		b.append("-- Creator Name:           ").append(creatorName).append("\n");
		b.append("-- Creator Id:             ").append(creatorId).append("\n");
		b.append("-- Creator Profession:     ").append(creatorProfession).append("\n");
		b.append("-- Creator Role:           ").append(creatorRole).append("\n");
		b.append("-- Title:                  ").append(title).append("\n");
		b.append("-- Shift Change Relevant:  ").append(shiftChangeRelevant).append("\n");
		b.append("-- Category Id:            ").append(categoryId).append("\n");
		b.append("-- Has Attachment:         ").append(hasAttachment).append("\n");
		b.append("-- Add Attachment Allowed: ").append(addAttachmentAllowed).append("\n");
		b.append("-- Delete Allowed:         ").append(deleteAllowed).append("\n");
		b.append("-- Update Allowed:         ").append(updateAllowed).append("\n");
		
		return b.toString();
	}

	/**
	 * A static mapping strategy used for mapping between entity and data entries.
	 */
	public final static MappingStrategy<EMRProgressNote> MAPPING_STRATEGY = new MappingStrategy<EMRProgressNote>() {
			
			// Builds a fresh note from an entry, reading one value per key with the getter that
			// matches its type: getDate for the timestamp, getBoolean for the flags and getString
			// for the rest.
			@Override
			public EMRProgressNote map(DataEntry entry) {
				
				EMRProgressNote note = new EMRProgressNote();
				
				note.setId( entry.getString(K_ID) ); 
				note.setDescription( entry.getString(K_DESCRIPTION) );
				note.setObservationTimestamp( entry.getDate(K_OBSERVATION_TIMESTAMP));
				note.setCreatorName(entry.getString(K_CREATOR_NAME));
				note.setCreatorProfession(entry.getString(K_CREATOR_PROFESSION));
				note.setTitle(entry.getString(K_TITLE));
				note.setIsShiftChangeRelevant(entry.getBoolean(K_SHIFT_CHANGE_RELEVANT));
				note.setCreatorRole(entry.getString(K_CREATOR_ROLE));
				note.setCategoryId(entry.getString(K_CATEGORY_ID));
				note.setCreatorId(entry.getString(K_CREATOR_ID));
				note.setHasAttachment(entry.getBoolean(K_HAS_ATTACHMENT));
				
				note.setIsUpdateAllowed(entry.getBoolean(K_IS_UPDATE_ALLOWED));
				note.setIsDeleteAllowed(entry.getBoolean(K_IS_DELETE_ALLOWED));
				note.setIsAddAttachmentAllowed(entry.getBoolean(K_IS_ADD_ATTACHMENT_ALLOWED));
				
				
				
				// set all data entry associations:
				Set<String> associationKeys = entry.getAssociationKeys();
				// Each association of the entry is put on the note under the same key, which is
				// what later lets getAttachments find the "Attachments" inline entries.
				for (String key : associationKeys) {
					DataEntry.Association assoc = entry.getAssociation(key);
					note.setAssociation(key, assoc);
				}
				
				return note;
			}

			// Writes every scalar field, including the permission flags, under the same keys the
			// reverse map reads, so an entry mapped to a note and back carries the same attribute
			// values.
			@Override
			public DataEntry map(EMRProgressNote note, DataEntry.Factory factory) {
							
				DataEntry entry = factory.newDataEntry(EMRProgressNote.ENTITY_TYPE);
				
				entry.setString(K_ID, note.getId());
				entry.setString(K_DESCRIPTION, note.getDescription());
				
				entry.setDate(K_OBSERVATION_TIMESTAMP, note.getObservationTimestamp());
				entry.setString(K_CREATOR_NAME, note.getCreatorName());
				entry.setString(K_CREATOR_PROFESSION, note.getCreatorProfession());
				entry.setString(K_TITLE, note.getTitle());
				entry.setBoolean(K_SHIFT_CHANGE_RELEVANT, note.isShiftChangeRelevant());
				
				entry.setString(K_CREATOR_ROLE, note.getCreatorRole());
				entry.setString(K_CATEGORY_ID, note.getCategoryId());
				entry.setString(K_CREATOR_ID, note.getCreatorId());
				entry.setBoolean(K_HAS_ATTACHMENT, note.hasAttachment());
				
				entry.setBoolean(K_IS_UPDATE_ALLOWED, note.isUpdateAllowed());
				entry.setBoolean(K_IS_DELETE_ALLOWED, note.isDeleteAllowed());
				entry.setBoolean(K_IS_ADD_ATTACHMENT_ALLOWED, note.isAddAttachmentAllowed());
				
				// set all data entry associations:
				Set<String> associationKeys = note.getAssociationKeys();
				// The associations added here come from the entity's association state, not from
				// inlineAttachments, so a list given to setAttachments is not written into the
				// entry.
				for (String key : associationKeys) {
					DataEntry.Association assoc = note.getAssociation(key);
					entry.addAssociation(key, assoc);
				}
				
				return entry;
			}

			// Resolves one attribute by its key, for example "Title" yields getTitle() and
			// "IsDeleteAllowed" yields isDeleteAllowed().
			@Override
			public Object getEntityAttribute(EMRProgressNote entity, String oDataAttributeName) {
				
				Object attr = null;

				if (K_ID.equals(oDataAttributeName)) {
					attr = entity.getId();
				}
				else if (K_DESCRIPTION.equals(oDataAttributeName)) {
					attr = entity.getDescription();
				}
				else if (K_OBSERVATION_TIMESTAMP.equals(oDataAttributeName)) {
					attr = entity.getObservationTimestamp();
				}
				else if (K_CREATOR_NAME.equals(oDataAttributeName)) {
					attr = entity.getCreatorName();
				}
				else if (K_CREATOR_PROFESSION.equals(oDataAttributeName)) {
					attr = entity.getCreatorProfession();
				}
				else if (K_TITLE.equals(oDataAttributeName)) {
					attr = entity.getTitle();
				}
				else if (K_SHIFT_CHANGE_RELEVANT.equals(oDataAttributeName)) {
					attr = entity.isShiftChangeRelevant();
				}
				else if (K_CREATOR_ROLE.equals(oDataAttributeName)) {
					attr = entity.getCreatorRole();
				}
				else if (K_CREATOR_ID.equals(oDataAttributeName)) {
					attr = entity.getCreatorId();
				}
				else if (K_CATEGORY_ID.equals(oDataAttributeName)) {
					attr = entity.getCategoryId();
				}
				else if (K_HAS_ATTACHMENT.equals(oDataAttributeName)) {
					attr = entity.hasAttachment();
				}
				else if (K_IS_UPDATE_ALLOWED.equals(oDataAttributeName)) {
					attr = entity.isUpdateAllowed();
				}
				else if (K_IS_DELETE_ALLOWED.equals(oDataAttributeName)) {
					attr = entity.isDeleteAllowed();
				}
				else if (K_IS_ADD_ATTACHMENT_ALLOWED.equals(oDataAttributeName)) {
					attr = entity.isAddAttachmentAllowed();
				}
				else {
					// Reached for any key not listed above, including the association name
					// "Attachments" and a null name, since every equals test against null is
					// false.
					throw new IllegalArgumentException ("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
				}
				
				
				return attr;
			}
		};

		/**
		 * Produces a note with every field null and no cached attachments.
		 */
		public final static class Factory implements EntityFactory<ProgressNote> {

			@Override
			public ProgressNote newEntityInstance() {
				
				EMRProgressNote entity = new EMRProgressNote();
				
				return entity;
			}
			
		}
	
}
