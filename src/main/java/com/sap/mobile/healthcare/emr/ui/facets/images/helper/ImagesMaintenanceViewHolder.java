/*
 * Drives the album strip of the images screen. update takes the album list and either shows the
 * horizontal strip, rebuilding one ImageAlbumViewHolder view per album, or hides it so that at
 * most the centre create button remains. Both create buttons open the same ImagesAlbumManagement
 * dialog, which reports back through the RefreshListener callbacks. Created and removed albums
 * patch the local list and rebuild the strip, while onRefresh asks the Listener for a full reload.
 * Album views carry their ImageGroup as a tag, which the tap and context-menu handlers read.
 * setPatient and setImagesService must be called before update or any button tap, because the
 * visibility logic and the dialogs read those fields.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

import android.app.Activity;
import android.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumManagement;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

public class ImagesMaintenanceViewHolder implements View.OnClickListener,
		ImagesAlbumManagement.RefreshListener {

	/**
	 * Lets the owner reload the album list when a full refresh is needed.
	 */
	public static interface Listener {

		public void onReloadRequested();
	}

	private final static SAPLogger logger = SAPLogManager
			.getCategoryLogger(ImagesMaintenanceViewHolder.class);

	private Button centerButton;
	private ImageButton leftButton;

	private Listener listener;
	private Patient patient;
	private ImagesService imagesService;

	/**
	 * update replaces this field with the caller's list without copying it. onAlbumCreated and
	 * onAlbumRemoved then change that list in place, so the list passed to update must be
	 * modifiable.
	 */
	private List<ImageGroup> albums = new ArrayList<ImageGroup>();

	private LinearLayout albumContainer;

	private Activity activity;
	private LayoutInflater inflater;
	private ImagesFacet imagesFacet;

	private BrandingManager brandingManager;
	/**
	 * The long-pressed album view, recorded only for updatable albums. If no menu was inflated, it
	 * keeps its previous value.
	 */
	private View selectedAlbum;
	private HorizontalScrollView albumScroll;
	private Fragment fragment;

	public ImagesMaintenanceViewHolder(final View ref,
			LayoutInflater inflater,
			final EntityFactory<ImageGroup> imageGroupFactory,
			ImagesFacet imagesFacet, BrandingManager brandingManager) {
		// The context of ref must be an Activity, otherwise this cast throws ClassCastException.
		this.activity = (Activity) ref.getContext();
		this.inflater = inflater;
		this.imagesFacet = imagesFacet;
		this.brandingManager = brandingManager;
		centerButton = (Button) ref.findViewById(R.id.center_button);
		leftButton = (ImageButton) ref.findViewById(R.id.left_button);
		// The root view is registered with the activity, while each album view is registered with
		// the fragment in insertAlbum.
		activity.registerForContextMenu(ref);
		fragment = imagesFacet;

		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// imagesService and patient are read when the button is clicked, not at
				// construction, so setter calls made after the constructor still take effect.
				ImagesAlbumManagement.showCreateAlbumDialog(activity,
						ImagesMaintenanceViewHolder.this, imagesService,
						imageGroupFactory, patient);
			}
		});

		albumContainer = (LinearLayout) ref.findViewById(R.id.album_container);

		albumScroll = (HorizontalScrollView) ref.findViewById(R.id.album_scroll);

		centerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ImagesAlbumManagement.showCreateAlbumDialog(activity,
						ImagesMaintenanceViewHolder.this, imagesService,
						imageGroupFactory, patient);
			}
		});
	}

	/**
	 * Does nothing when no Listener has been set.
	 */
	private void refresh() {
		if (listener != null) {
			listener.onReloadRequested();
		}
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public void setImagesService(ImagesService imagesService) {
		this.imagesService = imagesService;
	}

	/**
	 * Empty state: the centre create button appears only if the patient allows adding image
	 * groups, and patient must be non-null here.
	 */
	private void hideAlbums() {
		if (patient.isAddImageGroupAllowed()) {
			centerButton.setVisibility(View.VISIBLE);
		} else {
			centerButton.setVisibility(View.GONE);
		}
		leftButton.setVisibility(View.GONE);
		albumScroll.setVisibility(View.GONE);
	}

	/**
	 * The left button takes the place of the centre one. All album views are discarded and rebuilt
	 * from albums on every call, so the strip always matches the list order.
	 */
	private void showAlbums() {
		centerButton.setVisibility(View.GONE);
		if (patient.isAddImageGroupAllowed()) {
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.GONE);
		}
		albumScroll.setVisibility(View.VISIBLE);

		albumContainer.removeAllViews();
		for (ImageGroup album : albums) {

			insertAlbum(album);
		}
		albumContainer.invalidate();
	}

	/**
	 * Each view's tag is its ImageGroup, which onClick, onCreateContextMenu, renameAlbum and
	 * removeAlbum depend on.
	 */
	private void insertAlbum(ImageGroup album) {
		ImageAlbumViewHolder item = new ImageAlbumViewHolder(inflater,
				activity, brandingManager);
		item.fill(album);
		View albumView = item.getBaseView();
		albumView.setLongClickable(true);
		albumView.setClickable(true);
		albumView.setTag(album);
		albumView.setOnClickListener(this);
		albumContainer.addView(albumView);

		fragment.registerForContextMenu(albumView);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// Taps on views whose tag is not an ImageGroup are ignored.
		if (v.getTag() instanceof ImageGroup) {
			ImageGroup album = (ImageGroup) v.getTag();
			if (album != null) {
				imagesFacet.openImageGroup(album);
			}
		}

	}

	public void update(List<ImageGroup> entities) {

		this.albums = entities;
		// entities must be non-null. An empty list switches to the empty state.
		if (albums.size() > 0) {
			showAlbums();
		} else {
			hideAlbums();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater) {
		if (v.getTag() instanceof ImageGroup) {
			ImageGroup album = (ImageGroup) v.getTag();
			// Boolean.TRUE.equals treats a null flag as false, so albums that cannot be updated
			// get no menu and do not change selectedAlbum.
			if (Boolean.TRUE.equals(album.isUpdateAllowed())) {
				selectedAlbum = v;
				if (v.getTag() instanceof ImageGroup) {
					inflater.inflate(R.menu.image_albums_context_menu, menu);
				}
			}
		}

	}

	/**
	 * Relies on an earlier onCreateContextMenu having set selectedAlbum. While it is still null,
	 * this throws NullPointerException when the item is rename or remove.
	 */
	public void onContextItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.image_album_rename) {
			renameAlbum(selectedAlbum);
		} else if (item.getItemId() == R.id.image_album_remove) {
			removeAlbum(selectedAlbum);
		}

	}

	private void renameAlbum(View selected) {
		if (selected.getTag() instanceof ImageGroup) {
			ImageGroup album = (ImageGroup) selected.getTag();
			ImagesAlbumManagement.renameAlbum(imagesService, album, patient,
					this, activity);
		}
	}

	private void removeAlbum(View selected) {
		if (selected.getTag() instanceof ImageGroup) {
			ImageGroup album = (ImageGroup) selected.getTag();
			ImagesAlbumManagement.removeAlbum(imagesService, album, patient,
					this);
		}
	}

	/**
	 * @return the listener
	 */
	public Listener getListener() {
		return listener;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumManagement.RefreshListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// Forwards to the Listener instead of rebuilding the strip locally.
		refresh();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumManagement.RefreshListener#onAlbumCreated(com.sap.mobile.healthcare.model.services.images.ImageGroup)
	 */
	@Override
	public void onAlbumCreated(ImageGroup newAlbum) {
		// The new album goes to index 0, so it appears first. showAlbums switches from the empty
		// state to the strip if the list was empty before.
		albums.add(0, newAlbum);
		showAlbums();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumManagement.RefreshListener#onAlbumRemoved(com.sap.mobile.healthcare.model.services.images.ImageGroup)
	 */
	@Override
	public void onAlbumRemoved(ImageGroup removedAlbum) {
		// Removes the first entry equal to removedAlbum. If the list becomes empty, showAlbums
		// still leaves the strip visible, now with no items, rather than switching to the empty
		// state.
		albums.remove(removedAlbum);
		showAlbums();

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumManagement.RefreshListener#onRemovedImagesFromAlbum(com.sap.mobile.healthcare.model.services.images.ImageGroup,
	 *      java.util.List)
	 */
	@Override
	public void onRemovedImagesFromAlbum(ImageGroup imageGroup,
			List<Image> removedImages) {
	}

}
