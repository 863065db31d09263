package com.sap.mobile.healthcare.emr.ui.facets.images.playback;

import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;

import java.io.Serializable;
import java.util.List;

/**
 * Carries what the playback screen plays, under IMAGES_PLAYBACK_DATA_OBJECT: the title shown in
 * the ActionBar and the images in playing order. The list and each ClientImage must be
 * serializable for the intent to carry it.
 */
public class ImagesPlaybackDataObject implements Serializable {

	private static final long serialVersionUID = -2784719538410296735L;

	/**
	 * The key under which the playback screen reads this object.
	 */
	public static final String IMAGES_PLAYBACK_DATA_OBJECT = "images_playback_data_object";

	private String title;
	private List<ClientImage> images;

	public ImagesPlaybackDataObject(String title, List<ClientImage> images) {
		this.title = title;
		// The list is kept as passed, not copied, so later changes to it show up here.
		this.images = images;
	}

	public String getTitle() {
		return title;
	}

	public List<ClientImage> getImages() {
		return images;
	}
}
