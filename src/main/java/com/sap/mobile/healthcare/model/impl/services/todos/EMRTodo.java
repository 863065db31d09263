/*
 * Holds one to-do record as plain fields and converts it to and from the generic DataEntry form
 * through the static MAPPING_STRATEGY. Reading an entry copies each attribute named by a K_
 * constant into a new EMRTodo, then copies every association onto the inherited association store.
 * Writing reverses this into an entry created for ENTITY_TYPE. getEntityAttribute gives access to
 * the same attributes by name. Attachments are mapped lazily from the inline entries of the
 * Attachments association and cached in inlineAttachments, unless setAttachments supplied a list
 * first. The nested Factory hands out empty instances for callers to fill.
 */
package com.sap.mobile.healthcare.model.impl.services.todos;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.services.attachments.EMRAttachment;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The {@link EMRTodo} represents a To-do item entity and refers to the entity type <tt>MOBILE_EMR.Todo</tt>.
 * 
 */
public class EMRTodo
              extends EMREntity
           implements Todo {

    private static final long serialVersionUID = 8753517329695701523L;
    
    /**
     * Used only by getAttachments, to log a failure while mapping inlined attachment entries
     * instead of passing it to the caller.
     */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRTodo.class);
    
    /**
     * The name of the entity type.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.Todo"; //$NON-NLS-1$
    
    /**
     * The OData attribute names.
     */
    private static final String K_ID                        = "Id"; //$NON-NLS-1$
    /**
     * Each K_ value is used three ways: as the key read from a DataEntry, as the key written to
     * one, and as a name accepted by getEntityAttribute. Renaming one therefore changes all three
     * paths at once. getEntityAttribute compares names with equals, so the strings must match the
     * entry's attribute names exactly.
     */
    private static final String K_CATEGORY_ID               = "CategoryId"; //$NON-NLS-1$
    private static final String K_CATEGORY_LABEL            = "CategoryLabel"; //$NON-NLS-1$
    private static final String K_TEXT                      = "Text"; //$NON-NLS-1$
    private static final String K_CREATED_ON                = "CreatedOn"; //$NON-NLS-1$
    private static final String K_STATUS                    = "Status"; //$NON-NLS-1$
    private static final String K_COMPLETED_ON              = "CompletedOn"; //$NON-NLS-1$
    private static final String K_CREATOR_ID                = "CreatorId"; //$NON-NLS-1$
    private static final String K_CREATOR_NAME              = "CreatorName"; //$NON-NLS-1$
    private static final String K_CREATOR_ROLE              = "CreatorRole"; //$NON-NLS-1$
    private static final String K_COMPLETER_ID              = "CompleterId"; //$NON-NLS-1$
    private static final String K_COMPLETER_NAME            = "CompleterName"; //$NON-NLS-1$
    private static final String K_COMPLETER_ROLE            = "CompleterRole"; //$NON-NLS-1$
    private static final String K_PROCESSOR_ID              = "ProcessorId"; //$NON-NLS-1$
    private static final String K_PROCESSOR_NAME            = "ProcessorName"; //$NON-NLS-1$
    private static final String K_PROCESSOR_ROLE            = "ProcessorRole"; //$NON-NLS-1$
    private static final String K_HAS_ATTACHMENT            = "HasAttachment"; //$NON-NLS-1$
    private static final String K_IS_UPDATE_ALLOWED         = "IsUpdateAllowed"; //$NON-NLS-1$
    private static final String K_IS_DELETE_ALLOWED         = "IsDeleteAllowed"; //$NON-NLS-1$
    private static final String K_IS_ADD_ATTACHMENT_ALLOWED = "IsAddAttachmentAllowed"; //$NON-NLS-1$
    /**
     * Names an association, not an attribute. It is read only in getAttachments, and
     * getEntityAttribute throws for it because no branch matches.
     */
    private static final String K_ATTACHMENTS_ASSOCIATION   = "Attachments"; //$NON-NLS-1$
    
    /**
     * All fields start null and stay null until a setter or the mapping assigns them. Getters
     * return them unchanged, so callers see null for any attribute that was never set.
     */
    private String id;
    private String categoryId;
    private String categoryLabel;
    private String text;
    private String status;
    private String creatorId;
    private String creatorName;
    private String creatorRole;
    private String completerId;
    private String completerName;
    private String completerRole;
    private String processorId;
    private String processorName;
    private String processorRole;
    /**
     * Dates are stored by reference: setters keep the caller's Date object and getters return that
     * same object, so changing it afterwards changes this entity too.
     */
    private Date createdOn;
    private Date completedOn;
    /**
     * Boxed Boolean rather than boolean, so each flag has a third state, null, when never set. A
     * caller that unboxes a getter result into a boolean gets a NullPointerException in that case.
     */
    private Boolean hasAttachment;
    private Boolean isUpdateAllowed;
    private Boolean isDeleteAllowed;
    private Boolean isAddAttachmentAllowed;
    
    /**
     * Cache of mapped attachments, filled either by setAttachments or by the first getAttachments
     * call that maps inline entries successfully. While it is null, getAttachments consults the
     * Attachments association again on each call. The entity-to-entry mapping does not read it,
     * because that mapping copies only associations.
     */
    private List<Attachment> inlineAttachments;


    /**
     * The mapping strategy to map {@link EMRTodo} entities to {@link DataEntry} instances and vice versa.
     */
    public static final MappingStrategy<EMRTodo> MAPPING_STRATEGY = new MappingStrategy<EMRTodo>() {

        private static final long serialVersionUID = 3195334505199488881L;
        
        @Override
        public EMRTodo map(DataEntry entry) {
            
            // Builds a fresh instance on each call and fills it attribute by attribute with the
            // entry's typed getters: fourteen strings, then the two dates, then the four flags.
            EMRTodo todo = new EMRTodo();
            
            todo.setId(entry.getString(EMRTodo.K_ID));
            todo.setCategoryId(entry.getString(EMRTodo.K_CATEGORY_ID));
            todo.setCategoryLabel(entry.getString(EMRTodo.K_CATEGORY_LABEL));
            todo.setText(entry.getString(EMRTodo.K_TEXT));
            todo.setStatus(entry.getString(EMRTodo.K_STATUS));
            todo.setCreatorId(entry.getString(EMRTodo.K_CREATOR_ID));
            todo.setCreatorName(entry.getString(EMRTodo.K_CREATOR_NAME));
            todo.setCreatorRole(entry.getString(EMRTodo.K_CREATOR_ROLE));
            todo.setProcessorId(entry.getString(EMRTodo.K_PROCESSOR_ID));
            todo.setProcessorName(entry.getString(EMRTodo.K_PROCESSOR_NAME));
            todo.setProcessorRole(entry.getString(EMRTodo.K_PROCESSOR_ROLE));
            todo.setCompleterId(entry.getString(EMRTodo.K_COMPLETER_ID));
            todo.setCompleterName(entry.getString(EMRTodo.K_COMPLETER_NAME));
            todo.setCompleterRole(entry.getString(EMRTodo.K_COMPLETER_ROLE));
            // Dates and flags are read through the entry's typed getters, so converting them from
            // their stored form is left to DataEntry.
            todo.setCompletedOn(entry.getDate(EMRTodo.K_COMPLETED_ON));
            todo.setCreatedOn(entry.getDate(EMRTodo.K_CREATED_ON));
            todo.setHasAttachment(entry.getBoolean(EMRTodo.K_HAS_ATTACHMENT));
            todo.setIsUpdateAllowed(entry.getBoolean(EMRTodo.K_IS_UPDATE_ALLOWED));
            todo.setIsDeleteAllowed(entry.getBoolean(EMRTodo.K_IS_DELETE_ALLOWED));
            todo.setIsAddAttachmentAllowed(entry.getBoolean(EMRTodo.K_IS_ADD_ATTACHMENT_ALLOWED));
            
            // Every association of the entry is carried over under its own key, including
            // Attachments. The association's entries are not converted here; getAttachments maps
            // them later on demand.
            Set<String> associationKeys = entry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = entry.getAssociation(key);
                todo.setAssociation(key, assoc);
            }

            return todo;
        }
        
        @Override
        public DataEntry map(EMRTodo todo, DataEntry.Factory factory) {
            
            // The caller's factory creates the entry for ENTITY_TYPE. After that, all twenty
            // attributes are written unconditionally, so null field values are passed to the entry
            // setters as they are.
            DataEntry entry = factory.newDataEntry(EMRTodo.ENTITY_TYPE);
            
            entry.setString(EMRTodo.K_ID, todo.getId());
            entry.setString(EMRTodo.K_CATEGORY_ID, todo.getCategoryId());
            entry.setString(EMRTodo.K_CATEGORY_LABEL, todo.getCategoryLabel());
            entry.setString(EMRTodo.K_TEXT, todo.getText());
            entry.setString(EMRTodo.K_STATUS, todo.getStatus());
            entry.setString(EMRTodo.K_CREATOR_ID, todo.getCreatorId());
            entry.setString(EMRTodo.K_CREATOR_NAME, todo.getCreatorName());
            entry.setString(EMRTodo.K_CREATOR_ROLE, todo.getCreatorRole());
            entry.setString(EMRTodo.K_PROCESSOR_ID, todo.getProcessorId());
            entry.setString(EMRTodo.K_PROCESSOR_NAME, todo.getProcessorName());
            entry.setString(EMRTodo.K_PROCESSOR_ROLE, todo.getProcessorRole());
            entry.setString(EMRTodo.K_COMPLETER_ID, todo.getCompleterId());
            entry.setString(EMRTodo.K_COMPLETER_NAME, todo.getCompleterName());
            entry.setString(EMRTodo.K_COMPLETER_ROLE, todo.getCompleterRole());
            // Written back with the typed setters that match the getters used when reading, so
            // each attribute keeps the same type in both directions of the mapping.
            entry.setDate(EMRTodo.K_COMPLETED_ON, todo.getCompletedOn());
            entry.setDate(EMRTodo.K_CREATED_ON, todo.getCreatedOn());
            entry.setBoolean(EMRTodo.K_HAS_ATTACHMENT, todo.hasAttachment());
            entry.setBoolean(EMRTodo.K_IS_UPDATE_ALLOWED, todo.isUpdateAllowed());
            entry.setBoolean(EMRTodo.K_IS_DELETE_ALLOWED, todo.isDeleteAllowed());
            entry.setBoolean(EMRTodo.K_IS_ADD_ATTACHMENT_ALLOWED, todo.isAddAttachmentAllowed());
            
            // Associations go back out from the inherited store only. A list assigned through
            // setAttachments is not part of that store, so it does not reach the new entry.
            Set<String> associationKeys = todo.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = todo.getAssociation(key);
                entry.addAssociation(key, assoc);
            }
            
            return entry;
        }
        
        @Override
        public Object getEntityAttribute(EMRTodo todo, String oDataAttributeName) {
            Object value;

            // Resolves a name to the current field value by exact, case-sensitive comparison. For
            // example, 'Status' returns getStatus(), while 'status' or 'Attachments' matches no
            // branch and reaches the exception below. A null name also matches nothing, since
            // equals on a constant returns false for null.
            if (EMRTodo.K_ID.equals(oDataAttributeName)) {
                value = todo.getId();
            } else if (EMRTodo.K_CATEGORY_ID.equals(oDataAttributeName)) {
                value = todo.getCategoryId();
            } else if (EMRTodo.K_CATEGORY_LABEL.equals(oDataAttributeName)) {
                value = todo.getCategoryLabel();
            } else if (EMRTodo.K_STATUS.equals(oDataAttributeName)) {
                value = todo.getStatus();
            } else if (EMRTodo.K_TEXT.equals(oDataAttributeName)) {
                value = todo.getText();
            } else if (EMRTodo.K_CREATOR_NAME.equals(oDataAttributeName)) {
                value = todo.getCreatorName();
            } else if (EMRTodo.K_CREATOR_ID.equals(oDataAttributeName)) {
                value = todo.getCreatorId();
            } else if (EMRTodo.K_CREATOR_ROLE.equals(oDataAttributeName)) {
                value = todo.getCreatorRole();
            } else if (EMRTodo.K_PROCESSOR_ID.equals(oDataAttributeName)) {
                value = todo.getProcessorId();
            } else if (EMRTodo.K_PROCESSOR_NAME.equals(oDataAttributeName)) {
                value = todo.getProcessorName();
            } else if (EMRTodo.K_PROCESSOR_ROLE.equals(oDataAttributeName)) {
                value = todo.getProcessorRole();
            } else if (EMRTodo.K_COMPLETER_ID.equals(oDataAttributeName)) {
                value = todo.getCompleterId();
            } else if (EMRTodo.K_COMPLETER_NAME.equals(oDataAttributeName)) {
                value = todo.getCompleterName();
            }  else if (EMRTodo.K_COMPLETER_ROLE.equals(oDataAttributeName)) {
                value = todo.getCompleterRole();
            } else if (EMRTodo.K_COMPLETED_ON.equals(oDataAttributeName)) {
                value = todo.getCompletedOn();
            } else if (EMRTodo.K_CREATED_ON.equals(oDataAttributeName)) {
                value = todo.getCreatedOn();
            } else if (EMRTodo.K_HAS_ATTACHMENT.equals(oDataAttributeName)) {
                // The flags are returned as Boolean objects, possibly null, without unboxing.
                value = todo.hasAttachment();
            } else if (EMRTodo.K_IS_UPDATE_ALLOWED.equals(oDataAttributeName)) {
                value = todo.isUpdateAllowed();
            } else if (EMRTodo.K_IS_DELETE_ALLOWED.equals(oDataAttributeName)) {
                value = todo.isDeleteAllowed();
            } else if (EMRTodo.K_IS_ADD_ATTACHMENT_ALLOWED.equals(oDataAttributeName)) {
                value = todo.isAddAttachmentAllowed();
            } else {
                // An unknown name fails with an unchecked exception rather than a null value, so a
                // null result always means the matched attribute itself is null.
                throw new IllegalArgumentException("Error! The OData Attribute name '" //$NON-NLS-1$
                        + oDataAttributeName + "' cannot be mapped to an entity property."); //$NON-NLS-1$
            }

            return value;
        }
    };


    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getId()
     */
    @Override
    public String getId() {
        
        return this.id;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCategoryId()
     */
    @Override
    public String getCategoryId() {
       
        return this.categoryId;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCategoryLabel()
     */
    @Override
    public String getCategoryLabel() {
       
        return this.categoryLabel;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getText()
     */
    @Override
    public String getText() {
       
        return this.text;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCreatedOn()
     */
    @Override
    public Date getCreatedOn() {
        
        return this.createdOn;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getStatus()
     */
    @Override
    public String getStatus() {
     
        return this.status;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCompletedOn()
     */
    @Override
    public Date getCompletedOn() {
        
        return this.completedOn;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCreatorId()
     */
    @Override
    public String getCreatorId() {
            
        return this.creatorId;
    }
      
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCreatorName()
     */
    @Override
    public String getCreatorName() {
      
        return this.creatorName;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCreatorRole()
     */
    @Override
    public String getCreatorRole() {
        
        return this.creatorRole;
    }

    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getProcessorId()
     */
    @Override
    public String getProcessorId() {
        
        return this.processorId;
    }
   
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getProcessorName()
     */
    @Override
    public String getProcessorName() {
        
        return this.processorName;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getProcessorRole()
     */
    @Override
    public String getProcessorRole() {
        
        return this.processorRole;
    }

    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCompleterId()
     */
    @Override
    public String getCompleterId() {
        
        return this.completerId;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCompleterName()
     */
    @Override
    public String getCompleterName() {
        
        return this.completerName;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getCompleterRole()
     */
    @Override
    public String getCompleterRole() {
       
        return this.completerRole;
    }

    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#hasAttachment()
     */
    @Override
    public Boolean hasAttachment() {
        
        // Returns the stored flag as it is. It comes from the entry's HasAttachment attribute and
        // is independent of whether getAttachments finds any inline entries.
        return this.hasAttachment;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#isUpdateAllowed()
     */
    @Override
    public Boolean isUpdateAllowed() {
        
        // Only reports the stored permission flag; no setter in this class checks it before
        // changing a field.
        return this.isUpdateAllowed;
    }

    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#isDeleteAllowed()
     */
    @Override
    public Boolean isDeleteAllowed() {
       
        return this.isDeleteAllowed;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#isAddAttachmentAllowed()
     */
    @Override
    public Boolean isAddAttachmentAllowed() {
                             
        return this.isAddAttachmentAllowed;
    }
    
    /**
     * See {@link #isAddAttachmentAllowed()}
     * @param isAddAttachmentAllowed the value
     */
    public void setIsAddAttachmentAllowed(Boolean isAddAttachmentAllowed) {
              
        this.isAddAttachmentAllowed = isAddAttachmentAllowed;
    }

    /**
     * See {@link #isDeleteAllowed()}
     * @param isDeleteAllowed the value
     */
    public void setIsDeleteAllowed(Boolean isDeleteAllowed) {
       
        this.isDeleteAllowed = isDeleteAllowed;
    }
    
    /**
     * See {@link #isUpdateAllowed()}
     * @param isUpdateAllowed the value
     */
    public void setIsUpdateAllowed(Boolean isUpdateAllowed) {
      
        this.isUpdateAllowed = isUpdateAllowed;
    }
    
    /**
     * See {@link #hasAttachment()}
     * @param hasAttachment the value
     */
    @Override
    public void setHasAttachment(Boolean hasAttachment) {
      
        this.hasAttachment = hasAttachment;
    }
 
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.Todo#getAttachments()
     */
    @Override
    public List<Attachment> getAttachments() {
       
        List<Attachment> list = null;
        
        try {
            // Returns the cached list when one exists. Otherwise it maps the inline entries of the
            // Attachments association with EMRAttachment.MAPPING_STRATEGY and caches the result.
            // Null is returned when the association is absent, has no inline entries, or fails to
            // map. In none of these cases is anything cached, so the next call tries again.
            if (this.inlineAttachments != null) {
                list = this.inlineAttachments;
            } else {
                DataEntry.Association attachmentsAssociation = getAssociation(K_ATTACHMENTS_ASSOCIATION);
                if (attachmentsAssociation != null && attachmentsAssociation.hasInlineEntries()) {
                    List<DataEntry> attachmentEntries = attachmentsAssociation.getInlineEntries();
                    // Cached before being returned, so later calls return this same list object
                    // even if the Attachments association is replaced afterwards.
                    this.inlineAttachments = EntryListMapper.map(attachmentEntries, EMRAttachment.MAPPING_STRATEGY);
                    list = this.inlineAttachments;
                }
            }
        } catch (MappingException e) {
            // The failure is only logged. The caller gets the same null as for a missing
            // association and cannot tell the two cases apart.
            logger.error("Error! Mapping inlined attachment entries failed with an exception. ", e); //$NON-NLS-1$
        }
        
        return list;
    }
    
    /**
     * Set the inlined attachments.
     * 
     * @param attachments the list of inlined attachments
     */
    public void setAttachments(List<Attachment> attachments) {
        
        if (attachments == null) {
            throw new IllegalArgumentException("Error! Attachments must not be null."); //$NON-NLS-1$
        }
        
        // Stores the caller's list itself, so later changes to that list are visible through
        // getAttachments.
        this.inlineAttachments = attachments;
    }
    
    /**
     * See {@link #getCreatedOn()}
     * @param date the value
     */
    @Override
    public void setCreatedOn(Date date) {
        
        this.createdOn = date;
    }
    
    /**
     * See {@link #getCompletedOn()}
     * @param date the value
     */
    @Override
    public void setCompletedOn(Date date) {
              
        this.completedOn = date;
    }
    
    /**
     * See {@link #getCompleterRole()}
     * @param value the value
     */
    @Override
    public void setCompleterRole(String value) {
        
        this.completerRole = value;
    }
    
    /**
     * See {@link #getCompleterName()}
     * @param value the value
     */
    @Override
    public void setCompleterName(String value) {
        
        this.completerName = value;
    }

    /**
     * See {@link #getCompleterId()}
     * @param value the value
     */
    @Override
    public void setCompleterId(String value) {
        
        this.completerId = value;
    }

    /**
     * See {@link #getProcessorRole()}
     * @param value the value
     */
    @Override
    public void setProcessorRole(String value) {
        
        this.processorRole = value;
    }

    /**
     * See {@link #getProcessorId()}
     * @param value the value
     */
    @Override
    public void setProcessorId(String value) {
        
        this.processorId = value;
    }
    
    /**
     * See {@link #getProcessorName()}
     * @param value the value
     */
    @Override
    public void setProcessorName(String value) {
        
        this.processorName = value;
    }
    
    /**
     * See {@link #getCreatorRole()}
     * @param value the value
     */
    @Override
    public void setCreatorRole(String value) {
        
        this.creatorRole = value;
    }
    
    /**
     * See {@link #getCreatorName()}
     * @param value the value
     */
    @Override
    public void setCreatorName(String value) {
        
        this.creatorName = value;
    }
    
    /**
     * See {@link #getCreatorId()}
     * @param value the value
     */
    @Override
    public void setCreatorId(String value) {
        
        this.creatorId = value;
    }
    
    /**
     * See {@link #getStatus()}
     * @param value the value
     */
    @Override
    public void setStatus(String value) {
        
        this.status = value;
    }
    
    /**
     * See {@link #getText()}
     * @param value the value
     */
    @Override
    public void setText(String value) {
        
        this.text = value;
    }
    
    /**
     * See {@link #getCategoryLabel()}
     * @param value the value
     */
    @Override
    public void setCategoryLabel(String value) {
        
        this.categoryLabel = value;
    }
    
    /**
     * See {@link #getCategoryId()}
     * @param value the value
     */
    @Override
    public void setCategoryId(String value) {
        
        this.categoryId = value;
    }
    
    /**
     * See {@link #getId()}
     * @param value the value
     */
    @Override
    public void setId(String value) {
        
        this.id = value;
    }

    // ---------------------------------------------------------------
    // Object support
    // ---------------------------------------------------------------

    @Override
    public String toString() {
        // Prints the twenty scalar fields one per line behind padded labels. Null fields appear as
        // the text null, and attachments and associations are left out.
        StringBuilder b = new StringBuilder();
        b.append("Todo:\n"); //$NON-NLS-1$
        b.append("-- Id:                     ").append(this.id).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- categoryId:             ").append(this.categoryId).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- categoryLabel:          ").append(this.categoryLabel).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- text:                   ").append(this.text).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- createdOn:              ").append(this.createdOn).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- status:                 ").append(this.status).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- completedOn:            ").append(this.completedOn).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- creatorId:              ").append(this.creatorId).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- creatorName:            ").append(this.creatorName).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- creatorRole:            ").append(this.creatorRole).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- completerId:            ").append(this.completerId).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- completerName:          ").append(this.completerName).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- completerRole:          ").append(this.completerRole).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- processorId:            ").append(this.processorId).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- processorName:          ").append(this.processorName).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- processorRole:          ").append(this.processorRole).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- hasAttachment:          ").append(this.hasAttachment).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- isUpdateAllowed:        ").append(this.isUpdateAllowed).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- isDeleteAllowed:        ").append(this.isDeleteAllowed).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- isAddAttachmentAllowed: ").append(this.isAddAttachmentAllowed).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return b.toString();
    }

    
    // ---------------------------------------------------------------
    // Initialization
    // ---------------------------------------------------------------
    
    /**
     * Factory for {@link EMRTodo} instances.
     */
    public static final class Factory implements EntityFactory<Todo> {
    
        @Override
        public Todo newEntityInstance() {
            
            return new EMRTodo();
        }
    }
}
