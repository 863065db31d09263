/*
 * Bundles a patient and an image group into one Serializable value; serializing it succeeds only
 * if Patient and ImageGroup are serializable too, otherwise NotSerializableException is thrown.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.singleseries;

import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.io.Serializable;

public class ImagesSingleSeriesDataObject implements Serializable{	
	private static final long serialVersionUID = -1568989944082086030L;
	/**
	 * Constant string key exposed to callers together with this type.
	 */
	public static final String SINGLE_SERIES_DATA_OBJECT = "single_series_data_object";
	private Patient patient;	
	private ImageGroup imageGroup;
	
	public ImagesSingleSeriesDataObject(Patient patient, ImageGroup imageGroup){
		this.patient = patient;
		this.imageGroup = imageGroup;
	}

	public Patient getPatient() {
		return patient;
	}
	
	public ImageGroup getImageGroup() {
		return imageGroup;
	}
}
