package com.sap.mobile.healthcare.facets.framework;

import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.io.Serializable;

/**
 * What the facet framework displays: a patient and the selected time interval. An immutable value;
 * the framework builds its facet contexts from it and a new instance means a new display.
 */
public final class DisplayContext implements Serializable {

	private static final long serialVersionUID = 4386250734093196510L;

	private final Patient patient;

	private final TimeInterval timeInterval;

	/**
	 * @param patient the displayed patient
	 * @param timeInterval the selected time interval, may be null
	 */
	public DisplayContext(final Patient patient, final TimeInterval timeInterval) {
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
