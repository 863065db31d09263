/*
 * Serializable holder that carries the compare item list to the activity as an intent extra under
 * COMPARE_DATA_OBJECT. The activity passes the same list to both pager adapters.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import java.io.Serializable;
import java.util.List;

public class ImagesCompareDataObject 
implements 		Serializable {

	private static final long serialVersionUID = 8653783892095532022L;
	
	/** key used to find compare data object in extras bundle */
	public static final String COMPARE_DATA_OBJECT = "compare_data_object";
	
	private List<ImagesCompareItem> imageCompareList;

	/**
	 * Keeps the given list reference as is.
	 */
	public ImagesCompareDataObject(List<ImagesCompareItem> imageCompareList) {
		this.imageCompareList = imageCompareList;
	}

	public List<ImagesCompareItem> getImageCompareList() {
		return imageCompareList;
	}

}
