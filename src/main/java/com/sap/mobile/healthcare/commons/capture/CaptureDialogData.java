package com.sap.mobile.healthcare.commons.capture;

import java.util.List;

/**
 * POJO implementation used to transfer data from a capture dialog to the
 * calling activity.
 * 
 */
public class CaptureDialogData {

    /**
     * Uses "\n" regardless of platform, so the output is the same on every device.
     */
    private static final String NEW_LINE = "\n";

    private List<ClientAttachment> attachments;
    private String category;
    private String text;
    private String inChargeRole;

    /**
     * Returns the attachments related to a capture dialog.
     */
    public List<ClientAttachment> getAttachments() {
	return this.attachments;
    }

    /**
     * Sets the attachments related to a capture dialog.
     * 
     * @param attachments
     *                The list of attachments to be set.
     */
    public void setAttachments(List<ClientAttachment> attachments) {
	this.attachments = attachments;
    }

    public String getInChargeRole() {
	return inChargeRole;
    }

    public void setInChargeRole(String inChargeRole) {
	this.inChargeRole = inChargeRole;
    }

    public String getCategory() {
	return category;
    }

    public void setCategory(String category) {
	this.category = category;
    }

    public String getText() {
	return text;
    }

    public void setText(String text) {
	this.text = text;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	// The text field is left out of this output; attachments are printed through the list's own
	// toString, and a null field shows as "null".
	StringBuilder b = new StringBuilder();
	b.append("==== CaptureDialogData =====").append(NEW_LINE);
	b.append("- Category:  ").append(this.category).append(NEW_LINE);
	b.append("- In Charge: ").append(this.inChargeRole).append(NEW_LINE);
	b.append("- Attachments:").append(NEW_LINE);
	// All attachments are printed on one line.
	b.append("- ").append(this.attachments).append(NEW_LINE);
	b.append("===========================").append(NEW_LINE);
	return b.toString();
    }
}
