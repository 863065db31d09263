/*
 * Shows every series of an image group as one row each, loading the series and their images on a
 * pooled background task started in onCreate. LoadSeriesTask fetches the series list and then each
 * series' images off the main thread. onPostExecute passes both lists to onSeriesLoaded, which
 * builds a SeriesRow per series into rowsContainer and adds a Key Images tab when some image is a
 * key image. The filter and selectionModeActive fields are shared by all rows, so a tab change or
 * a long press in one row updates every row's adapter. onDestroy cancels the task and frees each
 * row's adapter.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.multiseries;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TwoWayAdapterView;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TwoWayGridView;
import com.sap.mobile.healthcare.emr.ui.facets.images.sidepanel.ImagesSidepanelActivity;
import com.sap.mobile.healthcare.emr.ui.facets.images.singleseries.ImagesSingleSeriesAdapter;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows an image group with several series: one row per series with its description, date and
 * image count over a horizontal strip of its thumbnails, and "All Images" / "Key Images" tabs that
 * filter every strip. A tap opens the image in ImagesFullscreenActivity; a long press puts it into
 * the side panel's selection, and while images are selected a tap adds or removes one more.
 */
public class ImagesMultiSeriesActivity extends ImagesSidepanelActivity {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesMultiSeriesActivity.class);

	/**
	 * Only used in SeriesRow constructors, which run on the main thread from onSeriesLoaded, so
	 * this shared DateFormat is never formatted from two threads at once.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT,
			DateFormat.SHORT);

	private Patient patient;
	private ImageGroup imageGroup;
	private ViewGroup rowsContainer;
	private View loadingView;
	/**
	 * Stays empty until loading succeeds, so setFilter, the selection reset and onDestroy loop
	 * over nothing before then.
	 */
	private final List<SeriesRow> rows = new ArrayList<SeriesRow>();
	/**
	 * Rows built later start with this value, so a tab chosen while the series are still loading
	 * still applies to them.
	 */
	private ImagesSingleSeriesAdapter.ImageFilter filter = ImagesSingleSeriesAdapter.ImageFilter.ALL_IMAGES;
	/**
	 * True from the first long press in any row until the side panel resets its selection; while
	 * set, a tap in any row toggles selection instead of opening fullscreen.
	 */
	private boolean selectionModeActive = false;
	private LoadSeriesTask loadSeriesTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so getPatient and getImageGroup return these values from the
		// first call on.
		ImagesMultiSeriesDataObject mdo = (ImagesMultiSeriesDataObject) getIntent().getSerializableExtra(
				ImagesMultiSeriesDataObject.MULTI_SERIES_DATA_OBJECT);
		this.patient = mdo.getPatient();
		this.imageGroup = mdo.getImageGroup();

		// The base onCreate sets the layout that holds R.id.images_series_content, so the lookup
		// below must come after it.
		super.onCreate(savedInstanceState);

		ViewGroup content = (ViewGroup) findViewById(R.id.images_series_content);
		getLayoutInflater().inflate(R.layout.images_multi_series, content, true);
		this.rowsContainer = (ViewGroup) findViewById(R.id.multi_series_rows);
		this.loadingView = findViewById(R.id.multi_series_loading);

		this.loadSeriesTask = new LoadSeriesTask();
		this.loadSeriesTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
	}

	@Override
	protected void onDestroy() {
		// The background loop checks isCancelled before each series, so cancelling stops it from
		// fetching further series.
		if (this.loadSeriesTask != null) {
			this.loadSeriesTask.cancel(true);
		}
		for (SeriesRow row : this.rows) {
			row.adapter.freeResources();
		}
		super.onDestroy();
	}

	/**
	 * The two lists are parallel: entry i of imagesPerSeries holds the images of series i, because
	 * LoadSeriesTask adds them in pairs. With three series where only the second has a key image,
	 * this adds three rows and one Key Images tab.
	 */
	private void onSeriesLoaded(List<ImageSeries> seriesList, List<List<ClientImage>> imagesPerSeries) {
		this.loadingView.setVisibility(View.GONE);
		LayoutInflater inflater = getLayoutInflater();
		boolean keyImagesAvailable = false;
		for (int i = 0; i < seriesList.size(); i++) {
			SeriesRow row = new SeriesRow(seriesList.get(i), imagesPerSeries.get(i), inflater);
			this.rows.add(row);
			this.rowsContainer.addView(row.view);
			// The OR keeps the flag true once any row has a key image.
			keyImagesAvailable |= containsKeyImages(row.images);
		}
		if (keyImagesAvailable) {
			addKeyImagesTab();
		}
	}

	private void setFilter(ImagesSingleSeriesAdapter.ImageFilter filter) {
		this.filter = filter;
		for (SeriesRow row : this.rows) {
			row.adapter.setFilter(filter);
		}
	}

	@Override
	public void onSidepanelDidResetSelection() {
		this.selectionModeActive = false;
		for (SeriesRow row : this.rows) {
			row.adapter.setCompareSelectionModeActive(false);
		}
	}

	@Override
	protected void onAllImagesSelected() {
		setFilter(ImagesSingleSeriesAdapter.ImageFilter.ALL_IMAGES);
	}

	@Override
	protected void onKeyImagesSelected() {
		setFilter(ImagesSingleSeriesAdapter.ImageFilter.KEY_IMAGES);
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
	 * One series: its header texts and its thumbnail strip.
	 */
	private final class SeriesRow implements TwoWayAdapterView.OnItemClickListener,
			TwoWayAdapterView.OnItemLongClickListener {
		final ImageSeries series;
		final List<ClientImage> images;
		final ImagesSingleSeriesAdapter adapter;
		final View view;

		SeriesRow(ImageSeries series, List<ClientImage> images, LayoutInflater inflater) {
			this.series = series;
			this.images = images;
			// Inflating against rowsContainer without attaching gives the row the container's
			// layout params; onSeriesLoaded attaches it afterwards.
			this.view = inflater.inflate(R.layout.images_multi_series_row, rowsContainer, false);

			TextView title = (TextView) this.view.findViewById(R.id.series_row_title);
			// A series without a description shows the untitled string.
			title.setText(series.getDescription() != null ? series.getDescription() : getString(R.string.images_untitled));
			title.setTextColor(brandingManager.getMainBrandColor());

			StringBuilder subtitle = new StringBuilder();
			// With a timestamp the subtitle is the short date and time, two spaces, then the
			// plural count; without one it is just the count. The count is the full list's size,
			// whatever the filter shows.
			if (series.getTimestamp() != null) {
				subtitle.append(DEFAULT_DATE_FORMAT.format(series.getTimestamp())).append("  ");
			}
			subtitle.append(getResources().getQuantityString(R.plurals.images_count, images.size(), images.size()));
			((TextView) this.view.findViewById(R.id.series_row_subtitle)).setText(subtitle);

			this.adapter = new ImagesSingleSeriesAdapter(series, imagesService, ImagesMultiSeriesActivity.this,
					brandingManager);
			this.adapter.setImages(images);
			this.adapter.setFilter(filter);
			TwoWayGridView strip = (TwoWayGridView) this.view.findViewById(R.id.series_row_strip);
			strip.setAdapter(this.adapter);
			strip.setOnItemClickListener(this);
			strip.setOnItemLongClickListener(this);
		}

		@Override
		public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
			// Positions refer to the adapter's filtered list, so under Key Images position 0 is
			// the first key image.
			ClientImage clientImage = (ClientImage) this.adapter.getItem(position);
			if (selectionModeActive) {
				toggleImageSelection(this.series, clientImage);
				this.adapter.notifyDataSetChanged();
			} else {
				boolean showKeyImages = this.adapter.getFilter() == ImagesSingleSeriesAdapter.ImageFilter.KEY_IMAGES;
				// The full image list goes along with a position from the filtered list;
				// showKeyImages tells the fullscreen screen to read the index against key images
				// only.
				openFullscreen(this.series, this.images, position, showKeyImages);
			}
		}

		@Override
		public boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id) {
			// Selection mode is switched on for every row, not only the pressed one, so a tap in
			// any strip toggles selection afterwards.
			selectionModeActive = true;
			for (SeriesRow row : rows) {
				row.adapter.setCompareSelectionModeActive(true);
			}
			toggleImageSelection(this.series, (ClientImage) this.adapter.getItem(position));
			this.adapter.notifyDataSetChanged();
			return true;
		}
	}

	/**
	 * Loads the series of the group and the images of each series.
	 */
	private final class LoadSeriesTask extends PooledAsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the background thread and read only in onPostExecute; kept the same length as
		 * imagesPerSeries except when an exception discards both.
		 */
		private final List<ImageSeries> seriesList = new ArrayList<ImageSeries>();
		private final List<List<ClientImage>> imagesPerSeries = new ArrayList<List<ClientImage>>();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A null series list counts as success with no series, so the loading view is
				// hidden and no rows appear.
				List<ImageSeries> loadedSeries = imagesService.getImageSeries(imageGroup);
				if (loadedSeries != null) {
					for (ImageSeries series : loadedSeries) {
						// Breaking here leaves both lists with the same number of entries.
						if (isCancelled()) {
							break;
						}
						this.seriesList.add(series);
						// A ServiceException from this fetch returns FALSE, so the partly filled
						// lists are never shown.
						this.imagesPerSeries.add(toClientImages(imagesService.getImages(series, imageGroup)));
					}
				}
				return Boolean.TRUE;
			} catch (ServiceException e) {
				logger.error("Error! There was a problem while fetching the image series of the group.", e);
				return Boolean.FALSE;
			}
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			// On failure the loading view is still hidden, so the screen does not keep showing it
			// behind the toast.
			if (loaded.booleanValue()) {
				onSeriesLoaded(this.seriesList, this.imagesPerSeries);
			} else {
				loadingView.setVisibility(View.GONE);
				Toast.makeText(ImagesMultiSeriesActivity.this, R.string.images_no_info, Toast.LENGTH_LONG).show();
			}
		}
	}
}
