/*
 * Shows a patient's image groups as a filterable grid facet with a preview list, and opens a
 * chosen group in a single-series or multi-series viewer activity or in an external viewer. init
 * copies the entity factory, image size limits and branding manager from the framework into static
 * fields. loadData fetches groups from the images service, keeps albums in a static list and
 * returns only the non-album groups to the grid. The albums feed a maintenance view holder that
 * getAccessoryViewContents creates and that is refreshed after each load and on resume. Static
 * getters expose these shared values, so they hold whatever the latest init or load stored.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ImagesMaintenanceViewHolder;
import com.sap.mobile.healthcare.emr.ui.facets.images.multiseries.ImagesMultiSeriesActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.multiseries.ImagesMultiSeriesDataObject;
import com.sap.mobile.healthcare.emr.ui.facets.images.singleseries.ImagesSingleSeriesActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.singleseries.ImagesSingleSeriesDataObject;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetFrameworkContext;
import com.sap.mobile.healthcare.facets.entitydisplay.DefaultEntityDisplayItemViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityPreviewViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.GridViewBasedEntityDisplayFacet;
import com.sap.mobile.healthcare.facets.preview.DefaultFacetPreviewItemViewHolder;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Grid facet over ImageGroup entities; it also registers itself as listener on the maintenance
 * view holder it builds.
 */
public class ImagesFacet extends GridViewBasedEntityDisplayFacet<ImageGroup> implements ImagesMaintenanceViewHolder.Listener{

	public static final String			FACETID_IMAGES	= "images";

	// Logger
	private final static SAPLogger			logger				= SAPLogManager.getCategoryLogger(ImagesFacet.class);

	/**
	 * Set in init and read through getBrandingManager, for example by the image viewer activities;
	 * null until some instance has run init.
	 */
	private static BrandingManager brandingManager;

	// Category Literals
	private static final String						CT					= "CT";
	private static final String						DR					= "DR";
	private static final String						CR					= "CR";
	private static final String						US					= "US";
	private static final String						XC					= "XC";
	private static final String						MR					= "MR";
	private static final String						OT					= "OT";
	private static final String						NM					= "NM";
	private static final String						MG					= "MG";
	private static final String						ALL					= "ALL";

	// Static attributes
	private static ImagesService					service;
	/**
	 * Both limits come from user settings in init and are 0 until then.
	 */
	private static int									maximumImageWidth;
	private static int									maximumImageHeight;
	/**
	 * Stays null, or keeps an earlier value, when init catches EntityFactoryUnavailableException.
	 */
	private static EntityFactory<ImageGroup>	imageGroupFactory;

	/**
	 * Replaced by each loadData with the albums of the latest patient and interval; null before
	 * the first load.
	 */
	private static ArrayList<ImageGroup>			albums;

	/**
	 * Short date plus short time, shared by the preview and grid rows.
	 */
	private static final DateFormat	DEFAULT_DATE_FORMAT	= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	private ImagesMaintenanceViewHolder imagesMaintenanceViewHolder;
	/**
	 * Flipped by the options menu toggle; when true, non-album groups open through their external
	 * URL instead of the built-in viewers.
	 */
	private boolean useExternalViewer=false;
	/**
	 * Kept so onOptionsItemSelected can swap the icon of the item found in onCreateOptionsMenu.
	 */
	private MenuItem toggleMenuId;

	@Override
	public void onResume() {
		super.onResume();
		// Both checks are needed: the holder exists only after getAccessoryViewContents, and
		// albums only after a load.
		if (imagesMaintenanceViewHolder!=null && albums !=null) imagesMaintenanceViewHolder.update(albums);
	}
	
	@Override
	public void init(FacetFrameworkContext facetFrameworkContext) {
		super.init(facetFrameworkContext);
		try {
			Model model = facetFrameworkContext.getModel();
			// If this throws, the settings and branding lines below are skipped too, so size
			// limits and branding manager keep their previous values.
			imageGroupFactory = model.getEntityFactory(ImageGroup.class);
			UserSettings settings = facetFrameworkContext.getUserSettings();
			maximumImageHeight = settings.getMaximumImageHeight();
			maximumImageWidth = settings.getMaximumImageWidth();
			brandingManager = facetFrameworkContext.getBrandingManager();
		}
		catch(EntityFactoryUnavailableException e) {
			logger.error("Error! Could not initialize EntityFactory for ImageGroup class. This will lead to uncontrollable behaviour.", e);
		}
	}

