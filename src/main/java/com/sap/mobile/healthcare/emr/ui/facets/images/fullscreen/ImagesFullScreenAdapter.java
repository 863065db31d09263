/*
 * Backs a swipeable full-screen image gallery: each position's bitmap is fetched on a background
 * pool task and cached by position, with a spinner shown until it arrives. getView starts a fetch
 * for any position that has no cache entry. The task marks the entry as loading before it runs and
 * fills in the bitmap afterward. It then refreshes the gallery at once, or, while the user drags,
 * defers that refresh to the next selection. On each selection, tasks and bitmaps more than one
 * position away are cancelled and recycled, and freeResources drops all of them.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;

public class ImagesFullScreenAdapter extends BaseAdapter implements OnItemClickListener, OnItemSelectedListener {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesFullScreenAdapter.class);

	private Context context;
	private LayoutInflater layoutInflater;
	private ImagesService imagesService;
	/**
	 * Cache keyed by adapter position, not by image: an entry is either still loading or a
	 * finished result whose bitmap is null when the fetch gave nothing. A missing key is what
	 * makes getView start a new fetch.
	 */
	private Map<Integer, LoadedImage> loadingImages;
	/**
	 * Fetch tasks keyed by position, so they can be cancelled when their position leaves the kept
	 * window or the displayed list changes.
	 */
	private Map<Integer, AsyncImageFetchingTask> imageFetchingTasks;

	private ImagesFullScreenViewGallery fullscreenGallery;

	private OnItemClickListener onItemClickListener;
	private OnItemSelectedListener onItemSelectedListener;

	// The list of all images which this adapter currently iterates over
	// while it initially be the list of all images, but if when the user selects
	// to only show the key images, this will contain only the selected key images
	private List<ClientImage> displayedImages;

	// The complete list of images
	private List<ClientImage> allImages;
	// The list of key images...since clients may need to switch back and forth
	// between the entire set and the set of only key images
	private List<ClientImage> keyImages;

	// This variable is used when the adapter receives a request to update the gallery because
	// a new image is finished loading while the user is in the process of dragging
	// If at the time the new image wants to notifyDataSetChanged(), the user IS dragging,
	// then instead of actually notifying the adapter to update, it will set this flag
	// and then wait until the user has finished dragging before it actually tells
	// the adapter to update...
	private boolean hasNewData;

	/**
	 * Starts in all-images mode and hooks itself onto the gallery as both click and selection
	 * listener. Callers register their own listeners through setOnItemClickListener and
	 * setOnItemSelectedListener, and this adapter forwards events to them.
	 */
	public ImagesFullScreenAdapter(Context context, List<ClientImage> images, ImagesService imagesService,
			ImagesFullScreenViewGallery adaptee) {
		super();
		this.context = context;
		this.imagesService = imagesService;
		this.allImages = images;
		this.displayedImages = allImages;
		this.fullscreenGallery = adaptee;

		loadingImages = new HashMap<Integer, LoadedImage>();
		imageFetchingTasks = new HashMap<Integer, AsyncImageFetchingTask>();

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With fling callbacks off, selection events, and the cleanup they trigger in
		// onItemSelected, arrive only for the item where a fling settles, not for every item
		// passed.
		fullscreenGallery.setCallbackDuringFling(false);
		fullscreenGallery.setOnItemSelectedListener(this);
		fullscreenGallery.setOnItemClickListener(this);
	}

	/**
	 * Returns the live list, not a copy; it is whichever of the full or key-image lists is active.
	 */
	public List<ClientImage> getDisplayedImages() {
		return displayedImages;
	}

	/**
	 * Both branches cancel fetches and clear the cache because both are keyed by position, and
	 * position n refers to a different image in the other list, so keeping them would show the
	 * wrong bitmap. The key-image list is built on the first request and reused afterward.
	 */
	public void setShowKeyImages(boolean showKeyImages) {
		if(showKeyImages) {
			cancelAllLoadingTasks();
			if(keyImages == null) {
				keyImages = filterKeyImages(allImages);
			}
			displayedImages = keyImages;

			loadingImages.clear();
			notifyDataSetChanged();
		} else {
			cancelAllLoadingTasks();
			displayedImages = allImages;

			loadingImages.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the original order; the result may be empty, in which case getCount returns zero.
	 */
	private List<ClientImage> filterKeyImages(List<ClientImage> allImages) {
		ArrayList<ClientImage> keyImages = new ArrayList<ClientImage>(allImages.size());
		for(ClientImage img : allImages) {
			if(img.getImage().isKeyImage()) {
				keyImages.add(img);
			}
		}
		return keyImages;
	}

	/**
	 * Reuses convertView when given; subviews are looked up only for a newly inflated item, since
	 * loadSubviews stores them in the container.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImagesFullScreenContainerView fullscreenContainerView;
		if(convertView == null) {
			convertView = layoutInflater.inflate(R.layout.images_fullscreen_gallery_item, null);
			fullscreenContainerView = (ImagesFullScreenContainerView) convertView;
			fullscreenContainerView.loadSubviews();
		} else {
			fullscreenContainerView = (ImagesFullScreenContainerView) convertView;
		}

		// Three cases by cache entry. With no entry, it shows the spinner and starts a fetch.
		// While the entry is loading, it keeps the spinner. When loading is done, it hides the
		// spinner and shows the bitmap, or a placeholder when the bitmap is null.
		LoadedImage loadedImage = loadingImages.get(position);
		if(loadedImage == null) {
			ClientImage uiImage = displayedImages.get(position);
			Image image = uiImage.getImage();

			ProgressBar loadingIndicator = fullscreenContainerView.getLoadingIndicator();
			if(loadingIndicator.getVisibility() != View.VISIBLE) {
				loadingIndicator.setVisibility(View.VISIBLE);
			}

			// The task is recorded so cancelAllLoadingTasks and
			// removeInvisibleImagesAndStopLoading can reach it; a later task for the same position
			// replaces the stored reference.
			AsyncImageFetchingTask imageLoadingTask = new AsyncImageFetchingTask(position);
			imageFetchingTasks.put(position, imageLoadingTask);
			imageLoadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), image);
		} else {
			if(loadedImage.isLoading) {
				ProgressBar loadingIndicator = fullscreenContainerView.getLoadingIndicator();
				if(loadingIndicator.getVisibility() != View.VISIBLE) {
					loadingIndicator.setVisibility(View.VISIBLE);
				}
			} else {
				ProgressBar loadingIndicator = fullscreenContainerView.getLoadingIndicator();
				if(loadingIndicator.getVisibility() != View.GONE) {
					loadingIndicator.setVisibility(View.GONE);
				}

				TouchImageView imageView = fullscreenContainerView.getImageView();
				// A null bitmap means the fetch produced nothing; for example, a ServiceException
				// in doInBackground leaves the result null.
				if(loadedImage.loadedBitmap == null) {
					imageView.setImageResource(R.drawable.no_image_140);
				} else {
					imageView.setImageBitmap(loadedImage.loadedBitmap);
				}
			}
		}

		return convertView;
	}

	/**
	 * Cancels each task with interruption allowed and empties the map through the iterator, which
	 * removes entries during the walk without a ConcurrentModificationException.
	 */
	private void cancelAllLoadingTasks() {
		logger.debug("Cancelling all loading tasks...");

		Set<Entry<Integer, AsyncImageFetchingTask>> imageFetchingTasksSet = imageFetchingTasks.entrySet();
		Iterator<Entry<Integer, AsyncImageFetchingTask>> imageFetchingTasksIterator = imageFetchingTasksSet.iterator();

		while(imageFetchingTasksIterator.hasNext()) {
			Entry<Integer, AsyncImageFetchingTask> entry = imageFetchingTasksIterator.next();

			AsyncImageFetchingTask imageFetchingTask = entry.getValue();
			if(imageFetchingTask != null) {
				imageFetchingTask.cancel(true);
			}

			imageFetchingTasksIterator.remove();
		}
	}

	/**
	 * Recycles every cached bitmap, then clears the cache; entries still loading have no bitmap
	 * and are simply dropped.
	 */
	private void removeAllLoadedImages() {
		logger.debug("Removing all loaded images...");

		Collection<LoadedImage> loadedImages = loadingImages.values();

		for(LoadedImage img : loadedImages) {
			if(img.loadedBitmap != null) {
				img.loadedBitmap.recycle();
			}
		}

		loadingImages.clear();
	}

	/**
	 * Keeps a window of the selected position and its two neighbours, bounds inclusive. For
	 * example, for position 5, entries 4, 5 and 6 stay, while entries at 2 or 9 have their tasks
	 * cancelled and their bitmaps freed.
	 */
	private void removeInvisibleImagesAndStopLoading(int position) {
		Set<Entry<Integer, AsyncImageFetchingTask>> imageFetchingTasksSet = imageFetchingTasks.entrySet();
		Iterator<Entry<Integer, AsyncImageFetchingTask>> imageFetchingTasksIterator = imageFetchingTasksSet.iterator();

		while(imageFetchingTasksIterator.hasNext()) {
			Entry<Integer, AsyncImageFetchingTask> entry = imageFetchingTasksIterator.next();

			int loadingPosition = entry.getKey();
			if(loadingPosition >= position - 1 && loadingPosition <= position + 1) {
				continue;
			}

			AsyncImageFetchingTask imageFetchingTask = entry.getValue();
			if(imageFetchingTask != null) {
				boolean success = imageFetchingTask.cancel(true);

				if(logger.isLoggable(Level.FINE)) {
					logger.debug("Cancelled Fullscreen Loading Task at position " + loadingPosition + ": " + success);
				}
			}

			imageFetchingTasksIterator.remove();

			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Removed Fullscreen Loading Task at position " + loadingPosition);
			}
		}

		Set<Entry<Integer, LoadedImage>> loadingImagesSet = loadingImages.entrySet();
		Iterator<Entry<Integer, LoadedImage>> loadingImagesIterator = loadingImagesSet.iterator();

		while(loadingImagesIterator.hasNext()) {
			Entry<Integer, LoadedImage> loadingImageEntry = loadingImagesIterator.next();

			int loadingPosition = loadingImageEntry.getKey();
			if(loadingPosition >= position - 1 && loadingPosition <= position + 1) {
				continue;
			}

			// The bitmap is nulled after recycle so this entry no longer points at a recycled
			// bitmap.
			LoadedImage image = loadingImageEntry.getValue();
			if(image != null) {
				if(image.loadedBitmap != null) {
					image.loadedBitmap.recycle();
					image.loadedBitmap = null;

					if(logger.isLoggable(Level.FINE)) {
						logger.debug("Freed Fullscreen image resources for loading position: " + loadingPosition);
					}
				}

				image.isLoading = false;
			}

			// With the entry gone, a task for this position that still finishes finds no entry in
			// onPostExecute and its bitmap is not kept.
			loadingImagesIterator.remove();

			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Removed Fullscreen loaded image resources for position: " + loadingPosition);
			}
		}
	}

	@Override
	public int getCount() {
		return displayedImages.size();
	}

	@Override
	public Object getItem(int pos) {
		return displayedImages.get(pos);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Forwards first, then trims far-off images, then runs a refresh that was held back during a
	 * drag.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if(onItemSelectedListener != null) {
			onItemSelectedListener.onItemSelected(parent, view, position, id);
		}

		removeInvisibleImagesAndStopLoading(position);

		if(hasNewData) {
			hasNewData = false;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if(onItemSelectedListener != null) {
			onItemSelectedListener.onNothingSelected(parent);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(onItemClickListener != null) {
			onItemClickListener.onItemClick(parent, view, position, id);
		}
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.onItemSelectedListener = listener;
	}

	/**
	 * Fetches one image for one position, on the executor returned by
	 * PooledAsyncTask.getThreadPoolExecutor.
	 */
	private final class AsyncImageFetchingTask extends PooledAsyncTask<Image, Void, Bitmap> {

		int position;

		public AsyncImageFetchingTask(int position) {
			this.position = position;
		}

		/**
		 * Marks the position as loading before the fetch, so getView keeps showing the spinner for
		 * it instead of starting another task.
		 */
		@Override
		protected void onPreExecute() {
			LoadedImage loadingImage = new LoadedImage();
			loadingImage.isLoading = true;
			loadingImages.put(position, loadingImage);
		}

		@Override
		protected Bitmap doInBackground(Image... images) {
			Bitmap bitmap = null;

			if(images.length <= 0) {
				logger.error("Error! No displayedImages to load...");
			} else {
				if(images.length > 1) {
					logger.warn("Warning! More than one image. Loading first one only...");
				}

				Image image = images[0];

				try {
					Binary imageBinary = imagesService.getImageData(image);
					bitmap = BitmapUtils.binaryToBitmap(imageBinary);
				} catch(ServiceException e) {
					logger.error("Error! There was a problem while fetching image series for group.", e);
				}
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			LoadedImage loadingImage = loadingImages.get(position);
			if(loadingImage != null) {
				loadingImage.isLoading = false;
				loadingImage.loadedBitmap = bitmap;

				if(fullscreenGallery.isDragging()) {
					logger.debug("Fullscreen is being dragged. Setting flag for new data.");
					hasNewData = true;
				} else {
					logger.debug("Fullscreen is not being dragged. Notifying data set changed immediately.");
					notifyDataSetChanged();
				}
			}
		}

	}

	// This private class simply wraps some supplemental data required
	// to the loading of an image in the fullscreen view
	private class LoadedImage {
		/**
		 * True from onPreExecute until the result is stored or the entry is trimmed; false with a
		 * null bitmap means the fetch gave nothing.
		 */
		public boolean isLoading;
		public Bitmap loadedBitmap;
	}

	/**
	 * This method is to be called when the adapter has finished its work for the time being
	 * and should release all resources so that they can be garbage collected.
	 */
	public void freeResources() {
		// The adapter stays usable afterward: since the cache is empty, getView would start fresh
		// fetches.
		cancelAllLoadingTasks();
		removeAllLoadedImages();
	}

}
