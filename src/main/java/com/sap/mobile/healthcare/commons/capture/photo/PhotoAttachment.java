package com.sap.mobile.healthcare.commons.capture.photo;

import android.graphics.Bitmap;

import com.sap.mobile.healthcare.commons.capture.ClientAttachment;

/**
 * Client attachment for a photo taken in the capture screens. It holds the captured bitmap until
 * the attachment is encoded and sent.
 */
public class PhotoAttachment extends ClientAttachment {

    /**
     * The caller's Bitmap is stored as given, so it stays in memory as long as this attachment is
     * referenced.
     */
    private Bitmap photo;

    /**
     * @return The captured photo, or null when none has been set.
     */
    public Bitmap getPhoto() {
	return photo;
    }

    /**
     * Sets the captured photo.
     */
    public void setPhoto(Bitmap photo) {
	this.photo = photo;
    }
}
