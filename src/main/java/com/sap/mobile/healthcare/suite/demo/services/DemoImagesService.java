/*
 * Keeps image groups created in the demo, marked as albums, in memory and merges them with what
 * the inherited images service returns. createImageGroup registers a group under the patient's id
 * together with one generated series. addImage and removeImage keep the group's images in a map
 * and adjust its image count. Album groups are answered from memory where an entry exists, while
 * other groups go to the inherited service. The three maps share the group id as key, and
 * deleteImageGroup clears all three together. No change is sent on to the inherited service.
 */
package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.services.images.EMRImageGroup;
import com.sap.mobile.healthcare.model.impl.services.images.EMRImageSeries;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DemoImagesService extends DemoService<ImagesService> implements ImagesService {

    private static final long serialVersionUID = 2314161970162780901L;

    /**
     * Created groups per patient id, each inner map keyed by group id.
     */
    private Map<String, Map<String, ImageGroup>> imageGroupsByPatient = new HashMap<>();
    /**
     * The single series generated for each created group, keyed by group id.
     */
    private Map<String, ImageSeries> imageSeriesByImageGroup = new HashMap<>();
    /**
     * Images added to a group, keyed by group id and then by image id.
     */
    private Map<String, Map<String, Image>> imagesByImageGroup = new HashMap<>();

    public DemoImagesService(final ImagesService service) {
        super(service);
    }

    @Override
    public List<ImageGroup> getImageGroups(final Patient p) throws ServiceException {
        // A null interval is handed on to the two-argument overload.
        return this.getImageGroups(p, null);
    }

    @Override
    public List<ImageGroup> getImageGroups(final Patient p, final TimeInterval timeInterval) throws ServiceException {
        final List<ImageGroup> serverImageGroups = this.service.getImageGroups(p, timeInterval);
        final Map<String, ImageGroup> imageGroupsOfPatient = this.imageGroupsByPatient.get(p.getId());
        if (imageGroupsOfPatient != null) {
            // Created groups are appended after the server's entries, and the time interval is not
            // applied to them.
            serverImageGroups.addAll(imageGroupsOfPatient.values());
        }
        return serverImageGroups;
    }

    @Override
    public List<ImageSeries> getImageSeries(final ImageGroup imageGroup) throws ServiceException {
        List<ImageSeries> list;
        // A group that reports zero series yields an empty list without asking any service.
        if (imageGroup.getNumberOfSeries() == 0L) {
            list = new ArrayList<>();
        } else {
            // For an album created here, the stored generated series is returned as a one-element
            // list. An album without a stored series falls through to the inherited service.
            if (imageGroup.isAlbum()) {
                final ImageSeries imageSeriesForGroup = this.imageSeriesByImageGroup.get(imageGroup.getId());
                if (imageSeriesForGroup != null) {
                    list = new ArrayList<>(1);
                    list.add(imageSeriesForGroup);
                    return list;
                }
            }
            list = this.service.getImageSeries(imageGroup);
        }
        return list;
    }

    @Override
    public List<Image> getImages(final ImageGroup imageGroup) throws ServiceException {
        List<Image> list;
        // Every album's images come from memory only, so an album with no added images gives an
        // empty list. Non-album groups go to the inherited service.
        if (imageGroup.isAlbum()) {
            final Map<String, Image> imagesForCreatedImageGroup = this.imagesByImageGroup.get(imageGroup.getId());
            if (imagesForCreatedImageGroup != null) {
                list = new ArrayList<>(imagesForCreatedImageGroup.values().size());
                list.addAll(imagesForCreatedImageGroup.values());
            } else {
                list = new ArrayList<>();
            }
        } else {
            list = this.service.getImages(imageGroup);
        }
        return list;
    }

    @Override
    public List<Image> getImages(final ImageSeries imageSeries, final ImageGroup imageGroup) throws ServiceException {
        // The generated series of a created group has no images of its own, so asking for it
        // yields an empty list. Any other series is fetched from the inherited service.
        final ImageSeries demoSeries = this.imageSeriesByImageGroup.get(imageGroup.getId());
        return demoSeries != null && demoSeries.getId().equals(imageSeries.getId()) ? new ArrayList<>()
                : this.service.getImages(imageSeries, imageGroup);
    }

    @Override
    public Binary getImageData(final Image image) throws ServiceException {
        return this.service.getImageData(image);
    }

    @Override
    public Binary getThumbnailData(final Image image) throws ServiceException {
        return this.service.getThumbnailData(image);
    }

    @Override
    public Binary getImageData(final Image image, final Integer width, final Integer height) throws ServiceException {
        return this.service.getImageData(image);
    }

    @Override
    public ImageGroup createImageGroup(final ImageGroup group, final Patient p) throws ServiceException {
        // The patient's group map is created on the first group for that patient.
        Map<String, ImageGroup> createdImageGroups = this.imageGroupsByPatient.get(p.getId());
        if (createdImageGroups == null) {
            createdImageGroups = new HashMap<>();
            this.imageGroupsByPatient.put(p.getId(), createdImageGroups);
        }
        // The group gets a random id and is marked as an album, which makes getImages and
        // getImageSeries answer it from memory.
        group.setId(UUID.randomUUID().toString());
        group.setIsAlbum(true);
        group.setCreatorName("Dr. Alex Sample");
        group.setDiagnosticTimestamp(Calendar.getInstance().getTime());
        ((EMRImageGroup) group).setNumberOfImages(0L);
        ((EMRImageGroup) group).setNumberOfSeries(1L);
        ((EMRImageGroup) group).setIsUpdateAllowed(true);
        ((EMRImageGroup) group).setIsAddImageAllowed(true);
        ((EMRImageGroup) group).setIsDeleteAllowed(true);
        // The setters above cast to EMRImageGroup, so any other ImageGroup implementation fails
        // with a ClassCastException. The series count of one matches this single generated series
        // and keeps getImageSeries from returning an empty list early.
        final EMRImageSeries series = new EMRImageSeries();
        series.setId(UUID.randomUUID().toString());
        this.imageSeriesByImageGroup.put(group.getId(), series);
        createdImageGroups.put(group.getId(), group);
        return group;
    }

    @Override
    public void updateImageGroup(final ImageGroup group, final Patient p) throws ServiceException {
        // ignored
    }

    @Override
    public void deleteImageGroup(final ImageGroup group, final Patient p) throws ServiceException {
        // Nothing happens for a patient with no created groups. Otherwise all three maps drop the
        // group id.
        final Map<String, ImageGroup> imageGroupsForPatient = this.imageGroupsByPatient.get(p.getId());
        if (imageGroupsForPatient != null) {
            imageGroupsForPatient.remove(group.getId());
            this.imageSeriesByImageGroup.remove(group.getId());
            this.imagesByImageGroup.remove(group.getId());
        }

    }

    @Override
    public ImageGroup addImage(final Image image, final ImageGroup imageGroup, final Patient p)
            throws ServiceException {
        // The image map for the group is created on the first image. An image whose id is already
        // present replaces the stored one.
        Map<String, Image> imagesForGroup = this.imagesByImageGroup.get(imageGroup.getId());
        if (imagesForGroup == null) {
            imagesForGroup = new HashMap<>();
            this.imagesByImageGroup.put(imageGroup.getId(), imagesForGroup);
        }
        imagesForGroup.put(image.getId(), image);

        // increase numberOfImages
        final long numberOfImages = imageGroup.getNumberOfImages();
        ((EMRImageGroup) imageGroup).setNumberOfImages(1 + numberOfImages);

        // The same group object is returned with its count raised by one, for example from 0 to 1
        // after the first image in a new album.
        return imageGroup;
    }

    @Override
    public ImageGroup removeImage(final Image image, final ImageGroup imageGroup, final Patient p)
            throws ServiceException {
        final Map<String, Image> imagesForGroup = this.imagesByImageGroup.get(imageGroup.getId());
        // With no image map for the group, nothing changes. Otherwise the count is lowered by one,
        // for example from 3 to 2, and the image is dropped by id.
        if (imagesForGroup != null) {
            // decrease numberOfImages
            final long numberOfImages = imageGroup.getNumberOfImages();
            ((EMRImageGroup) imageGroup).setNumberOfImages(numberOfImages - 1L);

            imagesForGroup.remove(image.getId());
        }
        return imageGroup;
    }

    @Override
    public ImageGroup addImages(final List<Image> images, final ImageGroup imageGroup, final Patient p)
            throws ServiceException {
        // Each image goes through addImage in turn, so the count rises once per element. An empty
        // list returns null rather than the group.
        ImageGroup result = null;
        for (final Image image : images) {
            result = this.addImage(image, imageGroup, p);
        }
        return result;

    }

    @Override
    public ImageGroup removeImages(final List<Image> images, final ImageGroup imageGroup, final Patient p)
            throws ServiceException {
        // Mirrors addImages: one removeImage call per element, and null for an empty list.
        ImageGroup result = null;
        for (final Image image : images) {
            result = this.removeImage(image, imageGroup, p);
        }
        return result;
    }



}
