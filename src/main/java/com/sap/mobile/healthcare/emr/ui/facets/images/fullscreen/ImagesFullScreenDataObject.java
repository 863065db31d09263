/*
 * Serializable bundle of what the full-screen view needs to open: the series, the patient, the
 * client images, which image starts selected and whether only key images are shown.
 * FULLSCREEN_DATA_OBJECT is a constant key string for storing it. All fields are set in the
 * constructor and only read afterward.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen;

import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.io.Serializable;
import java.util.List;

public class ImagesFullScreenDataObject implements Serializable {

	private static final long serialVersionUID = 4508271878644441664L;

	public static final String FULLSCREEN_DATA_OBJECT = "fullscreen_data_object";

	private ImageSeries imageSeries;
	private Patient patient;
	private List<ClientImage> images;
	/**
	 * Index into images; the constructor does not check it against the list's size.
	 */
	private int selectedImageIndex;
	private boolean showKeyImages;

	public ImagesFullScreenDataObject(ImageSeries imageSeries, Patient patient, List<ClientImage> images,
			int selectedImageIndex, boolean showKeyImages) {
		this.imageSeries = imageSeries;
		this.patient = patient;
		this.images = images;
		this.selectedImageIndex = selectedImageIndex;
		this.showKeyImages = showKeyImages;
	}

	public ImageSeries getImageSeries() {
		return imageSeries;
	}

	public Patient getPatient() {
		return patient;
	}

	public int getSelectedImageIndex() {
		return selectedImageIndex;
	}

	public List<ClientImage> getImages() {
		return images;
	}

	public boolean getShowKeyImages() {
		return showKeyImages;
	}

}
