package com.sap.mobile.healthcare.model.services.images;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

/**
 * Images service. Service for accessing image groups and images.
 */
public interface ImagesService extends Service {

  /**
   * Get list of image groups. By default contains only basic information. For some information detail calls are required, e.g.
   * receiving the images' label.
   * 
   * @param patient Patient
   * @return List of image groups or empty list if no image groups found
   * @throws ServiceException In case of any error
   */
  List<ImageGroup> getImageGroups(Patient patient) throws ServiceException;

  /**
   * Get list of image groups for given time interval. By default contains only basic information. For some information detail calls
   * are required, e.g. receiving the images' label.
   * 
   * @param patient Patient
   * @param interval Time interval
   * @return List of image groups or empty list if no image groups found
   * @throws ServiceException In case of any error
   */
  List<ImageGroup> getImageGroups(Patient patient, TimeInterval interval) throws ServiceException;

  /**
   * Fetch images of given image group.
   * 
   * @param imageGroup Image group for which the images shall be fetched
   * @return List of images
   * @throws ServiceException In case of any error
   */
  List<Image> getImages(ImageGroup imageGroup) throws ServiceException;

  /**
   * Fetch image data.
   * 
   * @param image Image
   * @return Binary incl. metadata
   * @throws ServiceException In case of any error
   */
  Binary getImageData(Image image) throws ServiceException;

  /**
   * Fetch image data with size limit.
   * 
   * @param image Image
   * @param maxWidth Maximum width
   * @param maxHeight Maximum height
   * @return Binary incl. metadata
   * @throws ServiceException In case of any error
   */
  Binary getImageData(Image image, Integer maxWidth, Integer maxHeight) throws ServiceException;

  /**
   * Fetch thumbnail data.
   * 
   * @param image Image for which the thumbnail shall be fetched
   * @return Binary incl. metadata
   * @throws ServiceException In case of any error
   */
  Binary getThumbnailData(Image image) throws ServiceException;

  /**
   * Fetch image series for given image group.
   * 
   * @param imageGroup Image group for which the image series shall be fetched
   * @return List of image series
   * @throws ServiceException In case of any error
   */
  List<ImageSeries> getImageSeries(ImageGroup imageGroup) throws ServiceException;

  /**
   * Fetch images of image series for given image group.
   * 
   * @param imageSeries Image series (of the given image group) for which the images shall be fetched
   * @param imageGroup Image group
   * @return List of images
   * @throws ServiceException In case of any error
   */
  List<Image> getImages(ImageSeries imageSeries, ImageGroup imageGroup)
      throws ServiceException;
  
  /**
   * Create a new image group.
   * 
   * @param imageGroup Image group header that defines the image group to be created.
   * @param patient Patient for which the image group shall be added.
   * @return Created image group.
   * @throws ServiceException In case of any error.
   */
  ImageGroup createImageGroup(ImageGroup imageGroup, Patient patient) throws ServiceException;  
  
  /**
   * Update an image group.
   * 
   * @param imageGroup Image group to be updated.
   * @param patient Patient for which the image group shall be updated.
   * @throws ServiceException In case of any error.
   */
  void updateImageGroup(ImageGroup imageGroup, Patient patient) throws ServiceException;  
  
  /**
   * Delete an image group.
   * 
   * @param imageGroup Image group to be deleted.
   * @param patient Patient for which the image group shall be deleted.
   * @throws ServiceException In case of any error.
   */
  void deleteImageGroup(ImageGroup imageGroup, Patient patient) throws ServiceException;
  
  /**
   * Add an image to an image group.
   * 
   * @param image Image to be added.
   * @param imageGroup Image group to which the image shall be added.
   * @param patient Patient
   * @return Updated image group, i.e. containing the new image.
   * @throws ServiceException In case of any error.
   */
  ImageGroup addImage(Image image, ImageGroup imageGroup, Patient patient) throws ServiceException;  

  /**
   * Add multiple images to an image group.
   * 
   * @param images List of images to be added.
   * @param imageGroup Image group to which the images shall be added.
   * @param patient Patient
   * @return Updated image group, i.e. containing the new images.
   * @throws ServiceException In case of any error.
   */
  ImageGroup addImages(List<Image> images, ImageGroup imageGroup, Patient patient) throws ServiceException;  

  /**
   * Remove an image from an image group.
   * 
   * @param image Image to be removed.
   * @param imageGroup Image group from which the image shall be removed.
   * @param patient Patient
   * @return Updated image group, i.e. no longer containing the image.
   * @throws ServiceException In case of any error.
   */
  ImageGroup removeImage(Image image, ImageGroup imageGroup, Patient patient) throws ServiceException;  
  
  /**
   * Remove multiple images from an image group.
   * 
   * @param images List of images to be removed.
   * @param imageGroup Image group from which the images shall be removed.
   * @param patient Patient
   * @return Updated image group, i.e. no longer containing the images.
   * @throws ServiceException In case of any error.
   */
  ImageGroup removeImages(List<Image> images, ImageGroup imageGroup, Patient patient) throws ServiceException;  
  
}
