/*
 * Shows the images of one series, or of an album, in a grid filled once a background load
 * finishes. onCreate adds ImagesSingleSeriesFragment, which holds the grid, and starts
 * LoadImagesTask. The grid is looked up in onStart after the base class has run the fragment
 * transaction. Because loading can finish either before or after onStart, onImagesLoaded and
 * onStart both attach the adapter, and whichever runs second does it. The tab handlers and the
 * selection reset act only once the adapter exists, and the adapter itself carries the selection
 * mode.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.singleseries;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.emr.ui.facets.images.sidepanel.ImagesSidepanelActivity;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Date;
import java.util.List;

/**
 * Shows the images of a group with one series, or of an album, as a thumbnail grid with "All
 * Images" / "Key Images" tabs. A tap opens the image in ImagesFullscreenActivity; a long press
 * puts it into the side panel's selection, and while images are selected a tap adds or removes
 * one more.
 */
public class ImagesSingleSeriesActivity extends ImagesSidepanelActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesSingleSeriesActivity.class);

	private static final String SERIES_FRAGMENT_TAG = "images_single_series_fragment";

	private Patient patient;
	private ImageGroup imageGroup;
	private ImageSeries imageSeries;
	private List<ClientImage> images;
	/**
	 * Null until loading succeeds; every method that can run earlier checks for that.
	 */
	private ImagesSingleSeriesAdapter adapter;
	private GridView gridView;
	private LoadImagesTask loadImagesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so getPatient and getImageGroup return these values from the
		// first call on.
		ImagesSingleSeriesDataObject sdo = (ImagesSingleSeriesDataObject) getIntent().getSerializableExtra(
				ImagesSingleSeriesDataObject.SINGLE_SERIES_DATA_OBJECT);
		this.patient = sdo.getPatient();
		this.imageGroup = sdo.getImageGroup();

		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getFragmentManager();
		// After a rotation the platform restores the tagged fragment, and adding it again would
		// put a second grid into the content area.
		if (fragmentManager.findFragmentByTag(SERIES_FRAGMENT_TAG) == null) {
			fragmentManager.beginTransaction()
					.add(R.id.images_series_content, new ImagesSingleSeriesFragment(), SERIES_FRAGMENT_TAG).commit();
		}

		this.loadImagesTask = new LoadImagesTask();
		this.loadImagesTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// super.onStart has run the pending fragment transactions, so the fragment's grid can be
		// found here.
		this.gridView = (GridView) findViewById(R.id.single_series_grid);
		this.gridView.setOnItemClickListener(this);
		this.gridView.setOnItemLongClickListener(this);
		// Attaches the adapter when loading finished before the grid existed; the identity check
		// keeps a restart from setting the same adapter again.
		if (this.adapter != null && this.gridView.getAdapter() != this.adapter) {
			showImages();
		}
	}

	@Override
	protected void onDestroy() {
		if (this.loadImagesTask != null) {
			this.loadImagesTask.cancel(true);
		}
		if (this.adapter != null) {
			this.adapter.freeResources();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread from onPostExecute with the series used for selection and fullscreen
	 * and the unfiltered images.
	 */
	private void onImagesLoaded(ImageSeries series, List<ClientImage> loadedImages) {
		this.imageSeries = series;
		this.images = loadedImages;
		this.adapter = new ImagesSingleSeriesAdapter(series, this.imagesService, this, this.brandingManager);
		this.adapter.setImages(loadedImages);
		// The grid is still null when loading finishes before the first onStart; onStart then
		// attaches the adapter.
		if (this.gridView != null) {
			showImages();
		}
		if (containsKeyImages(loadedImages)) {
			addKeyImagesTab();
		}
	}

	private void showImages() {
		this.gridView.setAdapter(this.adapter);
		// The adapter also follows the grid's scrolling.
		this.gridView.setOnScrollListener(this.adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ClientImage clientImage = (ClientImage) this.adapter.getItem(position);
		// Unlike the multi-series screen, selection mode lives in the adapter, set by a long press
		// and cleared by the side panel reset.
		if (this.adapter.isCompareSelectionModeActive()) {
			toggleImageSelection(this.imageSeries, clientImage);
			this.adapter.notifyDataSetChanged();
		} else {
			boolean showKeyImages = this.adapter.getFilter() == ImagesSingleSeriesAdapter.ImageFilter.KEY_IMAGES;
			// The full list goes with a position from the filtered grid; showKeyImages tells the
			// fullscreen screen how to read the index.
			openFullscreen(this.imageSeries, this.images, position, showKeyImages);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		ClientImage clientImage = (ClientImage) this.adapter.getItem(position);
		this.adapter.setCompareSelectionModeActive(true);
		toggleImageSelection(this.imageSeries, clientImage);
		this.adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void onSidepanelDidResetSelection() {
		// The side panel can reset before loading has finished, when there is no adapter yet.
		if (this.adapter != null) {
			this.adapter.setCompareSelectionModeActive(false);
		}
	}

	@Override
	protected void onAllImagesSelected() {
		if (this.adapter != null) {
			this.adapter.setFilter(ImagesSingleSeriesAdapter.ImageFilter.ALL_IMAGES);
		}
	}

	@Override
	protected void onKeyImagesSelected() {
		if (this.adapter != null) {
			this.adapter.setFilter(ImagesSingleSeriesAdapter.ImageFilter.KEY_IMAGES);
		}
	}

	@Override
	protected Patient getPatient() {
		return this.patient;
	}

	@Override
	protected ImageGroup getImageGroup() {
		return this.imageGroup;
	}

	/**
	 * Loads the series of the group and its images. An album's images are loaded from the group
	 * itself and shown under a series made from the album.
	 */
	private final class LoadImagesTask extends PooledAsyncTask<Void, Void, Boolean> {
		private ImageSeries series;
		private List<ClientImage> loadedImages;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<Image> groupImages = null;
				// Albums skip the series lookup and always fall through to the group-level load
				// below.
				if (!Boolean.TRUE.equals(imageGroup.isAlbum())) {
					List<ImageSeries> seriesList = imagesService.getImageSeries(imageGroup);
					// Only the first series is shown; any further ones are ignored.
					if (seriesList != null && !seriesList.isEmpty()) {
						this.series = seriesList.get(0);
						groupImages = imagesService.getImages(this.series, imageGroup);
					}
				}
				// Reached for albums, and for groups whose series list is null or empty; their
				// images are then loaded from the group and shown under a series built from it.
				if (this.series == null) {
					this.series = new GroupImageSeries(imageGroup);
					groupImages = imagesService.getImages(imageGroup);
				}
				// A null image list becomes an empty one, numbered from 0 otherwise.
				this.loadedImages = toClientImages(groupImages);
				return Boolean.TRUE;
			} catch (ServiceException e) {
				logger.error("Error! There was a problem while fetching the images of the group.", e);
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			if (loaded.booleanValue()) {
				onImagesLoaded(this.series, this.loadedImages);
			} else {
				// There is no loading view here, so failure only shows the toast and the grid
				// stays empty.
				Toast.makeText(ImagesSingleSeriesActivity.this, R.string.images_no_info, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The series under which the images of an album (or of a group without series) are shown:
	 * it takes its description, type and date from the group.
	 */
	private static final class GroupImageSeries implements ImageSeries {
		private static final long serialVersionUID = 6042231915880412375L;
		private final ImageGroup group;

		GroupImageSeries(ImageGroup group) {
			this.group = group;
		}

		@Override
		public String getId() {
			return this.group.getId();
		}

		@Override
		public String getType() {
			return this.group.getType();
		}

		@Override
		public String getDescription() {
			return this.group.getTitle();
		}

		@Override
		public Integer getNumberOfImages() {
			Long count = this.group.getNumberOfImages();
			// Null stays null; otherwise intValue narrows the count, so 42L becomes 42 and counts
			// beyond the int range wrap.
			return count == null ? null : Integer.valueOf(count.intValue());
		}

		@Override
		public Date getTimestamp() {
			return this.group.getDiagnosticTimestamp();
		}

		@Override
		public Integer getSeriesNumber() {
			// A group has no series number to report.
			return null;
		}

		@Override
		public String toString() {
			return "GroupImageSeries[" + getId() + "]";
		}
	}
}
