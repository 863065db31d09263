package com.sap.mobile.healthcare.commons.capture;

import com.sap.mobile.healthcare.model.services.attachments.Attachment;

/**
 * Client model object for displaying attachments.
 * 
 */
public class ClientAttachment {

    /**
     * Both fields start as null; attachment has no setter in this class, so it stays null unless
     * assigned elsewhere.
     */
    private Attachment attachment;
    private String label;

    /**
     * @return The attachment on which this client attachment is based.
     */
    public Attachment getAttachment() {
	return attachment;
    }

    /**
     * @return The presentation label of the attachment to be used in the UI.
     */
    public String getLabel() {
	// May return null when no label has been set.
	return label;
    }

    /**
     * Sets the label the attachment shall have in the UI.
     */
    public void setLabel(String label) {
	this.label = label;
    }
}
