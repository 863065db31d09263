/*
 * Reads and changes a patient's image groups, image series, images and image bytes through the
 * inherited foundation layer. Each method builds a request with the layer's request builder, sends
 * it, and maps the returned DataEntry objects into EMR entities or copies a returned Blob into an
 * EMRBinary. Almost every read starts from a link (association) held by an EMR entity the caller
 * passes in: a patient, an image group or an image. For that reason, arguments are cast to the EMR
 * implementations and other implementations are rejected. The resized-image read is the one
 * exception, since it is addressed by a key built from the image id. Writes send their request and
 * then invalidate the cached associations they touched, logging instead of failing when cache
 * control is unavailable. Foundation exceptions are wrapped in ServiceExceptionImpl, while
 * argument checks throw IllegalArgumentException straight to the caller.
 */
package com.sap.mobile.healthcare.model.impl.services.images;

import com.sap.mobile.healthcare.foundation.Blob;
import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.DataEntry.Association;
import com.sap.mobile.healthcare.foundation.Key;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.CreateEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.DeleteEntryRequest;
import com.sap.mobile.healthcare.foundation.requests.FunctionRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.foundation.requests.ReadRawRequest;
import com.sap.mobile.healthcare.foundation.requests.UpdateEntryRequest;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.base.entities.EMRBinary;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the {@link ImagesService} interface. 
 * <p>
 * In addition to the methods listed below, this class implements a method 
 * to invalidate the image related data from the cache for a specific patient. See the 
 * {@link PatientDataInvalidation} interface for further details.
 */
