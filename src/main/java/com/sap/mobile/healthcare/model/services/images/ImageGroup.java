package com.sap.mobile.healthcare.model.services.images;

import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.Date;

/**
 * Image group entity.
 */
public interface ImageGroup extends Entity {

  /**
   * @return Group ID
   */
  String getId();

  /**
   * Set ID for image group.
   * 
   * @param id Group ID
   */
  void setId(String id);

  /**
   * @return Accession number of group
   */
  String getAccessionNumber();

  /**
   * @return Creator name of group
   */
  String getCreatorName();

  /**
   * Set creator for image group.
   * 
   */
  void setCreatorName(String creatorName);

  /**
   * @return Creator phone number of group
   */
  String getCreatorPhoneNumber();

  /**
   * @return Service department
   */
  String getServiceDepartment();

  /**
   * @return Type
   */
  String getType();

  /**
   * @return Indicates whether the image group is an album or a new image group
   */
  Boolean isAlbum();
  
  /**
   * Set indication whether this entity is an album or a new image group.
   * 
   * @param isAlbum True to indicate that this entity is an album, false to indicate that this is a new 
   *                image group
   */
  void setIsAlbum(Boolean isAlbum);

  /**
   * @return Diagnostic timestamp
   */
  Date getDiagnosticTimestamp();
  
  /**
   * Set diagnostic timestamp for image group.
   * 
   * @param timestamp Diagnostic timestamp 
   */
  void setDiagnosticTimestamp(Date timestamp);

  /**
   * @return Short text
   */
  String getShortText();
  
  /**
   * Set short text for image group.
   * 
   */
  void setShortText(String shortText);

  /**
   * @return Group title
   */
  String getTitle();
  
  /**
   * Set title for image group.
   * 
   */
  void setTitle(String title);

  /**
   * @return Number of images in group. Return null if number of images is unknown.
   */
  Long getNumberOfImages();

  /**
   * @return Number of series in group. Return null if number of series is unknown.
   */
  Long getNumberOfSeries();

  /**
   * @return Status
   */
  String getStatus();

  /**
   * @return External URL scheme
   */
  String getExternalUrlScheme();
  
  /**
   * @return Defines whether images can be added to this entity in principle
   */
  Boolean isAddImageAllowed();

  /**
   * @return Is deletion of image group allowed?
   */
  Boolean isDeleteAllowed();

  /**
   * @return Defines whether this entity can be updated in principle
   */
  Boolean isUpdateAllowed();
  
}
