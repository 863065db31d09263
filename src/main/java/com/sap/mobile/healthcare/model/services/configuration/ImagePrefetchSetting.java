/*
 * Image prefetch limits for one image group: number of series, images and thumbnails per series,
 * and whether all key images are included.
 */
package com.sap.mobile.healthcare.model.services.configuration;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface ImagePrefetchSetting extends Entity
{
    public String getId();

    public Integer getNumberOfSeries();

    public Integer getNumberOfImagesPerSeries();

    public Integer getNumberOfThumbnailsPerSeries();

    public Boolean getAllKeyImages();

    public String getImageGroup();
}