public class EMRImagesService 
	extends 
		EMRFoundationBasedService 
	implements 
		ImagesService,
		PatientDataInvalidation //method to invalidate image data of a specific patient 
{
	
	/**
	 * Name of the parameter that is part of the request payload and 
	 * contains the id of the image group that shall be modified.
	 */
	private static final String PARAM_IMAGE_GROUP_ID = "ImageGroupId";
	
	/**
	 * Name of the parameter that is part of the request payload and 
	 * contains the id of the image that shall be added / removed to / from an image group.
	 */
	private static final String PARAM_IMAGE_ID = "ImageId";
	
	/**
	 * Name of the parameter that is part of the request payload and 
	 * contains the id of the series this image belongs to.
	 */
	private static final String PARAM_SERIES_ID = "SeriesId";
	
	/**
	 * Name of the parameter that is part of the request payload and 
	 * contains the number of this image within the series.
	 */
	private static final String PARAM_IMAGE_NUMBER = "ImageNumber";
	
	/**
	 * Name of the function to add an image to an image group.
	 */
	private static final String FUNC_ADD_IMAGE_TO_IMAGE_GROUP = "AddImageToImageGroup";

	/**
	 * Name of the function to remove an image from an image group.
	 */
	private static final String FUNC_REMOVE_IMAGE_FROM_IMAGE_GROUP = "RemoveImageFromImageGroup";
	
	/**
	 * Serialization id of this class.
	 */
	private static final long serialVersionUID = 3352800855838793861L;
	
	/**
	 * Logger instance.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRImagesService.class);
	
	/**
	 * Name of the association used to read thumbnails of images.
	 */
	private static final String K_IMAGE_THUMBNAIL_ASSOCIATION = "ImageThumbnail";

	/**
	 * Name of the association used to read image series of image groups.
	 */
	private static final String K_IMAGE_SERIES_ASSOCIATION = "ImageSeries";
	
	/**
	 * Name of the association used to read images of image groups.
	 */
	private static final String K_IMAGES_ASSOCIATION = "Images";
	
	/**
	 * Name of the association used to read image groups of patients.
	 */
	private static final String K_IMAGE_GROUPS_ASSOCIATION = "ImageGroups";
	
	/**
	 * Name of the collection used to read resized images from the OData service. 
	 */
	private static final String K_SIZED_IMAGE_COLLECTION = "SizedImageCollection";
	
	/**
	 * Name of the key property that holds the id of an image.
	 */
	private static final String KEY_ID = "Id";
	
	/**
	 * Name of the key property that holds the width of a resized image.
	 */
	private static final String KEY_WIDTH = "Width";
	
	/**
	 * Name of the key property that holds the height of a resized image.
	 */
	private static final String KEY_HEIGHT = "Height";
	
	/**
	 * Name of the key property that holds the quality of a resized image.
	 */
	private static final String KEY_QUALITY = "Quality";
	
	/**
	 * Name of the key property that holds the frame number of a resized image.
	 */
	private static final String KEY_FRAME = "Frame";
	
	/**
	 * The default quality sent to the OData service when reading resized images.
	 */
	private static final Integer DEFAULT_QUALITY = 0;
	
	/**
	 * The default frame sent to the OData service when reading resized images.
	 */
	private static final Integer DEFAULT_FRAME= 0;
	
	/**
	 * Name of the association that identifies 
	 * the edit link of a given OData entry.
	 */
	private static final String K_EDIT_ASSOCIATION = "edit";
	
	/**
	 * Wildcard for mime types of images.
	 */
	private static final String IMAGE_MIME_TYPE_WILDCARD = "image/";
	
	/**
	 * Name of the association that identifies 
	 * the self link of a given OData entry.
	 */
	private static final String K_SELF_ASSOCIATION = "self";

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImageGroups(com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public List<ImageGroup> getImageGroups(final Patient p)
			throws ServiceException {
		// Passes a null interval, which the two-argument overload treats as "no filter", so every
		// image group linked from the patient is read.
		return getImageGroups(p, null);
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImageGroups(com.sap.mobile.healthcare.model.services.patients.Patient, com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval)
	 */
	@Override
	public List<ImageGroup> getImageGroups(final Patient p,
			final TimeInterval timeInterval) throws ServiceException {
		// IllegalArgumentException is unchecked and none of the catch clauses below handles it, so
		// a bad argument reaches the caller as IllegalArgumentException rather than as
		// ServiceException.
		try {
			if (p == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}

			// The image groups link is read from the EMRPatient entity itself, so a Patient of any
			// other implementation has no association to navigate and is rejected.
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Patient implementation.");
			}

			final EMRPatient patient = (EMRPatient) p;
			// The read request below targets this link from the patient entry to its image groups.
			final Association imageGroupsAssociation = patient
					.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);

			// foundationLayer comes from the base class and is shared by every method in this
			// class; each method asks it for a request builder and then sends the built request
			// back through it.
			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			// With an interval, FilterBuilder turns it into a filter expression that is appended
			// to the read; without one, the whole association is read unfiltered.
			if (timeInterval != null) {
				final String timeIntervalFilter = FilterBuilder
						.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(imageGroupsAssociation).filter(
						timeIntervalFilter);
			} else {
				request = rb.readEntries(imageGroupsAssociation);
			}

			final Response<List<DataEntry>> response = this.foundationLayer
					.sendRequest(request);
			// The response data may be null. That null is passed through as the method result
			// instead of being turned into an empty list, so callers must handle both a null
			// result and an empty one.
			final List<DataEntry> dataEntries = response.getData();

			List<ImageGroup> result = null;
			if (dataEntries == null) {
				result = null;
			} else {
				// Each DataEntry is converted with the image group mapping strategy, in the order
				// the response lists them; a mapping failure surfaces as MappingException and is
				// wrapped below.
				result = EntryListMapper.map(dataEntries,
						EMRImageGroup.MAPPING_STRATEGY);
			}
			return result;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImageSeries(com.sap.mobile.healthcare.model.services.images.ImageGroup)
	 */
	@Override
	public List<ImageSeries> getImageSeries(final ImageGroup ig)
			throws ServiceException {
		try {
			if (ig == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}

			// Only an EMRImageGroup carries the association to its series, so any other ImageGroup
			// implementation is refused here.
			if (!(ig instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported User implementation.");
			}

			final EMRImageGroup imageGroup = (EMRImageGroup) ig;
			// Series are read through the image group's link, not the patient's. A series is
			// therefore listed only within a group that references it.
			final Association imageSeriesAssociation = imageGroup
					.getAssociation(K_IMAGE_SERIES_ASSOCIATION);

			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request = rb
					.readEntries(imageSeriesAssociation);

			final Response<List<DataEntry>> response = this.foundationLayer
					.sendRequest(request);
			final List<DataEntry> dataEntries = response.getData();

			// As with image groups, a null response body becomes a null result, and an empty body
			// becomes an empty list.
			List<ImageSeries> result = null;
			if (dataEntries == null) {
				result = null;
			} else {
				result = EntryListMapper.map(dataEntries,
						EMRImageSeries.MAPPING_STRATEGY);
			}
			return result;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImages(com.sap.mobile.healthcare.model.services.images.ImageGroup)
	 */
	@Override
	public List<Image> getImages(ImageGroup ig) throws ServiceException {
		try {
			if (ig == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}

			if (!(ig instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported User implementation.");
			}

			final EMRImageGroup imageGroup = (EMRImageGroup) ig;
			// Despite the local variable's name, this is the group's Images association, so the
			// read returns every image of the group, whatever series it belongs to.
			final Association imageSeriesAssociation = imageGroup
					.getAssociation(K_IMAGES_ASSOCIATION);

			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final ReadEntriesRequest request = rb.readEntries(imageSeriesAssociation);

			final Response<List<DataEntry>> response = this.foundationLayer.sendRequest(
					request);
			// A null body is returned as null; the series-filtering overload below relies on that
			// null to return null as well.
			final List<DataEntry> dataEntries = response.getData();

			List<Image> result = null;
			if (dataEntries == null) {
				result = null;
			} else {
				result = EntryListMapper.map(dataEntries,
						EMRImage.MAPPING_STRATEGY);
			}
			return result;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImages(com.sap.mobile.healthcare.model.services.images.ImageSeries, com.sap.mobile.healthcare.model.services.images.ImageGroup)
	 */
	@Override
	public List<Image> getImages(ImageSeries is, ImageGroup ig) throws ServiceException {
		// These argument checks sit outside any try block because this method sends nothing
		// itself. getImages(ImageGroup) does the network work and already converts foundation
		// errors into ServiceException.
		if (is == null) {
			throw new IllegalArgumentException(
					"Error! ImageSeries must not be null.");
		}
		
		if (!(is instanceof EMRImageSeries)) {
			throw new IllegalArgumentException(
					"Error! Unsupported ImageSeries implementation.");
		}
		
		// The series is checked before the group, so when both arguments are bad the caller sees
		// the series message first.
		final EMRImageSeries imageSeries = (EMRImageSeries) is;
		
		if (ig == null) {
			throw new IllegalArgumentException(
					"Error! ImageGroup must not be null.");
		}
		
		if (!(ig instanceof EMRImageGroup)) {
			throw new IllegalArgumentException(
					"Error! Unsupported ImageGroup implementation.");
		}
		
		final EMRImageGroup imageGroup = (EMRImageGroup) ig;
		
		// One request fetches all images of the group, and the series filter is then applied
		// locally. The cost therefore grows with the size of the group, not of the series.
		final List<Image> allImagesOfGroup = getImages(imageGroup);
		List<Image> imagesInSeries;
		// A null read result stays null. An empty group, or a group with no image in the series,
		// gives an empty list.
		if (allImagesOfGroup == null) {
			imagesInSeries = null;
		} else {
			imagesInSeries = new ArrayList<Image>();
			// An image is kept when its series reference equals the series id, and equals is
			// called on getSeries(), so that value must be non-null for every image. Example:
			// images whose series are "S1", "S2", "S1", with series id "S1", give a two-image list
			// in the group's order.
			for (Image img : allImagesOfGroup) {
				if (img.getSeries().equals(imageSeries.getId())) {
					imagesInSeries.add(img);
				}
			}
		}
		return imagesInSeries;
	}	
	
	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImageData(com.sap.mobile.healthcare.model.services.images.Image)
	 */
	@Override
	public Binary getImageData(final Image img) throws ServiceException {
		try {
			if (img == null) {
				throw new IllegalArgumentException(
						"Error! Image must not be null.");
			}
			
			if (!(img instanceof EMRImage)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Image implementation.");
			}
	
			final EMRImage image = (EMRImage) img;
			// Prefers the edit link of the image entry and falls back to the self link only when
			// no edit link exists; the bytes are read from whichever link was found.
			Association selfAssociation = image.getAssociation(K_EDIT_ASSOCIATION);
			
			if (selfAssociation == null) {
				selfAssociation = image.getAssociation(K_SELF_ASSOCIATION);
			}
			
			RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			// readBinary asks for the raw content behind the link rather than parsed entries, and
			// the response carries it as a Blob with bytes and a MIME type.
			ReadRawRequest request = rb.readBinary(selfAssociation);
			Response<Blob> response = this.foundationLayer.sendRequest(request);
			final Blob blob = response.getData();
			
			EMRBinary binary;
			// A null blob yields a null Binary. Otherwise the blob's bytes and MIME type are set
			// on a new EMRBinary, which is what the caller receives.
			if (blob == null) {
				binary = null;
			} else {
				binary = new EMRBinary();
				binary.setData(blob.getBinaryData());
				binary.setMimeType(blob.getMimeType());
			}
			
			return binary;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getThumbnailData(com.sap.mobile.healthcare.model.services.images.Image)
	 */
	@Override
	public Binary getThumbnailData(final Image img) throws ServiceException {
		try {
			if (img == null) {
				throw new IllegalArgumentException(
						"Error! Image must not be null.");
			}
			
			if (!(img instanceof EMRImage)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Image implementation.");
			}
	
			final EMRImage image = (EMRImage) img;
			// The thumbnail is a separate association of the image entry. Unlike
			// getImageData(Image), there is no fallback to another link.
			Association thumbnailAssociation = image.getAssociation(K_IMAGE_THUMBNAIL_ASSOCIATION);
			
			RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			ReadRawRequest request = rb.readBinary(thumbnailAssociation);
			Response<Blob> response = this.foundationLayer.sendRequest(request);
			final Blob blob = response.getData();
			
			EMRBinary binary;
			// Null handling matches getImageData: no blob means a null Binary, not an empty one.
			if (blob == null) {
				binary = null;
			} else {
				binary = new EMRBinary();
				binary.setData(blob.getBinaryData());
				binary.setMimeType(blob.getMimeType());
			}
			
			return binary;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}


	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#getImageData(com.sap.mobile.healthcare.model.services.images.Image, Integer, Integer)
	 */
	@Override
	public Binary getImageData(Image image, Integer width, Integer height) throws ServiceException {
		try {
			// Only null is rejected here. There is no EMRImage check, because the request uses
			// only getId() from the Image interface and not an entity link.
			if (image == null) {
				throw new IllegalArgumentException(
						"Error! Image must not be null.");
			}
				
			RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			
			Key.Factory keyFactory = rb.getKeyFactory();
			// The five key fields together address one resized rendition in the sized-image
			// collection. Quality and frame always come from the defaults, so both are sent as 0.
			// Example: image id "42" with width 200 and height 100 gives the key Id=42, Width=200,
			// Height=100, Quality=0, Frame=0.
			Key key = keyFactory.newKey();
			key.addKey(KEY_ID, image.getId());
			// Width and height are added exactly as given; a null is not replaced with a default.
			key.addKey(KEY_WIDTH, width);
			key.addKey(KEY_HEIGHT, height);
			key.addKey(KEY_QUALITY, DEFAULT_QUALITY);
			key.addKey(KEY_FRAME, DEFAULT_FRAME);
			
			// The key is resolved against the sized-image collection rather than against the
			// image's own edit or self link.
			ReadRawRequest request = rb.readBinary(key, K_SIZED_IMAGE_COLLECTION);
			Response<Blob> response = this.foundationLayer.sendRequest(request);
			final Blob blob = response.getData();
			
			EMRBinary binary;
			if (blob == null) {
				binary = null;
			} else {
				binary = new EMRBinary();
				binary.setData(blob.getBinaryData());
				binary.setMimeType(blob.getMimeType());
			}
			
			return binary;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#createImageGroup(com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public ImageGroup createImageGroup(ImageGroup group, Patient patient) throws ServiceException {
		try {
			// All four checks run before any request is built, so a rejected argument never causes
			// a create on the server.
			if (group == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}
			
			if (patient == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}
			
			if (!(group instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported ImageGroup implementation.");
			}	
			
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Patient implementation.");
			}

			final EMRImageGroup imageGroup = (EMRImageGroup) group;
			final EMRPatient patientImpl = (EMRPatient) patient;
			
			final RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final DataEntry.Factory factory = rb.getDataEntryFactory();
			// The caller's group is mapped into a new DataEntry from the builder's factory, and
			// that entry is the payload of the create request.
			final DataEntry imageGroupEntry = EMRImageGroup.MAPPING_STRATEGY.map(imageGroup, factory);
			
			final Association imageGroupAssocation = patientImpl
					.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
			// The new entry is posted to the patient's image groups association, which is what
			// ties the created group to that patient.
			final CreateEntryRequest request = rb.createEntry(
					imageGroupAssocation, imageGroupEntry);
			final Response<DataEntry> response = this.foundationLayer.sendRequest(request);
			
			// The entry returned by the server is mapped into a fresh EMRImageGroup. The group
			// passed in is not updated, so callers should continue with the returned object.
			final DataEntry createdGroupEntry = response.getData();
			EMRImageGroup group_;
			if (createdGroupEntry == null) {
				group_ = null;
			} else {
				group_ = EMRImageGroup.MAPPING_STRATEGY.map(createdGroupEntry);
				
				// Invalidation runs only after the server returned an entry. If cache control is
				// unsupported, the error is logged and the created group is still returned, so a
				// later cached read of the patient's groups may not show it yet.
				try {
					final Association imageGroupsAssociation = patientImpl
							.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
					
					if (imageGroupAssocation != null) {
						CacheControl cacheControl = this.foundationLayer.getCacheControl();
						cacheControl.invalidateCacheForAsscociation(imageGroupsAssociation);
					}
				} catch (final CacheControlUnsupportedException e) {
					EMRImagesService.logger
							.error("Could not retrieve cache control from Foundation Layer. "
									+ "Cannot invalidate cache for entity creation. Creation may have succeeded on the server "
									+ "but might not be reflected on the client.");
				}
			}
			
			return group_;
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}		
	}


	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#updateImageGroup(com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public void updateImageGroup(ImageGroup group, Patient patient) throws ServiceException {
		try {
			if (group == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}
			if (patient == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}
			
			if (!(group instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported ImageGroup implementation.");
			}
			
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Patient implementation.");
			}
			
			final EMRImageGroup imageGroup = (EMRImageGroup) group;
			final EMRPatient patientImpl = (EMRPatient) patient;
			
			RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final DataEntry.Factory factory = rb.getDataEntryFactory();
			// The whole group is mapped into an entry. What the server changes depends on that
			// entry and on the flag passed to updateEntry.
			final DataEntry groupEntry = EMRImageGroup.MAPPING_STRATEGY.map(imageGroup, factory);
			
			final UpdateEntryRequest request = rb.updateEntry(groupEntry,
					false);
			// The response body is not read. Success is assumed unless sendRequest throws, and the
			// method returns nothing.
			this.foundationLayer.sendRequest(request);
			
			// Clears the patient's cached image group list so a later getImageGroups does not
			// serve the state from before the update. This is skipped when the patient has no such
			// association; a missing cache control is only logged.
			try {
				final Association imageGroupsAssociation = patientImpl
						.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
				
				if (imageGroupsAssociation != null) {
					CacheControl cacheControl = this.foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(imageGroupsAssociation);
				}
			} catch (final CacheControlUnsupportedException e) {
				EMRImagesService.logger
						.error("Could not retrieve cache control from Foundation Layer. "
								+ "Cannot invalidate cache for entity update. Updates may have succeeded on the server "
								+ "but might not be reflected on the client.");
			}
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}			
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#deleteImageGroup(com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public void deleteImageGroup(ImageGroup group, Patient patient) throws ServiceException {
		try {
			if (group == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}
				
			if (!(group instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported ImageGroup implementation.");
			}
			
			if (patient == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}
			
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Patient implementation.");
			}
			
			final EMRImageGroup imageGroup = (EMRImageGroup) group;
			final EMRPatient patientImpl = (EMRPatient) patient;
			
			RequestBuilder rb = this.foundationLayer.getRequestBuilder();
			final DataEntry.Factory factory = rb.getDataEntryFactory();
			// The delete request needs a full DataEntry, so the group is mapped exactly as for an
			// update. The patient serves only to find the association whose cache is cleared
			// afterwards.
			final DataEntry groupEntry = EMRImageGroup.MAPPING_STRATEGY.map(imageGroup, factory);
			
			final DeleteEntryRequest request = rb.deleteEntry(groupEntry);
			// As with update, the response is ignored and only an exception signals failure.
			// Invalidation below therefore runs only after the request returned normally.
			this.foundationLayer.sendRequest(request);
			
			try {
				final Association imageGroupsAssociation = patientImpl
						.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
				
				if (imageGroupsAssociation != null) {
					CacheControl cacheControl = this.foundationLayer.getCacheControl();
					cacheControl.invalidateCacheForAsscociation(imageGroupsAssociation);
				}
			} catch (final CacheControlUnsupportedException e) {
				EMRImagesService.logger
						.error("Could not retrieve cache control from Foundation Layer. "
								+ "Cannot invalidate cache for entity deletion. Deletion may have succeeded on the server "
								+ "but might not be reflected on the client.");
			}
		} catch (final BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (final DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		}		
	}
	
	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#addImage(com.sap.mobile.healthcare.model.services.images.Image, com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public ImageGroup addImage(Image image, ImageGroup imageGroup,
			Patient patient) throws ServiceException {
		try {
			// The checks run in the order group, patient, image, which decides the message the
			// caller sees when more than one argument is bad.
			if (imageGroup == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}
			
			if (!(imageGroup instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported ImageGroup implementation.");
			}
			
			if (patient == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}
			
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Patient implementation.");
			}
			
			if (image == null) {
				throw new IllegalArgumentException(
						"Error! Image must not be null.");
			}
			
			if (!(image instanceof EMRImage)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Image implementation.");
			}
			
			final EMRImage imageImpl = (EMRImage) image;
			final EMRImageGroup groupImpl = (EMRImageGroup) imageGroup;
			final EMRPatient patientImpl = (EMRPatient) patient;
			
			// The function call carries group id, image id, series id and image number as named
			// parameters; the removal call below sends only the first two.
			FunctionRequest request = this.foundationLayer.getRequestBuilder().callFunction(FUNC_ADD_IMAGE_TO_IMAGE_GROUP)
				.pString(PARAM_IMAGE_GROUP_ID, groupImpl.getId())
				.pString(PARAM_IMAGE_ID, imageImpl.getId())
				.pString(PARAM_SERIES_ID, imageImpl.getSeries())
				.pInt32(PARAM_IMAGE_NUMBER, imageImpl.getNumber());
			
			Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);
			List<DataEntry> responseData = response.getData();
			
			ImageGroup group;
			// A null response body skips both the mapping and all cache invalidation, and null is
			// returned.
			if (responseData == null) {
				group = null;
			} else {
				List<ImageGroup> returnedImageGroups = EntryListMapper.map(responseData, 
						EMRImageGroup.MAPPING_STRATEGY);
				
				// An empty result logs an error and returns null. More than one group logs a
				// warning and the first is used. Example: a response with two entries returns the
				// group mapped from the first entry.
				if (returnedImageGroups.isEmpty()) {
					logger.error("Error! " + FUNC_ADD_IMAGE_TO_IMAGE_GROUP + " function returned empty collection. " +
							"Expected a single entry containing the changed image group. " +
							"It is likely an error occurred.");
					group = null;
				} else {
					if (returnedImageGroups.size() > 1) {
						logger.warn("Warning! " + FUNC_ADD_IMAGE_TO_IMAGE_GROUP + " function returned more than one ImageGroup. " +
								"Expected a single entry containing the changed image group. " +
								"It is likely an error occurred.");
					}
					
					group = returnedImageGroups.get(0);
				}
				
				// Runs for any non-null body, including an empty one. Adding an image changes both
				// the patient's group list and this group's image list, so both are invalidated.
				// The images association is cleared only when the patient's association exists.
				try {
					final Association imageGroupsAssociation = patientImpl
							.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
					
					final Association imagesAssociation = groupImpl
							.getAssociation(K_IMAGES_ASSOCIATION);
					
					if (imageGroupsAssociation != null) {
						CacheControl cacheControl = this.foundationLayer.getCacheControl();
						cacheControl.invalidateCacheForAsscociation(imageGroupsAssociation);
						
						if (imagesAssociation != null) {
							cacheControl.invalidateCacheForAsscociation(imagesAssociation);
						}
					}
				} catch (final CacheControlUnsupportedException e) {
					EMRImagesService.logger
							.error("Could not retrieve cache control from Foundation Layer. "
									+ "Cannot invalidate cache for the function call to add an image to an image group. Adding the image may have succeeded on the server "
									+ "but might not be reflected on the client.");
				}
			}
			
			return group;
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		}
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#removeImage(com.sap.mobile.healthcare.model.services.images.Image, com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public ImageGroup removeImage(Image image, ImageGroup imageGroup,
			Patient patient) throws ServiceException {
		try {
			if (imageGroup == null) {
				throw new IllegalArgumentException(
						"Error! ImageGroup must not be null.");
			}
			
			if (!(imageGroup instanceof EMRImageGroup)) {
				throw new IllegalArgumentException(
						"Error! Unsupported ImageGroup implementation.");
			}
			
			if (patient == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}
			
			if (!(patient instanceof EMRPatient)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Patient implementation.");
			}
			
			if (image == null) {
				throw new IllegalArgumentException(
						"Error! Image must not be null.");
			}
			
			if (!(image instanceof EMRImage)) {
				throw new IllegalArgumentException(
						"Error! Unsupported Image implementation.");
			}
			
			final EMRImage imageImpl = (EMRImage) image;
			final EMRImageGroup groupImpl = (EMRImageGroup) imageGroup;
			final EMRPatient patientImpl = (EMRPatient) patient;
			
			// Removal identifies the image only by group id and image id; series and number are
			// not sent.
			FunctionRequest request = this.foundationLayer.getRequestBuilder().callFunction(FUNC_REMOVE_IMAGE_FROM_IMAGE_GROUP)
				.pString(PARAM_IMAGE_GROUP_ID, groupImpl.getId())
				.pString(PARAM_IMAGE_ID, imageImpl.getId());
			
			Response<List<DataEntry>> response = this.foundationLayer.sendRequest(request);
			List<DataEntry> responseData = response.getData();
			
			ImageGroup group;
			// Handling of the function result matches addImage: a null body skips invalidation, an
			// empty list returns null with an error log, and several groups return the first with
			// a warning.
			if (responseData == null) {
				group = null;
			} else {
				List<ImageGroup> returnedImageGroups = EntryListMapper.map(responseData, 
						EMRImageGroup.MAPPING_STRATEGY);
				
				if (returnedImageGroups.isEmpty()) {
					logger.error("Error! " + FUNC_REMOVE_IMAGE_FROM_IMAGE_GROUP + " function returned empty collection. " +
							"Expected a single entry containing the changed image group. " +
							"It is likely an error occurred.");
					group = null;
				} else {
					if (returnedImageGroups.size() > 1) {
						logger.warn("Warning! " + FUNC_REMOVE_IMAGE_FROM_IMAGE_GROUP + " function returned more than one ImageGroup. " +
								"Expected a single entry containing the changed image group. " +
								"It is likely an error occurred.");
					}
					
					group = returnedImageGroups.get(0);
				}
				
				// Both cached lists are invalidated for the same reason as in addImage, and with
				// the same nesting: the group's images are cleared only if the patient's group
				// association exists.
				try {
					final Association imageGroupsAssociation = patientImpl
							.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
					
					final Association imagesAssociation = groupImpl
							.getAssociation(K_IMAGES_ASSOCIATION);
					
					if (imageGroupsAssociation != null) {
						CacheControl cacheControl = this.foundationLayer.getCacheControl();
						cacheControl.invalidateCacheForAsscociation(imageGroupsAssociation);
						
						if (imagesAssociation != null) {
							cacheControl.invalidateCacheForAsscociation(imagesAssociation);
						}
					}
				} catch (final CacheControlUnsupportedException e) {
					EMRImagesService.logger
							.error("Could not retrieve cache control from Foundation Layer. "
									+ "Cannot invalidate cache for the function call to remove an image from an image group. Removing the image may have succeeded on the server "
									+ "but might not be reflected on the client.");
				}
			}
			
			return group;
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		}
	}
	
	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#addImages(java.util.List, com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public ImageGroup addImages(List<Image> images, ImageGroup imageGroup,
			Patient patient) throws ServiceException {
		// Each image gets its own function call and its own cache invalidation, and the group
		// returned by the last call is the result. An empty list returns null without sending any
		// request. The same original group and patient are passed every time.
		if (images == null) {
			throw new IllegalArgumentException(
					"Error! List of images must not be null.");
		}
		
		ImageGroup modifiedImageGroup = null;
		// If one call throws, the loop stops and the exception reaches the caller. Calls already
		// sent for earlier images are not undone here.
		for (Image image : images) {
			modifiedImageGroup = this.addImage(image, imageGroup, patient);
		}
		
		return modifiedImageGroup;
	}

	/**
	 * @see com.sap.mobile.healthcare.model.services.images.ImagesService#removeImages(java.util.List, com.sap.mobile.healthcare.model.services.images.ImageGroup, com.sap.mobile.healthcare.model.services.patients.Patient)
	 */
	@Override
	public ImageGroup removeImages(List<Image> images, ImageGroup imageGroup,
			Patient patient) throws ServiceException {
		// Mirrors addImages: one removal call per image, the last returned group is the result,
		// and an empty list yields null with no request sent.
		if (images == null) {
			throw new IllegalArgumentException(
					"Error! List of images must not be null.");
		}
		
		ImageGroup modifiedImageGroup = null;
		for (Image image : images) {
			modifiedImageGroup = this.removeImage(image, imageGroup, patient);
		}
		
		return modifiedImageGroup;
	}

	/**
	 * This method 
	 * <ul>
	 * <li> invalidates all image groups that belong to the given patient
	 * <li> invalidates all image series regardless of the patient
	 * <li> invalidates all images regardless of the patient
	 * <li> invalidates all entries with an image mime type regardless of the patient 
	 * </ul>
	 */
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			// A null patient throws IllegalArgumentException, which the catch below does not
			// handle, so it reaches the caller.
			if (p == null) {
				throw new IllegalArgumentException(
						"Error! Patient must not be null.");
			}
			
			// If cache control is unsupported, nothing at all is invalidated. The exception is
			// logged together with its cause, and the method returns normally.
			CacheControl cacheControl = this.foundationLayer.getCacheControl();
			
			final Association imageGroupAssociation = p
					.getAssociation(K_IMAGE_GROUPS_ASSOCIATION);
			
			if (imageGroupAssociation != null) {
				// Only the image group list is cleared through the patient's own link. Series,
				// images and image content below are cleared by type name or MIME prefix, so those
				// steps affect entries of every patient, as the method's Javadoc states.
				cacheControl.invalidateCacheForAsscociation(imageGroupAssociation);
			}
				
			// The type-name strings are passed to the cache control as they stand. The same
			// strings appear in invalidateDataForAllPatients, so a change to one must be repeated
			// in the other.
			cacheControl
					.invalidateCache("MOBILE_EMR.ImageSeries");
			
			cacheControl
					.invalidateCache("MOBILE_EMR.Image");
			
			// Uses the image MIME prefix instead of an entity type name. The raw reads in this
			// class return blobs that carry a MIME type rather than an entity type.
			cacheControl
					.invalidateCacheForEntryTypeWildCard(IMAGE_MIME_TYPE_WILDCARD);
		} catch (final CacheControlUnsupportedException e) {
			logger
					.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
		
	}

	/**
	 * This method 
	 * <ul>
	 * <li> invalidates all images
	 * <li> invalidates all image groups
	 * <li> invalidates all image series
	 * <li> invalidates all entries with an image mime type 
	 * </ul>
	 */
	@Override
	public void invalidateDataForAllPatients() {
		try {
			// With no patient available, image groups are cleared by type name rather than through
			// a patient association; otherwise the steps match invalidateData.
			CacheControl cacheControl = this.foundationLayer.getCacheControl();
			
			cacheControl
					.invalidateCache("MOBILE_EMR.Image");
			
			cacheControl
					.invalidateCache("MOBILE_EMR.ImageGroup");
			
			cacheControl
					.invalidateCache("MOBILE_EMR.ImageSeries");
	
			// The same MIME prefix as in invalidateData covers the raw image and thumbnail
			// content. Failure handling is also the same: an unsupported cache control is logged
			// and the method returns without clearing anything.
			cacheControl
					.invalidateCacheForEntryTypeWildCard(IMAGE_MIME_TYPE_WILDCARD);
		} catch (final CacheControlUnsupportedException e) {
			logger
					.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}
}
