/*
 * Runs the images side panel: a branded album list plus a "selected images" area that collects
 * images the user picks for comparison. onAttach takes the shared album list and group factory
 * from ImagesFacet. onCreateView builds the views and the album adapter from them and wires the
 * listeners. It must run before any selection method, because those write to the views it looks
 * up. Picks go through addImageToCompareMap and removeImageFromCompareMap into compareItemList,
 * and prepareImageView redraws from that list. Tapping an album sends the selection to a
 * background task that adds the images, and the adapter shows an optimistic image-count change
 * until the service answers.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.sidepanel;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.ApplicationController;
import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumAdapter;
import com.sap.mobile.healthcare.emr.ui.facets.images.albums.ImagesAlbumManagement;
import com.sap.mobile.healthcare.emr.ui.facets.images.compare.ImagesCompareActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.compare.ImagesCompareDataObject;
import com.sap.mobile.healthcare.emr.ui.facets.images.compare.ImagesCompareItem;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

public class ImagesSidepanelFragment extends Fragment implements AdapterView.OnItemClickListener,
		ImagesAlbumManagement.RefreshListener, View.OnClickListener {
	/**
	 * One logger for the fragment and its inner tasks; used for the selection-reset trace and for
	 * thumbnail and service failures.
	 */
	private static final SAPLogger logger = SAPLogger.getLocationLogger(ImagesSidepanelFragment.class);

	/** Width of the fragment */
	public static final int FRAGMENT_WIDTH = 330;

	/**
	 * Taken from the ApplicationController in onCreateView; its side panel colour is applied to
	 * every section title and underline.
	 */
	private BrandingManager brandingManager;

	/**
	 * The list from ImagesFacet.getAlbums(), read again after each create or remove; position in
	 * this list must match adapter position, because the context menu indexes it directly.
	 */
	private List<ImageGroup> albums;

	private View sidepanelActivitySelectedImagesContainer;
	private TextView sidepanelActivitySelectedImagesTitleTextView;
	private View sidepanelActivitySelectedImagesTitleUnderlineView;
	private View sidepanelActivitySelectedImagesView;
	private View sidepanelFragmentSelectedImagesContainer;
	private TextView sidepanelFragmentSelectedImagesTitleTextView;
	private View sidepanelFragmentSelectedImagesTitleUnderlineView;
	private TextView sidepanelFragmentSelectedImagesInfoTextView;
	private ImageView sidepanelFragmentSelectedImagesImageView;
	private Button sidepanelFragmentCompareToolsButton;
	private ImageButton sidepanelFragmentSelectedImagesTrashButton;
	private View sidepanelFragmentAlbumListContainer;
	private TextView sidepanelFragmentAlbumTitleTextView;
	private View sidepanelFragmentAlbumTitleUnderlineView;
	private ListView sidepanelFragmentAlbumListView;
	private ImagesAlbumAdapter albumsAdapter;
	/**
	 * The album that was long-pressed, kept between onCreateContextMenu and onContextItemSelected
	 * so rename or remove acts on it.
	 */
	private ImageGroup selectedAlbum;
	/**
	 * The album now on screen, set through setCurrentVisibleAlbum; compared by reference to block
	 * adding images to it and to block its context menu.
	 */
	private ImageGroup album;
	/**
	 * The images picked for comparison, in pick order; the last entry is the one whose thumbnail
	 * is shown, and the list is shared by reference through getCompareItemList.
	 */
	private List<ImagesCompareItem> compareItemList = new ArrayList<ImagesCompareItem>();
	private View sidepanelFragmentView;
	/**
	 * Optional; resetSelection calls it only when it is not null.
	 */
	private ImagesSidepanelSelectionResetListener sidepanelSelectionResetlistener;

	private String sidepanelFragmentNoImagesSelectedString;

	/**
	 * Null until onCreateOptionsMenu runs; the selection methods change its visibility whenever a
	 * current album is set.
	 */
	private MenuItem removeItem;

	private Button sidepanelFragmentCreateAlbumButton;
	/**
	 * Injected through setImagesService; used by the thumbnail tasks, the add-images task and
	 * every album management call.
	 */
	private ImagesService imagesService;
	/**
	 * Injected through setPatient; the add-images task does nothing while it is null.
	 */
	private Patient patient;
	/**
	 * Only passed on to the create-album dialog.
	 */
	private EntityFactory<ImageGroup> imageGroupFactory;

	/**
	 * @param patient
	 *            the patient to set
	 */
	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	/**
	 * Swaps in the group returned by the service at the same position as the stored album with the
	 * same id. Example: albums [A, B, C] and a returned group whose id matches B gives index 1, so
	 * B is removed and the new group goes in at 1. The list order stays the same. If no id
	 * matches, nothing changes and the selection is kept.
	 */
	private void updateImageGroup(ImageGroup group) {
		int index = 0;
		for (ImageGroup album : albums) {
			if (album.getId().equals(group.getId())) {
				albums.remove(album);
				albums.add(index, group);
				albumsAdapter.setAlbums(albums);
				// Clears the optimistic count that addImagesToGroup set, since the returned group
				// now carries the real contents.
				albumsAdapter.setModifiedAlbum(null, 0);
				albumsAdapter.notifyDataSetChanged();
				// A successful add ends the current selection, so the picked images are unmarked
				// and the listener is told.
				resetSelection();
				// Leaving the for-each right after changing albums avoids the
				// ConcurrentModificationException its iterator would throw on the next step.
				break;
			}
			index++;
		}

	}

	public void setFullscreenMode(boolean fullscreenMode) {
		// The flag is not read; the background is dropped either way. The view exists only after
		// onCreateView.
		this.sidepanelFragmentView.setBackgroundDrawable(null);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Must happen before onCreateView, which builds the album adapter from this list.
		this.albums = ImagesFacet.getAlbums();
		this.imageGroupFactory = ImagesFacet.getImageGroupFactory();
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Find branding manager
		final Application application = getActivity().getApplication();
		// The branding manager can only come from an ApplicationController; any other Application
		// type stops view creation with a RuntimeException.
		if (application instanceof ApplicationController) {
			final ApplicationController applicationController = (ApplicationController) application;
			this.brandingManager = applicationController.getBrandingManager();
		} else {
			throw new RuntimeException(
					"Error! The application ImagesSidePanelFragment is running inside of does not "
							+ "implement ApplicationController interface. Make sure it does.");
		}

		this.albumsAdapter = new ImagesAlbumAdapter(albums, this.brandingManager);

		// Inflated without a parent, so the layout params of the XML root are not resolved against
		// container.
		this.sidepanelFragmentView = inflater.inflate(R.layout.sidepanel_fragment, null);
		this.sidepanelActivitySelectedImagesContainer = this.sidepanelFragmentView
				.findViewById(R.id.activity_selected_images_container);
		this.sidepanelActivitySelectedImagesTitleTextView = (TextView) this.sidepanelFragmentView
				.findViewById(R.id.activity_selected_images_text);
		this.sidepanelActivitySelectedImagesTitleUnderlineView = this.sidepanelFragmentView
				.findViewById(R.id.activity_selected_images_title_underline);
		this.sidepanelActivitySelectedImagesView = this.sidepanelFragmentView
				.findViewById(R.id.activity_selected_images_view);
		// The activity area stays hidden until displayCompareImages finds a non-empty selection.
		this.sidepanelActivitySelectedImagesContainer.setVisibility(View.GONE);

		this.sidepanelFragmentSelectedImagesContainer = this.sidepanelFragmentView
				.findViewById(R.id.fragment_selected_images_container);
		this.sidepanelFragmentSelectedImagesTitleTextView = (TextView) this.sidepanelFragmentView
				.findViewById(R.id.fragment_selected_images_section_title);
		this.sidepanelFragmentSelectedImagesTitleUnderlineView = this.sidepanelFragmentView
				.findViewById(R.id.fragment_selected_images_section_title_underline);
		this.sidepanelFragmentSelectedImagesInfoTextView = (TextView) this.sidepanelFragmentView
				.findViewById(R.id.fragment_selected_images_info_textview);
		this.sidepanelFragmentSelectedImagesImageView = (ImageView) this.sidepanelFragmentView
				.findViewById(R.id.fragment_selected_images_imageview);
		this.sidepanelFragmentSelectedImagesTrashButton = (ImageButton) this.sidepanelFragmentView
				.findViewById(R.id.fragment_selected_images_trash_button);
		this.sidepanelFragmentCompareToolsButton = (Button) this.sidepanelFragmentView
				.findViewById(R.id.fragment_compare_tools_button);

		this.sidepanelActivitySelectedImagesTitleTextView.setTextColor(brandingManager
				.getSidepanelFragmentColor());
		this.sidepanelActivitySelectedImagesTitleUnderlineView.setBackgroundColor(brandingManager
				.getSidepanelFragmentColor());
		this.sidepanelFragmentSelectedImagesTitleTextView.setTextColor(brandingManager
				.getSidepanelFragmentColor());
		this.sidepanelFragmentSelectedImagesTitleUnderlineView.setBackgroundColor(brandingManager
				.getSidepanelFragmentColor());
		// Cached so that prepareImageView and resetSelection can restore the empty-state text
		// without looking it up again.
		this.sidepanelFragmentNoImagesSelectedString = getString(R.string.images_sidepanel_no_images_selected);
		this.sidepanelFragmentSelectedImagesInfoTextView
				.setText(sidepanelFragmentNoImagesSelectedString);
		// Hidden until prepareImageView has at least one selected image to show.
		this.sidepanelFragmentSelectedImagesTrashButton.setVisibility(View.GONE);
		this.sidepanelFragmentSelectedImagesTrashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The trash button clears the whole selection, not just the image shown.
				ImagesSidepanelFragment.this.resetSelection();
			}
		});
		this.sidepanelFragmentAlbumListContainer = this.sidepanelFragmentView
				.findViewById(R.id.fragment_album_list_container);
		this.sidepanelFragmentAlbumTitleTextView = (TextView) this.sidepanelFragmentView
				.findViewById(R.id.fragment_album_list_section_title);
		this.sidepanelFragmentAlbumTitleUnderlineView = this.sidepanelFragmentView
				.findViewById(R.id.fragment_album_list_title_header_underline);
		this.sidepanelFragmentAlbumListView = (ListView) this.sidepanelFragmentView
				.findViewById(R.id.fragment_album_listview);
		this.sidepanelFragmentCreateAlbumButton 
			= (Button) this.sidepanelFragmentView.findViewById(R.id.fragment_create_album_button);

		this.sidepanelFragmentAlbumTitleTextView.setText(getString(R.string.images_sidepanel_image_albums));
		this.sidepanelFragmentAlbumTitleTextView.setTextColor(brandingManager
				.getSidepanelFragmentColor());
		this.sidepanelFragmentAlbumTitleUnderlineView.setBackgroundColor(brandingManager
				.getSidepanelFragmentColor());
		this.sidepanelFragmentAlbumListView.setAdapter(albumsAdapter);
		// A tap on an album adds the current selection to that album (see onItemClick).
		this.sidepanelFragmentAlbumListView.setOnItemClickListener(this);

		// Long presses on album rows go to onCreateContextMenu.
		registerForContextMenu(this.sidepanelFragmentAlbumListView);

		this.sidepanelFragmentCreateAlbumButton.setOnClickListener(this);
		
		this.sidepanelFragmentCompareToolsButton.setText(getString(R.string.images_sidepanel_compare_images));
		// Stays disabled until prepareImageView sees two or more selected images.
		this.sidepanelFragmentCompareToolsButton.setEnabled(false);
		this.sidepanelFragmentCompareToolsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCompareActivity();
			}
		});
		
		// The remove menu item only exists when the host is ImagesSidepanelActivity; in any other
		// host removeItem stays null.
		if (getActivity() instanceof ImagesSidepanelActivity) {
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
		}

		return this.sidepanelFragmentView;
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sidepanel_menu, menu);
		this.removeItem = menu.findItem(R.id.image_remove);
		// Hidden until a selection exists in a current album that allows deletion.
		this.removeItem.setVisible(false);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v == sidepanelFragmentAlbumListView) {
			// The adapter position is used as an index into albums, which holds because the
			// adapter was given this same list.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			this.selectedAlbum = albums.get(info.position);

			// Only allow renaming or deleting the album if it is not currently selected
			if (album != this.selectedAlbum) {
				getActivity().getMenuInflater().inflate(R.menu.image_albums_context_menu, menu);
			} 
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Unknown item ids return false so that other handlers can still receive the event.
		boolean handled = true;
		if (item.getItemId() == R.id.image_album_rename) {
			renameAlbum(this.selectedAlbum);
		} else if (item.getItemId() == R.id.image_album_remove) {
			removeAlbum(this.selectedAlbum);
		} else {
			handled = false;
		}
		
		return handled;
	}

	private void renameAlbum(final ImageGroup group) {
		// The fragment is passed as the RefreshListener, so the result comes back through
		// onRefresh, onAlbumCreated or onAlbumRemoved.
		ImagesAlbumManagement.renameAlbum(this.imagesService, group, this.patient, this,
				getActivity());
	}
	
	private void removeAlbum(final ImageGroup group) {
		ImagesAlbumManagement.removeAlbum(this.imagesService, group, this.patient, this);
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		// Removal is handled only when an album is on screen, it allows deletion and at least one
		// image is selected; every other case, including other items, goes to the superclass.
		if ((this.album != null) && this.album.isDeleteAllowed() && (this.compareItemList.size() != 0)) {
			if (item.getItemId() == R.id.image_remove) {
				removeImagesFromImageGroup(this.album);
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * @param group
	 *            the album to remove the selected images from
	 */
	private void removeImagesFromImageGroup(final ImageGroup group) {
		if (this.compareItemList != null) {
			List<Image> images = new ArrayList<Image>();
			
			for (ImagesCompareItem imageCompareItem : this.compareItemList) {
				images.add(imageCompareItem.getClientImage().getImage());
			}
			
			// A negative change is shown at once. Example: 3 selected images show the album's
			// count lowered by 3 before the service call returns.
			this.albumsAdapter.setModifiedAlbum(group, images.size() * -1);
			this.albumsAdapter.notifyDataSetChanged();
			
			ImagesAlbumManagement.removeImagesFromAlbum(this.imagesService, images, group,
					this.patient, this, getActivity());
		}
	}

	/**
	 * This method adds an image to the list of images we want to compare currently. Images in this
	 * list are those that the user has selected for comparison. The list is not cleared when the
	 * user closes the compare activity. It will only be reset when the user clears the selection
	 * by tapping the trash icon.
	 * 
	 * @param clientImage
	 *            The clientImage to add
	 */
	public void addImageToCompareMap(ImageGroup imageGroup, ImageSeries imageSeries, ClientImage clientImage) {
		// Duplicates are found by series and client image only, so the same image picked from
		// another group is not added twice.
		boolean entryExists = false;
		
		for (ImagesCompareItem imageCompareItem : this.compareItemList) {
			if ((imageCompareItem.getImageSeries().equals(imageSeries))
					&& (imageCompareItem.getClientImage().equals(clientImage))) {
				entryExists = true;
			}
		}
		
		if (!entryExists) {
			this.compareItemList.add(new ImagesCompareItem(imageGroup, imageSeries, clientImage));
		}

		if (this.album != null) {
			// Remove is offered only while something is selected and the on-screen album allows
			// deletion.
			boolean removeVisible = (this.compareItemList.size() > 0 && this.album.isDeleteAllowed());
			this.removeItem.setVisible(removeVisible);
		}
		
		// Redraws the thumbnail, count text and compare button from the new list.
		prepareImageView();
	}

	/**
	 * This method removes an image from the list of images we want to compare currently. Images in
	 * this list are those that the user has selected for comparison. If the list becomes empty, the
	 * selection is reset.
	 * 
	 * @param clientImage
	 *            The clientImage to remove
	 */
	public void removeImageFromCompareMap(ImageGroup imageGroup, ImageSeries imageSeries, ClientImage clientImage) {
		// The loop walks a copy, so removing from compareItemList inside it cannot break the
		// iteration.
		List<ImagesCompareItem> localCompareItemList 
			= new ArrayList<ImagesCompareItem>(this.compareItemList);
		for (ImagesCompareItem imageCompareItem : localCompareItemList) {
			// Unlike adding, a match here also needs the same image group.
			if ((imageCompareItem.getImageGroup().equals(imageGroup)) 
					&& (imageCompareItem.getImageSeries().equals(imageSeries))
					&& (imageCompareItem.getClientImage().equals(clientImage))) {
				this.compareItemList.remove(imageCompareItem);
			}
		}
		
		// Emptying the list by hand has the same effect as the trash button, including the
		// listener callback.
		if (this.compareItemList.size() == 0) {
			resetSelection();
		}
		
		if (this.album != null) {
			boolean removeVisible = (this.compareItemList.size() > 0 && this.album.isDeleteAllowed());
			this.removeItem.setVisible(removeVisible);
		}
		prepareImageView();
	}

	/**
	 * This method contains the UI logic for showing the latest selected image in the
	 * Selected Images area of the sidepanel.
	 */
	private void prepareImageView() {
		// Shows the newest pick and the count. Example: 1 item loads its thumbnail, shows the
		// trash button and keeps compare disabled, while 2 or more enable compare. With 0 items
		// only the text is reset, since resetSelection has already cleared the rest.
		int size = this.compareItemList.size();

		if (size > 0) {
			AsyncClientImageBitmapFetchTask imageLoadingTask = new AsyncClientImageBitmapFetchTask();
			// The thumbnail is fetched on the shared pool and set on the UI thread in
			// onPostExecute.
			imageLoadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), this.compareItemList.get(size - 1).getClientImage());
			this.sidepanelFragmentSelectedImagesTrashButton.setVisibility(View.VISIBLE);
			this.sidepanelFragmentSelectedImagesInfoTextView.setText(getResources()
					.getQuantityString(R.plurals.images_selected_count, this.compareItemList.size(),
							this.compareItemList.size()));
			if (size > 1) {
				this.sidepanelFragmentCompareToolsButton.setEnabled(true);
			} else {
				this.sidepanelFragmentCompareToolsButton.setEnabled(false);
			}
		} else {
			this.sidepanelFragmentSelectedImagesInfoTextView.setText(this.sidepanelFragmentNoImagesSelectedString);
		}
	}

	/**
	 * This method resets the complete selection of images. It removes all selected images from the
	 * comparison list and restores the comparison area to its original state.
	 */
	public void resetSelection() {
		logger.debug("Selection reset");
		
		// Clears the shown thumbnail before the list is emptied.
		this.sidepanelFragmentSelectedImagesImageView.setImageBitmap(null);
		
		for (ImagesCompareItem imageCompareItem : this.compareItemList) {
			// Each picked ClientImage has its selection flag turned off before the list is
			// cleared, so none stay marked.
			imageCompareItem.getClientImage().setSelectionActive(false);
		}
		
		this.compareItemList.clear();
		this.sidepanelFragmentSelectedImagesInfoTextView
				.setText(this.sidepanelFragmentNoImagesSelectedString);
		this.sidepanelFragmentCompareToolsButton.setEnabled(false);
		this.sidepanelFragmentSelectedImagesTrashButton.setVisibility(View.GONE);

		if (this.sidepanelSelectionResetlistener != null) {
			this.sidepanelSelectionResetlistener.onSidepanelDidResetSelection();
		}
	}

	/**
	 * This private class loads the thumbnail of a client image and shows it in the Selected Images
	 * area of the sidepanel.
	 */
	private final class AsyncClientImageBitmapFetchTask extends PooledAsyncTask<ClientImage, Void, Bitmap> {

		/**
		 * Loads one thumbnail off the UI thread. A null binary or a ServiceException gives null,
		 * and the image view is then left as it was.
		 */
		@Override
		protected Bitmap doInBackground(ClientImage... params) {
			Bitmap bitmap = null;
			try {
				Binary binary = getImagesService().getThumbnailData(params[0].getImage());
				if (binary != null) {
					bitmap = BitmapUtils.binaryToBitmap(binary);
				}
			} catch (ServiceException e) {
				logger.error("Error loading thumbnail image from server!", e);
			}

			return bitmap;
		}

		/**
		 * 
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Only a decoded bitmap replaces the shown thumbnail.
			if (bitmap != null) {
				ImagesSidepanelFragment.this.sidepanelFragmentSelectedImagesImageView
						.setImageBitmap(bitmap);
			}
		}
	}

	private void startCompareActivity() {
		// Wraps the live list, which is not cleared when the compare activity closes.
		ImagesCompareDataObject cdo = new ImagesCompareDataObject(getCompareItemList());
		Intent compareScreenIntent = new Intent(getActivity(), ImagesCompareActivity.class);
		compareScreenIntent.putExtra("compare_data_object", cdo);
		startActivity(compareScreenIntent);
	}

	public ImagesService getImagesService() {
		return this.imagesService;
	}

	public void setImagesService(ImagesService imagesService) {
		this.imagesService = imagesService;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// The adapter item is cast straight to ImageGroup.
		ImageGroup group = (ImageGroup) albumsAdapter.getItem(pos);
		
		// Taps on the album on screen (by reference) or on a null item are ignored.
		if ((group != this.album) && (group != null)) {
			logger.debug("Adding images to group " + this.compareItemList.size() + " group " + group.getId());
			addImagesToGroup(group);
		}
	}

	/**
	 * @param group
	 *            the album to add the selected images to
	 */
	private void addImagesToGroup(final ImageGroup group) {
		// Does nothing when no images are selected, so no task is started and the count does not
		// change.
		if ((this.compareItemList == null) || (this.compareItemList.size() < 1)) {
			return;
		}

		List<Image> images = new ArrayList<Image>();
		
		for (ImagesCompareItem imageCompareItem : this.compareItemList) {
			images.add(imageCompareItem.getClientImage().getImage());
		}

		// The optimistic count rises at once. Example: 2 selected images show +2 on the tapped
		// album until AddImagesToImageGroupTask finishes.
		this.albumsAdapter.setModifiedAlbum(group, images.size());
		this.albumsAdapter.notifyDataSetChanged();
		
		new AddImagesToImageGroupTask(images, group)
				.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
	}	

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onRefresh() {
		// Album management finished a change, so the rows are redrawn from the current data.
		albumsAdapter.notifyDataSetChanged();
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// Only the create-album button uses this listener; the trash and compare buttons have
		// their own.
		if (v == this.sidepanelFragmentCreateAlbumButton) {
			ImagesAlbumManagement.showCreateAlbumDialog(getActivity(), this, 
					this.imagesService, 
					this.imageGroupFactory,
					this.patient);
		}
	}
	
	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void onAlbumCreated(final ImageGroup newAlbum) {
		// New albums go to the front of the shared list, and the adapter gets the list again.
		ImagesFacet.getAlbums().add(0, newAlbum);
		this.albums = ImagesFacet.getAlbums();
		
		this.albumsAdapter.setAlbums(this.albums);
		this.albumsAdapter.notifyDataSetChanged();
	}
	
	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void onAlbumRemoved(final ImageGroup removedAlbum) {
		// Removed by equals from the shared list; the adapter then gets the list again.
		ImagesFacet.getAlbums().remove(removedAlbum);
		this.albums = ImagesFacet.getAlbums();
		
		this.albumsAdapter.setAlbums(this.albums);
		this.albumsAdapter.notifyDataSetChanged();
	}
  

	public void setCurrentVisibleAlbum(ImageGroup album) {
		this.album = album;
		// Uses the adapter built in onCreateView, so it must not be called earlier.
		this.albumsAdapter.setCurrentAlbum(album);
	}

	/**
	 * Shows the selected images in the activity area of the sidepanel instead of the fragment's
	 * Selected Images area.
	 */
	public void displayCompareImages() {
		// Acts only when the activity area exists and something is selected; otherwise the
		// fragment area stays as it is.
		if ((this.sidepanelActivitySelectedImagesContainer != null)
				&& (this.compareItemList != null) && (this.compareItemList.size() > 0)) {
			this.sidepanelActivitySelectedImagesContainer.setVisibility(View.VISIBLE);
			this.sidepanelFragmentSelectedImagesContainer.setVisibility(View.GONE);
			// Thumbnails are fetched in the background and added one by one as they arrive.
			new FetchSidepanelImagesTask()
					.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
		}
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void onRemovedImagesFromAlbum(ImageGroup imageGroup, List<Image> removedImages) {
		// Only the rows are redrawn; the selection is kept.
		this.albumsAdapter.notifyDataSetChanged();
	}

	/**
	 * This is the getter method for the compareItemList.
	 * 
	 * @return compareItemList, which is a List<ImagesCompareItem>
	 */
	public List<ImagesCompareItem> getCompareItemList() {
		// Returns the live list, so changes by callers change the fragment's selection.
		return this.compareItemList;
	}

	/**
	 * This is the setter method for the compareItemList.
	 * 
	 * @param compareItemList
	 *            , which is a List<ImagesCompareItem>.
	 */
	public void setCompareItemList(List<ImagesCompareItem> compareItemList) {
		// Replaces the list reference and updates only the count text. Example: 3 items give the
		// plural text for 3, while the thumbnail, compare button and trash button are not changed.
		this.compareItemList = compareItemList;
		this.sidepanelFragmentSelectedImagesInfoTextView.setText(getResources().
				getQuantityString(R.plurals.images_selected_count,
						compareItemList.size(), compareItemList.size()));
	}

	/**
	 * This private class shows thumbnails of up to five selected images in the activity area of
	 * the sidepanel.
	 */
	private class FetchSidepanelImagesTask extends PooledAsyncTask<Void, Bitmap, Void> {
		/**
		 * Taken when the task is built, so getActivity() is called on the creating thread and not
		 * in the callbacks.
		 */
		private LayoutInflater inflater = ImagesSidepanelFragment.this.getActivity()
				.getLayoutInflater();

		/**
		 * 
		 * {@inheritDoc}
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// With no selection or no service, nothing is fetched and no thumbnail is added.
			if ((ImagesSidepanelFragment.this.compareItemList != null)
					&& (ImagesSidepanelFragment.this.compareItemList.size() > 0)
					&& (ImagesSidepanelFragment.this.imagesService != null)) {
				logger.debug("Displaying " + ImagesSidepanelFragment.this.compareItemList.size()
						+ " images in sidepanelfragmentactivity");

				// loop through maximum of five, not potentially all
				for (int pos = 0; (pos < ImagesSidepanelFragment.this.compareItemList.size())
						&& (pos < 5); pos++) {
					try {
						Image img = ImagesSidepanelFragment.this.compareItemList.get(pos).getClientImage().getImage();
						Binary imageBinary = ImagesSidepanelFragment.this.imagesService
								.getThumbnailData(img);
						if (imageBinary != null) {
							Bitmap bitmap = BitmapUtils.binaryToBitmap(imageBinary);

							// Each bitmap is published at once, so thumbnails appear one by one on
							// the UI thread.
							publishProgress(bitmap);
						}
						// Waits 100 ms between fetches; an interrupt is logged and the loop goes
						// on with the next image.
						Thread.sleep(100L);
					} catch (ServiceException e) {
						logger.debug("Could not fetch binary", e);
					} catch (InterruptedException e) {
						logger.debug("Could not fetch binary", e);
					}
				}
			}
			return null;
		}

		/**
		 * 
		 * {@inheritDoc}
		 */
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			if (values.length > 0) {
				// Each published bitmap gets its own freshly inflated ImageView.
				ImageView imageView = (ImageView) inflater.inflate(R.layout.sidepanel_image, null);
				imageView.setImageBitmap(values[0]);

				((ViewGroup) sidepanelActivitySelectedImagesView).addView(imageView);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView
						.getLayoutParams();
				if (params != null) {
					// Weight 1 with width 0 gives each thumbnail an equal share of the row.
					// Example: 4 thumbnails each take a quarter.
					params.weight = 1;
					params.width = 0;
					imageView.setLayoutParams(params);
				}
			}
		}

	}

	/**
	 * Adds the picked images to one album through the service and returns the updated group for
	 * the UI thread to apply.
	 */
	private class AddImagesToImageGroupTask extends PooledAsyncTask<Void, Void, ImageGroup> {
		private List<Image> images;
		private ImageGroup group;

		public AddImagesToImageGroupTask(final List<Image> images, final ImageGroup group) {
			this.images = images;
			this.group = group;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected ImageGroup doInBackground(Void... params) {
			ImageGroup group = null;

			// Any missing input or failure yields null, and onPostExecute then skips the update and
			// clears the optimistic count set in addImagesToGroup.
			if ((this.images != null) && (this.group != null) && (ImagesSidepanelFragment.this.patient != null)
					&& (ImagesSidepanelFragment.this.imagesService != null)) {
				try {
					logger.debug("Adding " + images.size() + "images to image group " + this.group.getTitle());
					// The group the service returns replaces the stored album in onPostExecute.
					group = ImagesSidepanelFragment.this.imagesService.addImages(this.images, this.group,
							ImagesSidepanelFragment.this.patient);
				} catch (ServiceException e) {
					logger.debug("Error, could not add images to image group", e);
				}
			}

			return group;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(ImageGroup group) {
			// On success updateImageGroup swaps the album in, clears the count and resets the
			// selection; on failure only the optimistic count is cleared and the selection is
			// kept.
			if (group != null) {
				ImagesSidepanelFragment.this.updateImageGroup(group);
			} else {
				ImagesSidepanelFragment.this.albumsAdapter.setModifiedAlbum(null, 0);
				ImagesSidepanelFragment.this.albumsAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sets the listener.
	 * 
	 * @param listener
	 */
	public void setListener(final ImagesSidepanelSelectionResetListener listener) {
		// Replaces any earlier listener; passing null turns the reset callback off.
		this.sidepanelSelectionResetlistener = listener;
	}
}
