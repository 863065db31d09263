/*
 * Listener type for captured clinical tasks, plus the shared notification type constant that marks
 * task notifications in the capture notification center.
 */
package com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture;

import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.model.services.todos.Todo;

public interface ClinicalTaskCaptureListener extends CaptureDataNotificationCenter.CaptureDataListener<Todo> {
    public static final CaptureDataNotificationCenter.NotificationType<Todo> CLINICAL_TASK_NOTIFICATION = new CaptureDataNotificationCenter.NotificationType<Todo>() {};
}
