/*
 * Feeds an AbsListView with thumbnails of one image series, loading each thumbnail's bitmap in a
 * pooled task only while the list is not scrolling. Two position-keyed maps hold the shared state:
 * imageFetchingTasks tracks running fetches so they can be cancelled, and loadingImages records
 * whether a position is still loading or already has its bitmap. getView starts a fetch for an
 * uncached position, the task's result hook stores the bitmap and calls notifyDataSetChanged, and
 * the next getView draws it. Scroll callbacks drop tasks and cache entries for rows outside the
 * visible range, and setFilter switches between the full list and the key-image list.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.singleseries;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class ImagesSingleSeriesAdapter extends BaseAdapter implements OnScrollListener {

	private static final SAPLogger logger = SAPLogger
			.getLocationLogger(ImagesSingleSeriesAdapter.class);
	/**
	 * Index into the Image array passed to the fetch task, so only the first image given is ever
	 * loaded.
	 */
	private final int PLACEHOLDER_POSITION = 0;
	private BrandingManager brandingManager;
	/**
	 * Only read back through its getter; turning it off also clears each image's selection.
	 */
	private boolean compareSelectionModeActive = false;
	private Context ctx;
	private ImageFilter filter = ImageFilter.ALL_IMAGES;
	private ImagesService imagesService;
	private ImageSeries imageSeries;
	/**
	 * Running fetch per adapter position, kept so it can be cancelled when its row leaves view or
	 * the filter changes.
	 */
	private HashMap<Integer, AsyncImageFetchingTask> imageFetchingTasks;
	/**
	 * allImages is the list given to setImages, keyImages is its key-image subset, and images is
	 * whichever of the two the filter selects; every position key in the maps refers to images.
	 */
	private List<ClientImage> allImages = null;
	private List<ClientImage> keyImages = null;
	private List<ClientImage> images = null;
	/**
	 * An entry with isLoading true means a fetch is in flight; otherwise loadedBitmap holds the
	 * result, which is null when the fetch failed. A missing entry tells getView to start a fetch.
	 */
	private HashMap<Integer, LoadedImage> loadingImages;
	/**
	 * Last value from onScrollStateChanged; while it is not idle, getView hides thumbnails and
	 * starts no fetches.
	 */
	private int scrollState;

	/**
	 * Only imagesService is checked, because every fetch goes through it. The image list stays
	 * null until setImages, so getCount reports 0 until then.
	 */
	public ImagesSingleSeriesAdapter(ImageSeries imageSeries,
			ImagesService imagesService, Context ctx,
			BrandingManager brandingManager) {
		super();
		this.loadingImages = new HashMap<Integer, LoadedImage>();
		this.imageFetchingTasks = new HashMap<Integer, ImagesSingleSeriesAdapter.AsyncImageFetchingTask>();
		this.scrollState = OnScrollListener.SCROLL_STATE_IDLE;
		logger.debug("Creating SingleSeries!");
		if (imagesService == null) {
			throw new IllegalArgumentException(
					"Error! Images Service must not be null.");
		} else {
			this.imagesService = imagesService;
		}

		this.ctx = ctx;
		this.brandingManager = brandingManager;
		this.imageSeries = imageSeries;
	}

	@Override
	public int getCount() {
		if (images == null) {
			logger.warn("Warning! Images list is null. Returning 0 for image count.");
			return 0;
		} else {
			logger.debug("Counting: " + images.size() + " Images!");
			return images.size();
		}

	}

	@Override
	public Object getItem(int position) {
		if (images != null) {
			return images.get(position);
		} else {
			return null;
		}

	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the filter swaps lists.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.debug("Creating View for ClientImageView position: " + position);
		ClientImageViewHolder holder;
		// A recycled row already carries its holder in the tag, so the findViewById lookups run
		// only for newly inflated rows.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.images_adapter_item, null);
			holder = new ClientImageViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ClientImageViewHolder) convertView.getTag();
		}

		LoadedImage loadedImage = this.loadingImages.get(position);
		ClientImage clientImage = (ClientImage) this.getItem(position);
		if (clientImage != null) {
			// Sequence numbers are zero-based, so sequence 0 is shown as "#1".
			holder.getNumber().setText("#" + (clientImage.getSequenceNumber() + 1));
			holder.getKey().setVisibility(
					clientImage.isKeyImage() ? View.VISIBLE : View.GONE);
			// Four cases follow: scrolling hides the image without fetching, no cache entry starts
			// a fetch, an in-flight fetch keeps the image hidden, and a finished fetch shows the
			// bitmap or the no-image drawable.
			if (this.scrollState != SCROLL_STATE_IDLE){
				holder.getImageView().setVisibility(View.INVISIBLE);
			} else if (loadedImage == null) {
				holder.getImageView().setVisibility(View.INVISIBLE);
				Image image = clientImage.getImage();
				// The task's onPreExecute stores an isLoading entry for this position, so redraws
				// before the result arrives take the loading branch instead of starting a second
				// fetch.
				AsyncImageFetchingTask imageLoadingTask = new AsyncImageFetchingTask(position);
				this.imageFetchingTasks.put(position, imageLoadingTask);
				imageLoadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(),
						new Image[] { image });
			} else if (loadedImage.isLoading) {
				if (holder.getImageView().getVisibility() != View.INVISIBLE) {
					holder.getImageView().setVisibility(View.INVISIBLE);
				}
				holder.getSelectionWrapper().setBackgroundColor(
						parent.getResources().getColor(
								R.color.sap_transparent));
			} else {
				// A null bitmap means the fetch failed or had no input, so the placeholder
				// drawable is shown instead.
				if (loadedImage.loadedBitmap == null) {
					holder.getImageView().setImageResource(
							R.drawable.no_image_140);
				} else {
					holder.getImageView().setImageBitmap(
							loadedImage.loadedBitmap);
				}
				holder.getImageView().setVisibility(View.VISIBLE);
				if (clientImage.isSelectionActive()) {
					holder.getSelectionWrapper().setBackgroundColor(
							this.brandingManager.getImageSeriesSelectionColor());
				} else {
					holder.getSelectionWrapper().setBackgroundColor(
							parent.getResources().getColor(
									R.color.sap_transparent));
				}
			}
		}
		return convertView;
	}

	/**
	 * The list must not be null, since createKeyImages iterates it; the full list is shown
	 * afterwards.
	 */
	public void setImages(List<ClientImage> images) {
		this.allImages = images;
		this.keyImages = this.createKeyImages(allImages);
		this.images = this.allImages;
		this.notifyDataSetChanged();
	}

	/**
	 * Keeps the order of the full list, so key images stay in their relative sequence.
	 */
	private List<ClientImage> createKeyImages(List<ClientImage> allImages) {
		List<ClientImage> keyImages = new ArrayList<ClientImage>();
		for (ClientImage image : allImages) {
			if (image.isKeyImage()) {
				keyImages.add(image);
			}
		}
		return keyImages;
	}

	public ImageFilter getFilter() {
		return filter;
	}

	/**
	 * Positions refer to a different list after switching, so pending fetches are cancelled and
	 * cached bitmaps are dropped to avoid showing the wrong thumbnail at a reused position.
	 */
	public void setFilter(ImageFilter filter) {
		this.freeResources();
		this.filter = filter;
		if (filter == ImageFilter.ALL_IMAGES) {
			this.loadingImages.clear();
			this.images = this.allImages;
		} else {
			this.loadingImages.clear();
			this.images = this.keyImages;
		}

		this.notifyDataSetChanged();
	}
	// Releases bitmaps and loading tasks of all items outside the visible range
	private void freeImageData(int visibleStartPosition, int visibleEndPosition){
		if(logger.isLoggable(Level.FINE)){
			logger.debug("Freeing image data before item at position "+visibleStartPosition +" and after item at position " +visibleEndPosition);
		}
		
		// With firstVisibleItem 5 and 4 visible rows the range is 5 to 8, so positions 0 to 4 and
		// 9 to the end are freed.
		for (int i = 0 ; i < visibleStartPosition ; i++){
			this.freeResources(i);
		}
		if (images != null){
			for (int j = visibleEndPosition + 1 ; j < images.size() ; j++){
				this.freeResources(j);
			}
		}
	}
	/**
	 * Removing the cache entry means a task that still finishes finds nothing in onPostExecute and
	 * skips the redraw, and getView fetches again when the row comes back.
	 */
	private void freeResources(int position){
		if(logger.isLoggable(Level.FINE)){
			logger.debug("Freeing Image / Task Resources at position: "+position);
		}	
		
		AsyncImageFetchingTask loadingTask = this.imageFetchingTasks.get(position);
		if(loadingTask != null){
			logger.debug("Cancelling loading tasks.");
			loadingTask.cancel(true);
		}
		
		this.imageFetchingTasks.remove(position);
		this.loadingImages.remove(position);	
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		logger.info("On Scroll Fired in my SingleSeries Adapter.");
		// With zero visible rows the end is firstVisibleItem minus 1, so both loops together free
		// every position.
		this.freeImageData(firstVisibleItem, firstVisibleItem+visibleItemCount-1);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		logger.info("On Scroll State Changed fired in my SingleSeries Adapter.");	
		this.scrollState = scrollState;
		// getView skips fetching while scrolling, so a redraw is needed once scrolling stops to
		// start fetches for the rows now visible.
		if (this.scrollState == SCROLL_STATE_IDLE){
			this.notifyDataSetChanged();
		}
	}
	/**
	 * Clearing the entry set empties imageFetchingTasks itself; loadingImages is not touched here,
	 * and setFilter clears it separately.
	 */
	public void freeResources() {
		logger.debug("Freeing all resources and cancelling all tasks.");
		Set<Map.Entry<Integer, AsyncImageFetchingTask>> tasks = this.imageFetchingTasks.entrySet();
		for(Map.Entry<Integer, AsyncImageFetchingTask> taskEntry : tasks){
			taskEntry.getValue().cancel(true);
		}
		tasks.clear();
		
	}
	/**
	 * Fetches one thumbnail for a fixed adapter position through imagesService and converts the
	 * returned Binary into a Bitmap.
	 */
	private final class AsyncImageFetchingTask extends PooledAsyncTask<Image, Void, Bitmap> {
		int position;
		
		public AsyncImageFetchingTask(int position){
			super();
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			LoadedImage loadingImage = new LoadedImage();
			loadingImage.isLoading = true;
			ImagesSingleSeriesAdapter.this.loadingImages.put(this.position, loadingImage);
		}

		@Override
		protected Bitmap doInBackground(Image... images) {
			Bitmap bitmap = null;
			// An empty argument array yields null, which getView shows as the no-image drawable.
			if (images.length <= 0) {
				logger.error("Error! No displayedImages to load...");
			} else {
				if (images.length > 1) {
					logger.warn("Warning! More than one image. Loading first one only...");
				}
				Image image = images[PLACEHOLDER_POSITION];
				try {
					Binary imageBinary = imagesService.getThumbnailData(image);
					bitmap = BitmapUtils.binaryToBitmap(imageBinary);
				} catch (ServiceException exception) {
					logger.error(
							"Error! There was a problem while fetching image series for group.",
							exception);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap imageBitmap) {
			// If the entry was removed because the row scrolled away or the filter changed, the
			// result is dropped and no redraw happens.
			LoadedImage loadingImage = ImagesSingleSeriesAdapter.this.loadingImages.get(this.position);
			if (loadingImage != null) {
				loadingImage.isLoading = false;
				loadingImage.loadedBitmap = imageBitmap;
				ImagesSingleSeriesAdapter.this.notifyDataSetChanged();
			}
		}
	}
	private class LoadedImage {
		public boolean isLoading;
		public Bitmap loadedBitmap;
	}
	public enum ImageFilter {
		ALL_IMAGES, KEY_IMAGES;
	}

	private class ClientImageViewHolder {

		private View base = null;
		private ImageView imageView = null;
		private TextView info = null;
		private View key = null;
		private TextView number = null;
		private LinearLayout selectionWrapper;
		float ratio = 0;

		public ClientImageViewHolder(View base) {
			super();
			this.base = base;
			imageView = (ImageView) base.findViewById(R.id.image);
			imageView.setSelected(true);
			number = (TextView) base.findViewById(R.id.number);
			key = base.findViewById(R.id.key_image);
			info = (TextView) base.findViewById(R.id.info_text);
			selectionWrapper = (LinearLayout) base
					.findViewById(R.id.image_adapter_item_selection_wrapper);
		}

		public ImageView getImageView() {
			return imageView;
		}

		public TextView getInfo() {
			return info;
		}

		public View getKey() {
			return key;
		}

		public TextView getNumber() {
			return number;
		}

		public LinearLayout getSelectionWrapper() {
			return selectionWrapper;
		}

		/**
		 * Scale type follows the long side over the short side: 300x200 gives 1.5, above 1.2, so
		 * CENTER_INSIDE shows the whole image; 220x200 gives 1.1, so CENTER_CROP fills the view.
		 */
		public void setBitmap(Bitmap bmp) {

			if (bmp.getWidth() > bmp.getHeight())
				ratio = (float) bmp.getWidth() / (float) bmp.getHeight();
			else
				ratio = (float) bmp.getHeight() / (float) bmp.getWidth();

			imageView
					.setScaleType(ratio > 1.2f ? ImageView.ScaleType.CENTER_INSIDE
							: ImageView.ScaleType.CENTER_CROP);

			imageView.setImageBitmap(bmp);

		}

		public View getBaseView() {
			return this.base;
		}

	}

	public Context getCtx() {
		return ctx;
	}

	public void setCtx(Context ctx) {
		this.ctx = ctx;
	}

	public boolean isCompareSelectionModeActive() {
		return compareSelectionModeActive;
	}

	public void setCompareSelectionModeActive(
			boolean compareSelectionModeActive) {
		this.compareSelectionModeActive = compareSelectionModeActive;
		// Turning the mode on only sets the flag; turning it off clears selection on every image
		// of the full list, not only the filtered one, and redraws.
		if (!compareSelectionModeActive && this.allImages != null) {
			for (ClientImage image : this.allImages) {
				image.setSelectionActive(false);
			}
			ImagesSingleSeriesAdapter.this.notifyDataSetChanged();
		}
	}

	public ImageSeries getImageSeries() {
		return imageSeries;
	}

}
