/*
 * Serializable record of one compare page: its image group, which may be null, its image series
 * and its client image. getImageSeriesTimestamp turns the series timestamp into display text.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

public class ImagesCompareItem 
implements 		Serializable {

	private static final long serialVersionUID = 4901792147628900308L;
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesCompareItem.class);
	
	private ImageGroup imageGroup;
	private ImageSeries imageSeries;
	private ClientImage clientImage;

	public ImagesCompareItem(ImageGroup imageGroup, ImageSeries imageSeries, ClientImage clientImage) {
		this.imageGroup = imageGroup;
		this.imageSeries = imageSeries;
		this.clientImage = clientImage;
	}

	public ImageGroup getImageGroup() {
		return imageGroup;
	}

	public ImageSeries getImageSeries() {
		return imageSeries;
	}

	public ClientImage getClientImage() {
		return clientImage;
	}
	
	public String getImageSeriesTimestamp() {
		String timestampText;
		
		// imageSeries must be non-null here; only the timestamp itself is checked.
		Date imageSeriesTimeStamp = this.imageSeries.getTimestamp();
		if (imageSeriesTimeStamp != null) {
			// LONG date style in the default locale, with a new formatter built on each call; a
			// null timestamp yields an empty string instead.
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
			timestampText = dateFormat.format(imageSeriesTimeStamp);
		} else {
			logger.debug("Timestamp is null! Returning no date");
			timestampText = "";
		}
		return timestampText;
	}

}
