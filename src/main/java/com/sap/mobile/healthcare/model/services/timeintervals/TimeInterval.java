/*
 * Read-only view of a time interval tied to a case, with start and end dates, two labels and a
 * default flag.
 */
package com.sap.mobile.healthcare.model.services.timeintervals;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

public interface TimeInterval extends Entity {
	String getId();
	String getCaseId();
	Date getStartDate();
	Date getEndDate();
	String getLabel();
	String getSecondLabel();
	Boolean isDefault();
}