	@Override
	protected List<ImageGroup> loadData(FacetContext facetContext) throws Exception {
		Patient patient = facetContext.getPatient();
		TimeInterval timeInterval = facetContext.getTimeInterval();
		
		Model model = facetFramework.getModel();
		// Stored statically so the maintenance holder and getImagesService use the same service;
		// replaced on every load.
		service = model.getService(ImagesService.class);
		List<ImageGroup> imageGroups = service.getImageGroups(patient, timeInterval);

		// Check for exceptions (not valid workflow)
		if (imageGroups == null || imageGroups.isEmpty()) {
			logger.warn("Warning! Image groups for patient are null or empty. Not updating UI.");
			logger.debug("Patient:      " + patient);
			logger.debug("TimeInterval: " + timeInterval);
			// Throwing reports the load as failed to the framework; null and empty results are
			// treated the same way.
			throw new Exception("No images returned from server for given patient and time interval.");
		}
		
		// Splits the result by isAlbum. Example: [album A, group B, album C] gives albums [A, C]
		// and returns [B]. Albums are assigned before the next check, so they are updated even
		// when that check throws.
		albums=new ArrayList<ImageGroup>();
		List<ImageGroup> nonAlbumGroups=new LinkedList<ImageGroup>();
		for (ImageGroup ig:imageGroups) {
			if (ig.isAlbum()) {
				albums.add(ig);
			} else {
				nonAlbumGroups.add(ig);
			}
		}

		// A result made only of albums counts as having no images.
		if (nonAlbumGroups.isEmpty()){
			throw new Exception("No images returned from server for given patient and time interval.");
		}

		return nonAlbumGroups;
	}
	
	@Override
	protected void onAfterLoadData(List<ImageGroup> data,
			FacetContext facetContext) {
		super.onAfterLoadData(data, facetContext);
		// Relies on getAccessoryViewContents having created the holder before a load finishes.
		imagesMaintenanceViewHolder.update(albums);
		// The options menu, with its external viewer toggle, is enabled only after a successful
		// load.
		setHasOptionsMenu(true);
	}

