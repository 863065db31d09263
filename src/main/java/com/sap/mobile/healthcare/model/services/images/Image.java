package com.sap.mobile.healthcare.model.services.images;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

/**
 * Image entity.
 */
public interface Image extends Entity {

  /**
   * @return Image name
   */
  String getId();

  /**
   * @return MIME type
   */
  String getMimeType();

  /**
   * @return Short header text of image
   */
  String getLabel();

  /**
   * @return Time stamp
   */
  Date getTimestamp();

  /**
   * @return ID of related image series
   */
  String getSeries();

  /**
   * @return Image number of image
   */
  Integer getNumber();

  /**
   * @return Image width in pixels
   */
  Integer getWidth();

  /**
   * @return Image height in pixels
   */
  Integer getHeight();

  /**
   * Get number of frames. This value can be larger than 1 for video images.
   * 
   * @return Number of frames
   */
  Integer getNumberOfFrames();

  /**
   * States if image is a key image to be shared with the patient.
   * 
   * @return True if image is a key image, otherwise false
   */
  Boolean isKeyImage();

  /**
   * @return Is deletion of image allowed?
   */
  Boolean isDeleteAllowed();

}
