package com.sap.mobile.healthcare.facets.framework;

import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

/**
 * Facet context implementation. Provides application context information to
 * facets when querying for information.
 * 
 */
@SuppressWarnings("javadoc")
public class FacetContextImpl implements FacetContext {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -8491802731654203577L;
	
	/**
	 * Patient.
	 */
	private Patient patient;
	
	/**
	 * Selected time interval.
	 */
	private TimeInterval timeInterval;
	
	/**
	 * Context data.
	 */
	private Object data;
	
	/**
	 * Constructor.
	 */
	public FacetContextImpl(final Patient patient, final TimeInterval timeInterval) {
		// Both values may be null; no check is made. The data field starts as null until setData
		// is called.
		this.patient = patient;
		this.timeInterval = timeInterval;
	}
	
	@Override
	public Patient getPatient() {
		return patient;
	}

	@Override
	public TimeInterval getTimeInterval() {
		return timeInterval;
	}

	@Override
	public Object getData() {
		return this.data;
	}
	
	public void setData(final Object data) {
		this.data = data;
	}	

}
