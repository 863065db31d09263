/*
 * Holds image prefetch settings tied to an image group id: how many series, how many full images
 * and thumbnails per series, and whether all key images are taken. It converts them to and from
 * DataEntry under MOBILE_EMR.ImagePrefetch. The static MAPPING_STRATEGY reads each value by its
 * key constant and copies the entry's associations into a fresh object. In the other direction it
 * writes the same keys into a factory-made entry. It also answers lookups of one property by
 * attribute name. The setters and getters do no checking, so counts may be null, zero or negative
 * as supplied.
 */
package com.sap.mobile.healthcare.model.impl.services.configuration;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.configuration.ImagePrefetchSetting;

import java.util.Set;

public class EMRImagePrefetchSetting extends EMREntity implements
		ImagePrefetchSetting {

	private static final long serialVersionUID = -3177411730335798199L;

	private static final String ENTITY_TYPE = "MOBILE_EMR.ImagePrefetch";

	private static final String K_ID = "Id";
	/**
	 * The data key ends in "Id" but fills the imageGroup property, so attribute lookups must use
	 * "ImageGroupId".
	 */
	private static final String K_IMAGE_GROUP = "ImageGroupId";
	/**
	 * Data keys say "CountOf" while the Java properties say "numberOf"; only the mapping methods
	 * pair the two, for example "CountOfSeries" with numberOfSeries.
	 */
	private static final String K_COUNT_OF_IMAGES_PER_SERIES = "CountOfImagesPerSeries";
	private static final String K_COUNT_OF_THUMBNAILS_PER_SERIES = "CountOfThumbnailsPerSeries";
	private static final String K_ALL_KEY_IMAGES = "AllKeyImages";
	private static final String K_COUNT_OF_SERIES = "CountOfSeries";

	public static final MappingStrategy<EMRImagePrefetchSetting> MAPPING_STRATEGY = new MappingStrategy<EMRImagePrefetchSetting>() {

		@Override
		public EMRImagePrefetchSetting map(DataEntry dataEntry) {

			EMRImagePrefetchSetting emrImagePrefetchSetting = new EMRImagePrefetchSetting();

			emrImagePrefetchSetting.setId(dataEntry.getString(K_ID));
			emrImagePrefetchSetting.setImageGroup(dataEntry.getString(K_IMAGE_GROUP));
			emrImagePrefetchSetting.setNumberOfImagesPerSeries(dataEntry.getInt(K_COUNT_OF_IMAGES_PER_SERIES));
			emrImagePrefetchSetting.setNumberOfThumbnailsPerSeries(dataEntry.getInt(K_COUNT_OF_THUMBNAILS_PER_SERIES));
			emrImagePrefetchSetting.setAllKeyImages(dataEntry.getBoolean(K_ALL_KEY_IMAGES));
			emrImagePrefetchSetting.setNumberOfSeries(dataEntry
					.getInt(K_COUNT_OF_SERIES));

			// setting associations
			final Set<String> associationKeys = dataEntry.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = dataEntry
						.getAssociation(associationKey);
				emrImagePrefetchSetting.setAssociation(associationKey,
						association);
			}
			return emrImagePrefetchSetting;
		}

		@Override
		public DataEntry map(EMRImagePrefetchSetting t,
				DataEntry.Factory dataEntryFactory) {

			DataEntry dataEntry = dataEntryFactory.newDataEntry(ENTITY_TYPE);

			dataEntry.setString(K_ID, t.getId());
			dataEntry.setString(K_IMAGE_GROUP, t.getImageGroup());
			dataEntry.setInt(K_COUNT_OF_IMAGES_PER_SERIES, t.getNumberOfImagesPerSeries());
			dataEntry.setInt(K_COUNT_OF_THUMBNAILS_PER_SERIES, t.getNumberOfThumbnailsPerSeries());
			dataEntry.setBoolean(K_ALL_KEY_IMAGES, t.getAllKeyImages());
			dataEntry.setInt(K_COUNT_OF_SERIES, t.getNumberOfSeries());

			// setting associations
			final Set<String> associationKeys = t.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = t.getAssociation(associationKey);
				dataEntry.addAssociation(associationKey, association);
			}
			return dataEntry;
		}

		@Override
		public Object getEntityAttribute(EMRImagePrefetchSetting t,
				String oDataAttributeName) {

			Object ret = null;

			if (K_ID.equals(oDataAttributeName)) {
				ret = t.getId();
			} else if (K_IMAGE_GROUP.equals(oDataAttributeName)) {
				ret = t.getImageGroup();
			} else if (K_COUNT_OF_IMAGES_PER_SERIES.equals(oDataAttributeName)) {
				ret = t.getNumberOfImagesPerSeries();
			} else if (K_COUNT_OF_THUMBNAILS_PER_SERIES.equals(oDataAttributeName)) {
				ret = t.getNumberOfThumbnailsPerSeries();
			} else if (K_ALL_KEY_IMAGES.equals(oDataAttributeName)) {
				ret = t.getAllKeyImages();
			} else if (K_COUNT_OF_SERIES.equals(oDataAttributeName)) {
				ret = t.getNumberOfSeries();
			} else {
				// Names outside the six keys are refused, so a new property needs a branch here
				// and in both map methods.
				throw new IllegalArgumentException(
						"Error! The OData Attribute name '"
								+ oDataAttributeName
								+ "' cannot be mapped to an entity property.");
			}
			return ret;
		}
	};

	private String id;
	private String imageGroup;
	/**
	 * Boxed, so an unset property is null rather than false or zero.
	 */
	private Boolean allKeyImages;
	private Integer numberOfSeries;
	private Integer numberOfImagesPerSeries;
	private Integer numberOfThumbnailsPerSeries;

	public EMRImagePrefetchSetting() {
		super();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getImageGroup() {
		return imageGroup;
	}

	@Override
	public Boolean getAllKeyImages() {
		return allKeyImages;
	}

	@Override
	public Integer getNumberOfSeries() {
		return numberOfSeries;
	}

	@Override
	public Integer getNumberOfImagesPerSeries() {
		return numberOfImagesPerSeries;
	}

	@Override
	public Integer getNumberOfThumbnailsPerSeries() {
		return numberOfThumbnailsPerSeries;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageGroup(String imageGroup) {
		this.imageGroup = imageGroup;
	}

	public void setNumberOfSeries(Integer countOfSeries) {
		this.numberOfSeries = countOfSeries;
	}

	public void setNumberOfImagesPerSeries(Integer countOfImagesPerSeries) {
		this.numberOfImagesPerSeries = countOfImagesPerSeries;
	}

	public void setNumberOfThumbnailsPerSeries(Integer countOfThumbnailsPerSeries) {
		this.numberOfThumbnailsPerSeries = countOfThumbnailsPerSeries;
	}

	public void setAllKeyImages(Boolean allKeyImages) {
		this.allKeyImages = allKeyImages;
	}

	@Override
	public String toString() {
		// Lists the fields in a fixed order that differs from the mapping order; unset values
		// print as "null".
		StringBuilder b = new StringBuilder();
		b.append("Image Prefetch Setting:\n");
		b.append("-- Id:                         ").append(this.id).append("\n");
		b.append("-- Image Group:                ").append(this.imageGroup).append("\n");
		b.append("-- # of series:                ").append(this.numberOfSeries).append("\n");
		b.append("-- # of images per series:     ").append(this.numberOfImagesPerSeries).append("\n");
		b.append("-- # of thumbnails per series: ").append(this.numberOfThumbnailsPerSeries).append("\n");
		b.append("-- Get all Key Images:         ").append(this.allKeyImages).append("\n");
		return b.toString();
	}
}