	@Override
	protected EntityDisplayAdapter<ImageGroup> createEntityDisplayAdapter() {
		final BrandingManager brandingManager= facetFramework.getBrandingManager();
		return new EntityDisplayAdapter<ImageGroup>() {

			@Override
			protected boolean isItemEnabled(ImageGroup e, int position) {
				// Every grid cell is clickable.
				return true;
			}

			@Override
			protected EntityViewHolder<ImageGroup> createViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
				return new ImageGroupViewHolder(layoutInflater, parent, brandingManager);
			}

		};
	}

	@Override
	protected EntityPreviewViewHolder<ImageGroup> createPreviewViewHolder(LayoutInflater layoutInflater, final ViewGroup parent) {
		return new DefaultFacetPreviewItemViewHolder<ImageGroup>(layoutInflater, parent) {

			@Override
			public void fill(ImageGroup entity) {
				String shortText = entity.getTitle();
				String entityTitle = entity.getServiceDepartment();
				Date imageTime = entity.getDiagnosticTimestamp();
				// The raw type, possibly null, chooses the icon, while the copy below is replaced
				// by the no-info text for display.
				String statusCodeToImageResource = entity.getType();
				String statusCode = entity.getType();
				String noInfo = parent.getContext().getString(R.string.images_no_info);
				
				if (shortText == null) {
					shortText = noInfo;
				}
				if (entityTitle == null) {
					entityTitle = noInfo;
				}
				String formattedCreationDate = (imageTime == null) ? noInfo : DEFAULT_DATE_FORMAT.format(imageTime);
				if (statusCode == null) {
					statusCode = noInfo;
				}

				getFirstLine().setText(shortText);
				getSecondLine().setText(entityTitle);
				getRightFirstLine().setText(formattedCreationDate);
				getRightSecondLine().setText(statusCode);

				getIcon().setImageResource(getPreviewImageResourceForType(statusCodeToImageResource));
			}
		};
	}
	
	@Override
	protected void onPreviewItemClicked(ImageGroup imageGroup,
			FacetContext facetContext, Context context) {
			// Preview clicks take the patient and context the framework passes in, not the
			// fragment's own activity.
			Patient patient = facetContext .getPatient();
			onImageGroupClicked(imageGroup, patient, context);
	}

	@Override
	protected boolean matches(ImageGroup entity, String filter, String subcategoryId) {
		// Substring match, so filter "CT" matches type "CT\MR"; a null type matches nothing, and
		// subcategoryId is ignored.
		String entityType = entity.getType();
		if (entityType == null) {
			return false;
		}
		return entityType.contains(filter);
	}
	
	@Override
	protected void addFiltersFromEntity(Set<String> filters, ImageGroup entity, String subcategoryId) {
		String entityType = entity.getType();
		if (entityType != null) {
			// A type holding backslashes yields one filter per part: "CT\MR" adds "CT" and "MR".
			// The regex "\\\\" matches one literal backslash, and the set drops repeated codes.
			if (entityType.contains("\\")) {
				for (String subType : entityType.split("\\\\")) {
					filters.add(subType);
				}
			} else {
				filters.add(entity.getType());
			}
		}
	}
	
	@Override
	protected View getAccessoryViewContents(LayoutInflater inflater, ViewGroup parent) {
		BrandingManager brandingManager = this.facetFramework.getBrandingManager();
		Patient patient=facetContext.getPatient();
		
		// Each call builds a new holder and replaces the previous one; it receives the service
		// stored by the latest loadData.
		View imageAlbumMaintenanceView = inflater.inflate(R.layout.image_album_maintenance_view, parent, false);
		imagesMaintenanceViewHolder=new ImagesMaintenanceViewHolder(imageAlbumMaintenanceView, getActivity().getLayoutInflater(), imageGroupFactory, this, brandingManager);
		imagesMaintenanceViewHolder.setListener(this);
		imagesMaintenanceViewHolder.setPatient(patient);
		imagesMaintenanceViewHolder.setImagesService(service);
		return imageAlbumMaintenanceView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		UserSettings settings = facetFramework.getUserSettings();

		inflater.inflate(R.menu.images_facet_menu, menu);
		String externalImageViewerLabel=settings.getExternalImageViewerLabel();
		toggleMenuId= menu.findItem(R.id.image_external_viewer);

		// The toggle is hidden when settings give no label; otherwise its icon is set from
		// useExternalViewer so the state survives menu recreation.
		if (externalImageViewerLabel ==null) {
			toggleMenuId.setVisible(false);
		} else {
			int asset=R.drawable.external_viewer;
			if (useExternalViewer) {
				asset=R.drawable.external_viewer_active;
			}
			toggleMenuId.setIcon(asset);
			toggleMenuId.setTitle(" "+externalImageViewerLabel);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=true;
		switch (item.getItemId()) {
		case R.id.image_external_viewer:
			// Flips the viewer mode and marks the item handled; any other item goes to the
			// superclass.
			useExternalViewer=!useExternalViewer;
			int asset=R.drawable.external_viewer;
			if (useExternalViewer) {
				asset=R.drawable.external_viewer_active;
			}
			toggleMenuId.setIcon(asset);
			break;
		default:
			handled= super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Context menus come from the maintenance view holder.
		imagesMaintenanceViewHolder.onCreateContextMenu(menu, v, menuInfo, getActivity().getMenuInflater());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The holder acts on the item first, then the superclass decides the return value.
		imagesMaintenanceViewHolder.onContextItemSelected(item);
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getFilterLabel(String subcategoryId, String filter) {
		// The localized "all" entry is labeled with the category name; any other code gets its
		// description, e.g. "US" gives the sonography text plus " (US)", while an unknown code
		// "XA" gives "XA (XA)".
		if(getString(R.string.all).equals(filter)) {
			return getString(R.string.images_filtercategory_type)+" ("+filter+")";
		} else {
			return getDescriptionForType(filter)+" ("+filter+")";
		}
	}

	@Override
	protected void onEntityClicked(ImageGroup imageGroup) {
		Activity context=getActivity();
		Patient patient = facetContext.getPatient();
		onImageGroupClicked(imageGroup, patient, context);
	}
	
	private void onImageGroupClicked(ImageGroup imageGroup, Patient patient, Context context) {
		// Albums use the built-in viewers whatever the toggle says; a non-album group uses them
		// only when the toggle is off. Example with toggle off: a group with 3 series opens the
		// multi-series activity, one with 1 series the single-series activity; an album always
		// opens single-series.
		if(imageGroup.isAlbum() || !useExternalViewer) {
			// Starts a timing step before the viewer activity is launched.
			PerformanceLogger.getInstance().startInteractionStep("Image Group Select");
			if(!imageGroup.isAlbum() && imageGroup.getNumberOfSeries() != 1L) {
				ImagesMultiSeriesDataObject mdo = new ImagesMultiSeriesDataObject(patient, imageGroup);

				Intent multiSeriesIntent = new Intent(context , ImagesMultiSeriesActivity.class);
				multiSeriesIntent.putExtra("multi_series_data_object", mdo);
				context.startActivity(multiSeriesIntent);
			} else {
				ImagesSingleSeriesDataObject sdo = new ImagesSingleSeriesDataObject(patient, imageGroup);

				Intent singleSeriesIntent = new Intent(context, ImagesSingleSeriesActivity.class);
				singleSeriesIntent.putExtra("single_series_data_object", sdo);
				context.startActivity(singleSeriesIntent);
			}
		} else {
			logger.debug("External Scheme is "+imageGroup.getExternalUrlScheme());
			try {
				// The external URL is opened with ACTION_VIEW; if no app handles it, the error is
				// logged and nothing opens.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageGroup.getExternalUrlScheme())));
			}
			catch (ActivityNotFoundException e) {
				logger.error("Could not open external viewer", e);
			}
		}

	}
	
	/**
	 * Opens a group as if tapped in the grid, using the fragment's activity and current patient.
	 */
	public void openImageGroup(ImageGroup imageGroup) {
		onEntityClicked(imageGroup);
	}
	

	// *******************************************
	// AUXILIARY MEMBERS: Context-specific GET
	// *******************************************
	private class ImageGroupViewHolder extends DefaultEntityDisplayItemViewHolder<ImageGroup> {

		public ImageGroupViewHolder(LayoutInflater layoutInflater, ViewGroup parent,
				BrandingManager brandingManager) {
			super(layoutInflater, parent, brandingManager);
		}

		/**
		 * Fills a grid card: title or no-info text, formatted timestamp, details, type and image
		 * count, type icon and status.
		 */
		@Override
		public void fill(ImageGroup entity) {
			String entityTitle = entity.getTitle();
			String entityResponsible = entity.getServiceDepartment();
			Date imageTime = entity.getDiagnosticTimestamp();
			String statusCodeToImageResource = entity.getType();
			String statusCode = entity.getType();
			// Static texts
			String noInfo = ImagesFacet.this.getString(R.string.images_no_info);

			if (entityTitle == null) {
				entityTitle = noInfo;
			}
			String formattedCreationDate = (imageTime == null) ? noInfo : DEFAULT_DATE_FORMAT.format(imageTime);

			getTitleLine().setText(entityTitle);
			getSubtitleLine().setText(formattedCreationDate);

			// Details join short text and department on their own lines, then creator name and
			// phone: name "N" with phone "P" gives "N, P", phone alone gives "P".
			StringBuilder details=new StringBuilder();
			if (entity.getShortText()!=null) {
				details.append(entity.getShortText()).append('\n');
			}
			if (entity.getServiceDepartment() != null) {
				details.append(entity.getServiceDepartment()).append('\n');
			}
			if (entity.getCreatorName()!=null) {
				details.append(entity.getCreatorName());
				if (entity.getCreatorPhoneNumber()!=null) {
					details.append(", ");
				}
			}
			if (entity.getCreatorPhoneNumber()!=null) {
				details.append(entity.getCreatorPhoneNumber());
			}
			
			getDetailsLine().setText(details);
			StringBuilder moreDetails=new StringBuilder();
			if (entity.getType()!=null) {
				moreDetails.append(entity.getType()).append(" ");
			}
			
			// The plural form is picked from the count with null counted as 0.
			int numberOfImages = entity.getNumberOfImages()==null? 0 : entity.getNumberOfImages().intValue();
			moreDetails.append(ImagesFacet.this.getResources().getQuantityString(R.plurals.images_count,numberOfImages,entity.getNumberOfImages()));
			
			getExtraInfosLine().setText(moreDetails);
			
			// Icon is chosen by exact type, then tinted by the branding manager.
			int resourceId=getImageResourceForType(entity.getType());
			getImage().setImageResource(resourceId);
			brandingManager.brandImageView(getImage(), true);
			
			// A null or empty status shows the no-info text.
			if (entity.getStatus()==null || entity.getStatus().length()==0) {
				getStatusLine().setText(R.string.images_no_info);
			} else {
				getStatusLine().setText(entity.getStatus());
			}

		}

	}
	
	/**
	 * Exact comparison: a compound type such as "CT\MR" falls to the default icon, as do null, MG,
	 * NM and unknown codes. CR and DR map to x-ray, CT and MR to MRI, OT and XC to endoscopy, US
	 * to sonography.
	 */
	private int getImageResourceForType(String statusCodeToImageResource) {
		int resourceId= R.drawable.image_group_default;
		if(statusCodeToImageResource != null) {
			if(statusCodeToImageResource.equals(CR)) {
				resourceId=R.drawable.xray;
			} else if(statusCodeToImageResource.equals(DR)) {
				resourceId=R.drawable.xray;
			} else if(statusCodeToImageResource.equals(CT)) {
				resourceId=R.drawable.mri_scanning;
			}else if(statusCodeToImageResource.equals(MG)) {
				resourceId=R.drawable.image_group_default;
			} else if(statusCodeToImageResource.equals(MR)) {
				resourceId=R.drawable.mri_scanning;
			} else if(statusCodeToImageResource.equals(NM)) {
				resourceId=R.drawable.image_group_default;
			} else if(statusCodeToImageResource.equals(OT)) {
				resourceId=R.drawable.endoscopy;
			} else if(statusCodeToImageResource.equals(US)) {
				resourceId=R.drawable.sonography;
			} else if(statusCodeToImageResource.equals(XC)) {
				resourceId=R.drawable.endoscopy;
			} else {
				resourceId=R.drawable.image_group_default;
			}

		}
		return resourceId;
	}
	
	/**
	 * Substring checks in priority order, so "CT\US" gets the MRI icon because CT is tested first;
	 * null or unmatched types keep the grey default.
	 */
	private int getPreviewImageResourceForType(String statusCodeToImageResource) {
		int resourceId= R.drawable.image_group_default_grey_32;
		if(statusCodeToImageResource != null) {
			if(statusCodeToImageResource.contains(CT)|| statusCodeToImageResource.contains(MR)) {
				resourceId=R.drawable.mri_scanning_grey_32;
			} else if(statusCodeToImageResource.contains(CR) || statusCodeToImageResource.contains(DR)) {
				resourceId=R.drawable.xray_grey_32;
			} else if(statusCodeToImageResource.contains(OT)|| statusCodeToImageResource.contains(XC)) {
				resourceId=R.drawable.endoscopy_grey_32;
			} else if(statusCodeToImageResource.contains(US)) {
				resourceId=R.drawable.sonography_grey_32;
			}
		}
		return resourceId;
	}
	
	/**
	 * Maps a known code to its localized description and returns any other code unchanged; filter
	 * must not be null.
	 */
	private String getDescriptionForType(String filter) {
		String result= filter;
		if (filter.equals(CR)) {
			result=getString(R.string.images_popover_CR);
		} else if (filter.equals(DR)) {
			result=getString(R.string.images_popover_DR);
		} else if (filter.equals(CT)) {
			result=getString(R.string.images_popover_CT);
		} else if (filter.equals(MG)) {
			result=getString(R.string.images_popover_MG);
		} else if (filter.equals(MR)) {
			result=getString(R.string.images_popover_MR);
		} else if (filter.equals(NM)) {
			result=getString(R.string.images_popover_NM);
		} else if (filter.equals(OT)) {
			result=getString(R.string.images_popover_OT);
		} else if (filter.equals(US)) {
			result=getString(R.string.images_popover_US);
		} else if (filter.equals(XC)) {
			result=getString(R.string.images_popover_XC);
		} else if (filter.equals(ALL)) {
			result=getString(R.string.images_popover_ALL);
		}
		return result;
	}

	@Override
	protected boolean isPreviewItemEnabled(ImageGroup e, int position) {
		return true;
	}

	@Override
	protected LinkedHashSet<String> getFilterIdentifiers() {
		LinkedHashSet<String> ids=new LinkedHashSet<String>();
		// Offers only the type category; the set stays empty when the fragment has no activity.
		if (getActivity()!=null) ids.add(getActivity().getString(R.string.images_filtercategory_type));
		return ids;
	}

	@Override
	public void onReloadRequested() {
		reloadData();
	}

	/**
	 * Returns the service stored by the latest loadData; null before any load.
	 */
	public static ImagesService getImagesService() {
		return service;
	}

	public static int getMaximumImageWidth() {
		return maximumImageWidth;
	}

	public static int getMaximumImageHeight() {
		return maximumImageHeight;
	}
	
	public static EntityFactory<ImageGroup> getImageGroupFactory() {
		return imageGroupFactory;
	}
	
	/**
	 * Returns the list object itself; a later loadData replaces the field with a new list rather
	 * than changing this one.
	 */
	public static ArrayList<ImageGroup> getAlbums() {
		return albums;
	}
	
	public static BrandingManager getBrandingManager() {
		return brandingManager;
	}
	
}
