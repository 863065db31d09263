/*
 * Declares a progress note on a patient: creator details, title, category, description,
 * shift-change relevance and attachments. Most properties have setters, so a caller can fill one
 * in before handing it to ProgressNotesService.createProgressNote. The creator role is stored as a
 * String; the nested CreatorRole enum maps that text to one of three constants.
 */
package com.sap.mobile.healthcare.model.services.progressnotes;

import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;

import java.util.Date;
import java.util.List;

public interface ProgressNote extends 
Entity
{
    /**
     * Each constant's role text equals its own name, so toString gives back the same text that
     * fromString accepts.
     */
    public enum CreatorRole
    {
        NURSE("NURSE"),
        PHYSICIAN("PHYSICIAN"),
        OTHER("OTHER");
        
        private String role;
        
        private CreatorRole(String role)
        {
            this.role = role;
        }
        
        /**
         * The match is case-sensitive through String.equals and always called on the constant, so
         * a null input is safe. For example, "PHYSICIAN" maps to PHYSICIAN, while "physician",
         * null or any unknown text all fall back to OTHER.
         */
        public static CreatorRole fromString(String role)
        {
            return NURSE.role.equals(role) ? NURSE : PHYSICIAN.role.equals(role) ? PHYSICIAN : OTHER.role.equals(role) ? OTHER : OTHER;
        }
        
        @Override
        public String toString()
        {
            return role;
        }
    }
    
    String getId();
    
    void setId(String id);
    
    Date getObservationTimestamp();
    
    void setObservationTimestamp(Date observationTimestamp);
    
    String getCreatorName();
    
    String getCreatorProfession();
    
    /**
     * This returns raw text; pass it through CreatorRole.fromString to get an enum, with unknown
     * values becoming OTHER.
     */
    String getCreatorRole();
    
    void setCreatorName(String creatorName);
    
    void setCreatorProfession(String creatorProfession);
    
    void setCreatorRole(String creatorRole);
    
    Boolean isShiftChangeRelevant();
    
    void setIsShiftChangeRelevant(Boolean isShiftChangeRelevant);
    
    String getTitle();
    
    void setTitle(String title);
    
    String getCategoryId();
    
    void setCategoryId(String categoryId);
    
    String getDescription();
    
    void setDescription(String description);
    
    Boolean hasAttachment();
    
    void setHasAttachment(Boolean hasAttachment);
    
    /**
     * The attachments travel with the note here, while hasAttachment is a separate flag with its
     * own setter.
     */
    List<Attachment> getAttachments();
    
    Boolean isUpdateAllowed();
    
    Boolean isDeleteAllowed();
    
    Boolean isAddAttachmentAllowed();
    
    String getCreatorId();
}
