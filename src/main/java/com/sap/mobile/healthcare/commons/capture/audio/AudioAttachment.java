package com.sap.mobile.healthcare.commons.capture.audio;

import com.sap.mobile.healthcare.commons.capture.ClientAttachment;

/**
 * Client attachment for an audio clip recorded in the capture screens. It holds the path of the
 * recorded file, as returned by {@link RecordDialogActivity}.
 */
public class AudioAttachment extends ClientAttachment {

    /**
     * Only the path is kept; this class neither reads nor deletes the recorded file.
     */
    private String filename;

    /**
     * @return The path of the recorded audio file, or null when none has been set.
     */
    public String getFilename() {
	return filename;
    }

    /**
     * Sets the path of the recorded audio file.
     */
    public void setFilename(String filename) {
	this.filename = filename;
    }
}
