/*
 * Wraps a TimeInterval for the list screens and reports whether it is the default (current case)
 * interval and whether it carries a case ID.
 */
package com.sap.mobile.healthcare.suite.commons.timeinterval;

import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

public class ClientTimeInterval {

	private TimeInterval timeinterval;

	public ClientTimeInterval(TimeInterval timeinterval) {
		this.timeinterval = timeinterval;
	}
	
	public boolean isCurrentCase() {
		return timeinterval.isDefault();
	}
	
	public boolean isCase() {
		return timeinterval.getCaseId() != null;
	}
	
	public TimeInterval getTimeinterval() {
		return timeinterval;
	}
}
