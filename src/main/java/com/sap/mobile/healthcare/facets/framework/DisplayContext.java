package com.sap.mobile.healthcare.facets.framework;

import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.io.Serializable;

/**
 * What the facet framework currently displays: the selected patient and the selected time
 * interval. A new instance is set whenever one of them changes; the framework compares instances
 * by identity to drop results of tasks that were started for an older context.
 */
public final class DisplayContext implements Serializable {

	private static final long serialVersionUID = 4409632716373541822L;

	private final Patient patient;

	private final TimeInterval timeInterval;

	/**
	 * There is no equals or hashCode, so two contexts with the same patient and interval still
	 * differ, which the identity check relies on. Neither argument is checked for null.
	 */
	public DisplayContext(Patient patient, TimeInterval timeInterval) {
		this.patient = patient;
		this.timeInterval = timeInterval;
	}

	public Patient getPatient() {
		return patient;
	}

	public TimeInterval getTimeInterval() {
		return timeInterval;
	}

}
