/*
 * Declares the listener type for capture-data notifications that carry a progress note, and one
 * shared constant instance that both sides can use as the progress-note notification type.
 */
package com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture;

import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;

public interface ProgressNoteCaptureListener extends CaptureDataNotificationCenter.CaptureDataListener<ProgressNote> {
	public static final CaptureDataNotificationCenter.NotificationType<ProgressNote> PROGRESS_NOTE_NOTIFICATION = new CaptureDataNotificationCenter.NotificationType<ProgressNote>() {
	};
}
