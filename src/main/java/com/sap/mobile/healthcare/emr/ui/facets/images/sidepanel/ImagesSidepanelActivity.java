package com.sap.mobile.healthcare.emr.ui.facets.images.sidepanel;

import android.app.Application;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.sap.mobile.healthcare.commons.ApplicationController;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesViewActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen.ImagesFullScreenDataObject;
import com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen.ImagesFullscreenActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the series screens: the series content on the left and the ImagesSidepanelFragment
 * (selected images, compare, albums) on the right. Subclasses put their content into
 * R.id.images_series_content, move images in and out of the side panel's selection with
 * toggleImageSelection and open an image with openFullscreen.
 */
public abstract class ImagesSidepanelActivity extends ImagesViewActivity implements
		ImagesSidepanelSelectionResetListener {

	private static final String SIDEPANEL_FRAGMENT_TAG = "images_sidepanel_fragment";

	protected ImagesSidepanelFragment sidepanelFragment;
	protected ImagesService imagesService;
	protected BrandingManager brandingManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application application = getApplication();
		// The branding manager comes from the application, so the application must implement
		// ApplicationController. Otherwise the activity fails to start.
		if (!(application instanceof ApplicationController)) {
			throw new RuntimeException("Error! The application that " + getClass().getSimpleName()
					+ " is running inside of does not implement ApplicationController interface. Make sure it does.");
		}
		this.brandingManager = ((ApplicationController) application).getBrandingManager();
		this.imagesService = ImagesFacet.getImagesService();

		// Subclasses inflate their content into this layout after super.onCreate returns.
		setContentView(R.layout.images_sidepanel_activity);

		// After a rotation the platform has already recreated the fragment.
		FragmentManager fragmentManager = getFragmentManager();
		this.sidepanelFragment = (ImagesSidepanelFragment) fragmentManager.findFragmentByTag(SIDEPANEL_FRAGMENT_TAG);
		if (this.sidepanelFragment == null) {
			this.sidepanelFragment = new ImagesSidepanelFragment();
			fragmentManager.beginTransaction()
					.add(R.id.images_sidepanel_container, this.sidepanelFragment, SIDEPANEL_FRAGMENT_TAG).commit();
		}
		// This is set on every create, including for a recreated fragment, so it always points at
		// this activity instance.
		this.sidepanelFragment.setImagesService(this.imagesService);
		this.sidepanelFragment.setListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment's views, which setCurrentVisibleAlbum needs, exist once its transaction ran.
		getFragmentManager().executePendingTransactions();
		this.sidepanelFragment.setPatient(getPatient());
		ImageGroup group = getImageGroup();
		// Only a group whose isAlbum is TRUE becomes the visible album. A null flag counts as not
		// an album.
		this.sidepanelFragment.setCurrentVisibleAlbum(group != null && Boolean.TRUE.equals(group.isAlbum()) ? group : null);
	}

	/**
	 * Puts the image into the side panel's selection, or takes it out if it is selected already.
	 * Taking out the last image makes the side panel reset its selection, which ends in
	 * onSidepanelDidResetSelection.
	 */
	protected void toggleImageSelection(ImageSeries imageSeries, ClientImage clientImage) {
		// The image's flag and the compare map change together. Callers then call
		// notifyDataSetChanged so the selection mark is redrawn.
		if (clientImage.isSelectionActive()) {
			clientImage.setSelectionActive(false);
			this.sidepanelFragment.removeImageFromCompareMap(getImageGroup(), imageSeries, clientImage);
		} else {
			clientImage.setSelectionActive(true);
			this.sidepanelFragment.addImageToCompareMap(getImageGroup(), imageSeries, clientImage);
		}
	}

	/**
	 * Opens the fullscreen viewer.
	 * 
	 * @param images
	 *            all images of the series
	 * @param selectedIndex
	 *            index of the tapped image in the list shown, which is the key images when
	 *            showKeyImages is set
	 */
	protected void openFullscreen(ImageSeries imageSeries, List<ClientImage> images, int selectedIndex,
			boolean showKeyImages) {
		// The ArrayList copy puts a serializable list into the intent, whatever list type the
		// caller passes.
		ImagesFullScreenDataObject fdo = new ImagesFullScreenDataObject(imageSeries, getPatient(),
				new ArrayList<ClientImage>(images), selectedIndex, showKeyImages);
		Intent fullscreenIntent = new Intent(this, ImagesFullscreenActivity.class);
		fullscreenIntent.putExtra(ImagesFullScreenDataObject.FULLSCREEN_DATA_OBJECT, fdo);
		startActivity(fullscreenIntent);
	}

	/**
	 * Wraps the images for display, numbered by their order in the list.
	 */
	protected static List<ClientImage> toClientImages(List<? extends Image> images) {
		// A null list gives an empty one. Numbering starts at 0, so three images get 0, 1 and 2.
		List<ClientImage> clientImages = new ArrayList<ClientImage>();
		if (images != null) {
			int sequenceNumber = 0;
			for (Image image : images) {
				ClientImage clientImage = new ClientImage(image);
				clientImage.setSequenceNumber(sequenceNumber++);
				clientImages.add(clientImage);
			}
		}
		return clientImages;
	}

	/**
	 * @return true if at least one of the images is a key image
	 */
	protected static boolean containsKeyImages(List<ClientImage> images) {
		for (ClientImage image : images) {
			// isKeyImage returns a Boolean. Null counts as not a key image.
			if (Boolean.TRUE.equals(image.isKeyImage())) {
				return true;
			}
		}
		return false;
	}

	/** The title of both series screens: the patient and the group. */
	@Override
	protected String getActionBarTitle() {
		// Gives, for example, "<name>  |  <title>". Without a name label only the title is shown.
		// A null group title shows the untitled text.
		String patientLabel = getPatient().getNameLabel();
		String title = getImageGroup().getTitle() != null ? getImageGroup().getTitle() : getString(R.string.images_untitled);
		StringBuilder builder = new StringBuilder();
		if (patientLabel != null) {
			builder.append(patientLabel).append("  |  ");
		}
		builder.append(title);
		return builder.toString();
	}

	@Override
	protected boolean performDefaultTabSelection() {
		return true;
	}

	protected abstract Patient getPatient();

	protected abstract ImageGroup getImageGroup();
}
