/*
 * Defines the listener type and the single notification key under which saved memos are posted and
 * received.
 */
package com.sap.mobile.healthcare.emr.ui.facets.demographics.capture;

import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.model.services.memos.Memo;

public interface MemoCaptureListener extends CaptureDataNotificationCenter.CaptureDataListener<Memo> {

	CaptureDataNotificationCenter.NotificationType<Memo> MEMO_NOTIFICATION = new CaptureDataNotificationCenter.NotificationType<Memo>() {};

}
