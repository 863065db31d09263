package com.sap.mobile.healthcare.model.services.images;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

/**
 * Image series (of image group) entity.
 */
public interface ImageSeries extends Entity {

  /**
   * @return Series ID
   */
  String getId();

  /**
   * @return Series type
   */
  String getType();

  /**
   * @return Description of series
   */
  String getDescription();

  /**
   * @return Number of images in series
   */
  Integer getNumberOfImages();

  /**
   * @return Time stamp
   */
  Date getTimestamp();

  /**
   * @return Series number
   */
  Integer getSeriesNumber();
}
