package com.sap.mobile.healthcare.emr.ui.facets.images.multiseries;

import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.io.Serializable;

/**
 * Serializable carrier for a patient and an image group with several series, handed to
 * ImagesMultiSeriesActivity under MULTI_SERIES_DATA_OBJECT.
 */
public class ImagesMultiSeriesDataObject implements Serializable {
	/**
	 * Patient and ImageGroup must be serializable as well, because this object travels as an
	 * intent extra.
	 */
	private static final long serialVersionUID = 3318274096547815220L;
	/**
	 * The key under which ImagesMultiSeriesActivity reads this object from its intent.
	 */
	public static final String MULTI_SERIES_DATA_OBJECT = "multi_series_data_object";
	private Patient patient;
	private ImageGroup imageGroup;

	public ImagesMultiSeriesDataObject(Patient patient, ImageGroup imageGroup) {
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
