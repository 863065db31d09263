/*
 * Plays a list of server images as a timed slideshow inside an activity. A background buffer task
 * fetches scaled images into a shared PlaybackBuffer. It first probes a few images to measure load
 * latency, then preloads enough of them for the current speed. A background playback task takes
 * the next bitmap from that buffer, blocking on underrun until the buffer task signals new data.
 * It posts each bitmap through a UIUpdateHandler, which sets the image and writes the position
 * into the action bar title. The tasks, the buffer, the pause length and the shown bitmap live in
 * static fields, so they survive activity recreation and are released in onDestroy only after Back
 * or Up.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.playback;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.ClientImage;
import com.sap.mobile.healthcare.emr.ui.facets.images.utils.ImageUtils;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

public class ImagesPlaybackActivity extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesPlaybackActivity.class);

	ImageView playbackImageView;
	private SeekBar playbackSpeedController;

	private static final int BUFFER_PROGRESS_MAX = 100;
	private static final int PLAYBACK_SLEEPTIME_MAX = 2000;

	private static final int PLAYBACK_SLEEPTIME_MIN = 100;

	private static final int PLAYBACK_SLEEP_TIME_INC = 100;
	/**
	 * Number of seek bar steps: (2000 - 100) / 100 = 19, so progress 0 to 19 maps to a pause of
	 * 2000 down to 100 ms in onProgressChanged.
	 */
	private static final int SEEK_BAR_VALUE_MAX = (PLAYBACK_SLEEPTIME_MAX - PLAYBACK_SLEEPTIME_MIN) / PLAYBACK_SLEEP_TIME_INC;

	public static final int PLAYBACK_IMAGE_WIDTH = 600;

	public static final int PLAYBACK_IMAGE_HEIGHT = 600;

	/**
	 * Static so that a recreated activity, for example after rotation, finds the running tasks in
	 * onResume and reattaches to them instead of starting new ones.
	 */
	private static AsyncImagePlaybackTask imagePlaybackTask;
	private static AsyncBufferTask bufferTask;
	private static ProgressBar bufferProgressBar;

	/**
	 * Pause between images in milliseconds. It is written on the UI thread in onProgressChanged,
	 * read by the playback task under playbackSpeedMutex, and read by the buffer task to derive
	 * the playback rate.
	 */
	private static long currentPlaybackSleepTime;
	static RelativeLayout bufferProgressView;
	private static PlaybackBuffer playbackBuffer;
	/**
	 * Set only by Back or Up; onDestroy uses it to tell a real exit from a recreation, in which
	 * the static tasks must keep running.
	 */
	private boolean activityIsBeingLeft;
	/**
	 * Records that playback was running when the activity paused, so onResume resumes it; a
	 * slideshow the user paused leaves this false and stays paused.
	 */
	private static boolean wasRunningBefore;
	private static Bitmap currentlyDisplayedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.images_playback_main);
		// Views are bound here because onResume uses the image view and may start the tasks.
		initializeSubviews();
		initializePlaybackBuffer();
	}

	private void initializeSubviews() {
		playbackSpeedController = (SeekBar) this.findViewById(R.id.playbackSpeedController);
		playbackImageView = (ImageView) findViewById(R.id.playbackImageView);
		bufferProgressBar = (ProgressBar) findViewById(R.id.bufferProgressBar);
		bufferProgressView = (RelativeLayout) findViewById(R.id.bufferProgressView);

		bufferProgressBar.setMax(BUFFER_PROGRESS_MAX);
		bufferProgressView.setVisibility(View.GONE);

		playbackSpeedController.setMax(SEEK_BAR_VALUE_MAX);
		playbackSpeedController.setOnSeekBarChangeListener(this);
		// The listener is registered before the progress is set, so this change reaches
		// onProgressChanged and initializes the static pause (9 gives 2000 - 900 = 1100 ms) before
		// either task reads it.
		playbackSpeedController.setProgress(SEEK_BAR_VALUE_MAX / 2);

		// Clearing the static titles makes setupActionBar take the base title from the intent's
		// data object again.
		currentActionBarTitle = null;
		actionBarTitle = null;
	}

	public void initializePlaybackBuffer() {
		// Skipped when a buffer from an earlier instance still exists, so images already loaded
		// are kept across recreation.
		if (playbackBuffer == null) {

			ImagesPlaybackDataObject pdo = (ImagesPlaybackDataObject) this.getIntent().getSerializableExtra("images_playback_data_object");

			List<ClientImage> images = pdo.getImages();
			ImagesService imagesService = ImagesFacet.getImagesService();

			// These checks only log; a null list still reaches images.size() below, which then
			// throws a NullPointerException.
			if (images == null) {
				logger.error("Fatal Error! The images list for playback is null.");
			}
			if (imagesService == null) {
				logger.error("Fatal Error! The images service is null.");
			}

			int targetImageWidth = getTargetImageWidth();
			int targetImageHeight = getTargetImageHeight();

			// Capacity equals the image count, which the AsyncBufferTask constructor requires.
			playbackBuffer = new PlaybackBuffer(images.size(), imagesService, targetImageWidth, targetImageHeight);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		logger.debug("onPostCreate() called.");
		super.onPostCreate(savedInstanceState);
		setupActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (imagePlaybackTask != null) {
			logger.debug("ImagePlaybackTask was not null. Setting new UIUpdateHandler.");
			imagePlaybackTask.setUIUpdateHandler(new UIUpdateHandler(ImagesPlaybackActivity.this));
			// The new activity's image view starts blank, so the last shown bitmap is restored
			// from the static field.
			playbackImageView.setImageBitmap(currentlyDisplayedBitmap);

			if (wasRunningBefore) {
				imagePlaybackTask.resumePlayback();
				wasRunningBefore = false;
			}
		} else {
			// Buffering starts first; the playback task blocks in getNextImage until the buffer
			// task signals that data is available.
			startBuffering();
			startPlayback();
		}

		// Refreshes the menu so onPrepareOptionsMenu can set the play or pause icon for the
		// current state.
		invalidateOptionsMenu();
	}

	@Override
	protected void onPause() {
		// Only a running slideshow is flagged, so a slideshow the user paused is not resumed
		// automatically.
		if (imagePlaybackTask != null && imagePlaybackTask.isPlaying()) {
			logger.debug("Pausing playback since activity is being paused.");
			wasRunningBefore = true;
			imagePlaybackTask.pausePlayback();
		}

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		activityIsBeingLeft = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (activityIsBeingLeft) {
			logger.debug("On Destroy was called WITHOUT prior rotation. Stopping tasks for playback and buffering, since we are leaving the activity.");
			if (imagePlaybackTask != null) {
				imagePlaybackTask.stopPlayback();
				// stopPlayback has already set the stop flag and woken any wait, so the playback
				// loop can end on its own.
				imagePlaybackTask.cancel(false);
				imagePlaybackTask = null;
			}
			if (bufferTask != null) {
				bufferTask.cancel(true);
				bufferTask = null;
			}

			// The buffer and the displayed bitmap are held in static fields that
			// outlive the activity, so they are released explicitly here.
			playbackBuffer = null;

			currentlyDisplayedBitmap = null;

			wasRunningBefore = false;
		}

		logger.debug("On Destroy called.");
		super.onDestroy();
	}

	/**
	 * Clamps the facet's maximum width into 1..600: a width of 0 or less gives 600, 1024 gives
	 * 600, and 480 stays 480.
	 */
	private int getTargetImageWidth() {
		int targetImageWidth = ImagesFacet.getMaximumImageWidth();
		if (targetImageWidth <= 0) {
			targetImageWidth = PLAYBACK_IMAGE_WIDTH;
		}
		if (targetImageWidth > PLAYBACK_IMAGE_WIDTH) {
			targetImageWidth = PLAYBACK_IMAGE_WIDTH;
		}
		return targetImageWidth;
	}

	/**
	 * Same clamp as the width, bounded by PLAYBACK_IMAGE_HEIGHT.
	 */
	private int getTargetImageHeight() {
		int targetImageHeight = ImagesFacet.getMaximumImageHeight();
		if (targetImageHeight <= 0) {
			targetImageHeight = PLAYBACK_IMAGE_HEIGHT;
		}
		if (targetImageHeight > PLAYBACK_IMAGE_HEIGHT) {
			targetImageHeight = PLAYBACK_IMAGE_HEIGHT;
		}

		return targetImageHeight;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.image_playback_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The start item toggles through the task's states. With no task it starts buffering and
		// playback; stopped starts a new playback task on the existing buffer; playing pauses;
		// paused resumes.
		if (item.getItemId() == R.id.images_playback_start) {

			if (imagePlaybackTask == null) {
				startBuffering();
				startPlayback();
			} else if (imagePlaybackTask.isStopped()) {
				startPlayback();
			} else if (imagePlaybackTask.isPlaying()) {
				pausePlayback();
			} else if (imagePlaybackTask.isPaused()) {
				resumePlayback();
			}
		} else if (item.getItemId() == R.id.images_playback_stop) {
			stopPlayback();
		} else if (item.getItemId() == android.R.id.home) {
			// Up Button has been pressed
			activityIsBeingLeft = true;
			// The flag makes onDestroy release the static tasks, buffer and bitmap.
			finish();
		}

		invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}

	private void startBuffering() {
		// Reads the same intent extra that initializePlaybackBuffer used, so the list size matches
		// the buffer capacity checked by AsyncBufferTask.
		ImagesPlaybackDataObject pdo = (ImagesPlaybackDataObject) this.getIntent().getSerializableExtra("images_playback_data_object");
		ImagesService imagesService = ImagesFacet.getImagesService();
		List<ClientImage> images = pdo.getImages();

		int targetImageWidth = getTargetImageWidth();
		int targetImageHeight = getTargetImageHeight();

		logger.debug("Target Image Width:  " + targetImageWidth);
		logger.debug("Target Image Height: " + targetImageHeight);

		bufferTask = new AsyncBufferTask(playbackBuffer, images, imagesService, targetImageWidth, targetImageHeight);
		bufferTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
	}

	private void startPlayback() {
		logger.debug("Starting Playback...");
		UIUpdateHandler uiUpdateHandler = new UIUpdateHandler(this);

		// A new task is created on each start. Its doInBackground clears the stop flag and resets
		// the playout index, so playback begins at the first image.
		imagePlaybackTask = new AsyncImagePlaybackTask(playbackBuffer, uiUpdateHandler);
		imagePlaybackTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
	}

	private void pausePlayback() {
		logger.debug("Pausing Playback...");
		imagePlaybackTask.pausePlayback();
	}

	private void resumePlayback() {
		logger.debug("Resuming Playback...");
		imagePlaybackTask.resumePlayback();
	}

	private void stopPlayback() {
		logger.debug("Stopping Playback...");
		if (imagePlaybackTask != null) {
			imagePlaybackTask.stopPlayback();
		}

		// After a stop, the view shows the first image: the index is reset to 0 and that image is
		// decoded here on the UI thread.
		playbackBuffer.resetPlayoutIndex();
		int currentPlayoutIndex = playbackBuffer.getCurrentPlayoutIndex();
		currentlyDisplayedBitmap = playbackBuffer.getBitmapForIndex(currentPlayoutIndex);
		playbackImageView.setImageBitmap(currentlyDisplayedBitmap);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Only these two states set the icon here.
		if (imagePlaybackTask == null) {
			menu.findItem(R.id.images_playback_start).setIcon(R.drawable.slideshow_play);
		} else if (imagePlaybackTask.isPlaying()) {
			menu.findItem(R.id.images_playback_start).setIcon(R.drawable.slideshow_pause);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	static ActionBar actionBar;
	static CharSequence actionBarTitle;
	static String currentActionBarTitle;

	private void setupActionBar() {
		BrandingManager brandingManager = ImagesFacet.getBrandingManager();
		// Stored statically because UIUpdateHandler writes the position into this action bar's
		// title.
		actionBar = this.getActionBar();
		actionBar.setBackgroundDrawable(brandingManager.getActionBarDrawable());
		actionBar.setDisplayHomeAsUpEnabled(true);

		if (currentActionBarTitle != null) {
			actionBar.setTitle(currentActionBarTitle);
		} else {
			ImagesPlaybackDataObject pdo = (ImagesPlaybackDataObject) this.getIntent().getSerializableExtra("images_playback_data_object");
			actionBar.setTitle(pdo.getTitle());
			// Keeps the base title, to which UIUpdateHandler appends the playback position.
			actionBarTitle = actionBar.getTitle();
		}
	}

	/**
	 * An Async Task that retrieves a sequence of images from the server and stores them in a playback buffer.
	 */
	final static class AsyncBufferTask extends PooledAsyncTask<Void, Integer, Void> {
		/**
		 * Probe size: bufferImagesAndMeasureMaximumLatency runs while its count is at most this
		 * value, so it loads up to six images.
		 */
		private static final int N_PROBING_IMAGES = 5;
		private static final SAPLogger logger = SAPLogger.getCategoryLogger(AsyncBufferTask.class);

		private List<ClientImage> images;
		private ImagesService imagesService;
		private PlaybackBuffer playbackBuffer;
		private final int maxWidth;
		private final int maxHeight;

		/**
		 * Constructor
		 * 
		 * @param playbackBuffer
		 *            A playback buffer of specific capacity to store the images.
		 * @param images
		 *            The list of images to be retrieved and stored in the buffer.
		 * @param imagesService
		 *            The images service that will perform the retrieval of the images from the server.
		 */
		public AsyncBufferTask(PlaybackBuffer playbackBuffer, List<ClientImage> images, ImagesService imagesService, int imageWidth, int imageHeight) {
			if (playbackBuffer == null) {
				throw new IllegalArgumentException("Playbacke Buffer must not be null.");
			}
			if (images == null) {
				throw new IllegalArgumentException("List of images to buffer must not be null.");
			}
			if (imagesService == null) {
				throw new IllegalArgumentException("Image Service must not be null.");
			}
			// isCompletelyFilled and the playout wrap both compare against the capacity, so the
			// capacity must equal the number of images to load.
			if (images.size() != playbackBuffer.getCapacity()) {
				throw new IllegalArgumentException(
						"Playback Buffer capacity is different from images list size. The playback buffer needs to have the exact same capacity as the size of the images.");
			}

			this.playbackBuffer = playbackBuffer;
			this.images = images;
			this.imagesService = imagesService;
			this.maxWidth = imageWidth;
			this.maxHeight = imageHeight;
		}

		/**
		 * Loads images in order from the start index, timing each request with wall-clock
		 * milliseconds, and returns the largest time seen. A failed request is left out of the
		 * maximum, but its image is still added to the buffer. The scaled binary that is fetched
		 * is not kept; getBitmapForIndex requests it again at playout.
		 */
		private long bufferImagesAndMeasureMaximumLatency(int numberOfImagesToProbe, List<ClientImage> images, int indexToStartBufferingFrom) {
			long maxLatency = 0;
			int imagesSize = images.size();

			for (int numberOfProbedImages = 0, i = indexToStartBufferingFrom; (numberOfProbedImages <= numberOfImagesToProbe) && (i < imagesSize); numberOfProbedImages++, i++) {
				ClientImage clientImage = images.get(i);
				Image image = clientImage.getImage();

				try {
					long startTime = Calendar.getInstance().getTimeInMillis();
					ImageUtils.requestImageBinaryScaled(imagesService, image, this.maxWidth, this.maxHeight);
					long endTime = Calendar.getInstance().getTimeInMillis();
					long loadingLatency = endTime - startTime;

					if (loadingLatency > maxLatency) {
						maxLatency = loadingLatency;
					}
				} catch (ServiceException e) {
					logger.error("Error! There was an error buffering an image. "
							+ "The loading time for the erroneous image will not be consulted for network latency estimation. " + "This may flaw the buffer algorithm.");
				}

				playbackBuffer.addImage(image);
				// Progress is relative to the whole list: at i = 2 of 10 images it is (3 / 10) *
				// 100 = 30.
				publishProgress((int) (((i + 1.0f) / (float) imagesSize) * 100.0f));
			}

			return maxLatency;
		}

		/**
		 * Returns true only when every image is in the buffer, meaning the caller has nothing left
		 * to load. It probes from the given index, then tops the buffer up to a preload size
		 * derived from the playback rate and the worst probe latency.
		 */
		private boolean performBuffering(int indexToStartBufferingFrom) {

			boolean result = false;

			// A start index past the end means the earlier loops already reached the last image.
			if (indexToStartBufferingFrom >= images.size()) {

				result = true;
			} else {

				long measuredLoadingLatency = bufferImagesAndMeasureMaximumLatency(N_PROBING_IMAGES, images, indexToStartBufferingFrom);
				boolean allImagesAlreadyBuffered = playbackBuffer.isCompletelyFilled();

				if (allImagesAlreadyBuffered) {

					// The probe alone filled the buffer, so waiting playback is woken and the
					// progress view is completed.
					playbackBuffer.notifyDataAvailable();
					publishProgress(BUFFER_PROGRESS_MAX);
					result = true;
					// The playback task might have waited for the data to be available. This takes care of this situation.

				} else {

					// Calculate the preload buffer size
					float currentPlaybackRate = 1000.0f / ImagesPlaybackActivity.currentPlaybackSleepTime;
					float measuredLoadingLatencyInSeconds = measuredLoadingLatency / 1000.0f;
					// Example: a 1100 ms pause gives about 0.909 images per second; with a worst
					// latency of 2500 ms, 0.909 * 2.5 is about 2.27, which rounds up to 3 images.
					int preloadBufferSize = (int) FloatMath.ceil(currentPlaybackRate * measuredLoadingLatencyInSeconds);

					if (logger.isLoggable(Level.FINE)) {
						logger.debug("Current Playback Rate (images/sec): " + currentPlaybackRate);
						logger.debug("Maximum Loading Latency (sec):      " + measuredLoadingLatencyInSeconds);
						logger.debug("Calculated Preload Buffer Size:     " + preloadBufferSize);
					}

					// The preload size cannot exceed the number of images.
					if (preloadBufferSize > images.size()) {
						preloadBufferSize = images.size();
					}

					// Start buffering
					if (playbackBuffer.size() < preloadBufferSize) {
						int resumeBufferingIndex = playbackBuffer.size();
						int numberOfLoadedImages = resumeBufferingIndex + 1;
						// Example: with 6 images buffered and a preload of 10, loading resumes at
						// index 6, numberOfLoadedImages is 7, and 3 images are loaded (indices 6
						// to 8).
						int numberOfRemainingImagesToBuffer = preloadBufferSize - numberOfLoadedImages;

						for (int i = 0; i < numberOfRemainingImagesToBuffer; i++) {
							ClientImage clientImage = images.get(resumeBufferingIndex + i);
							Image image = clientImage.getImage();

							try {
								ImageUtils.requestImageBinaryScaled(imagesService, image, this.maxWidth, this.maxHeight);
							} catch (ServiceException e) {
								logger.error("Error! There was an error while buffering an image. " + "At playout this image may be null. Image: " + image);
							}

							playbackBuffer.addImage(image);
							publishProgress((int) (((float) numberOfLoadedImages / (float) preloadBufferSize) * 100.0f));
						}

						// Wakes playback that is blocked in getNextImage, then completes the
						// progress bar so it fades out.
						playbackBuffer.notifyDataAvailable();
						publishProgress(BUFFER_PROGRESS_MAX);
						return playbackBuffer.size() == images.size();

					} else {

						// Enough images are already buffered. notifyDataAvailable() is still called, since the
						// playback task may already be waiting for data.
						playbackBuffer.notifyDataAvailable();
						publishProgress(BUFFER_PROGRESS_MAX);
						return (playbackBuffer.size() == images.size());
					}

				}
			}

			return result;
		}

		/**
		 * Buffers an initial set of images, then loads the remaining ones, re-buffering whenever the playback task has run out of data.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			// Initial pass from index 0: probe, measure, then preload.
			boolean allImagesLoaded = performBuffering(0);

			if (!allImagesLoaded) {
				// Continues from the buffer size. Null images are never added, so the size counts
				// only non-null images.
				for (int i = playbackBuffer.size(); i < images.size(); i++) {
					ClientImage clientImage = images.get(i);
					Image image = clientImage.getImage();

					try {
						ImageUtils.requestImageBinaryScaled(imagesService, image, this.maxWidth, this.maxHeight);
					} catch (ServiceException e) {
						logger.error("Error! There was an error while buffering an image. " + "At playout this image may be null. Image: " + image);
					}

					// addImage returns the underrun flag, which getNextImage sets when playback
					// has caught up with the loaded images.
					boolean bufferUnderrunDetected = playbackBuffer.addImage(image);

					if (bufferUnderrunDetected) {
						// On underrun, latency is measured again and a larger preload is built
						// from the next index before playback continues.
						boolean allImagesLoadedBySecondBuffering = performBuffering(i + 1);
						if (allImagesLoadedBySecondBuffering) {
							logger.debug("All Images Loaded...");
							return null;
						}
						// Realigns the loop with the buffer after the extra loading; the loop
						// increment then moves it to the first image not yet loaded.
						i = playbackBuffer.size() - 1;
					}

					// Wakes playback after every image, so a waiting playback task can continue as
					// soon as its image arrives.
					playbackBuffer.notifyDataAvailable();
				}

				logger.debug("All Images Loaded...");
			} else {
				logger.debug("All Images Loaded...");
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

			// Runs on the UI thread. It uses the static progress views, so it updates whichever
			// activity instance bound them last.
			if (bufferProgressView.getVisibility() == View.GONE || bufferProgressView.getVisibility() == View.INVISIBLE) {
				bufferProgressView.setVisibility(View.VISIBLE);
			}

			bufferProgressBar.setProgress(values[0]);

			// At 100 percent the bar fades out.
			if (values[0] == BUFFER_PROGRESS_MAX) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(100.0f, 0.0f);
				alphaAnimation.setDuration(200);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Hides the view and resets its alpha, so the next buffering pass makes it
						// visible again.
						bufferProgressView.setVisibility(View.GONE);
						bufferProgressView.setAlpha(100.0f);
					}
				});
				bufferProgressBar.startAnimation(alphaAnimation);
			}
		}
	}

	/**
	 * Holds Image references in load order and decodes bitmaps on demand at playout. Its monitor
	 * is shared by both tasks: getNextImage waits on it when playback has caught up, and
	 * notifyDataAvailable wakes it.
	 */
	private static final class PlaybackBuffer {
		private ArrayList<Image> buffer;
		private int capacity;
		private int currentPlayoutIndex;
		private ImagesService imagesService;

		/**
		 * True while playback waits for an image not yet loaded; only notifyDataAvailable clears
		 * it.
		 */
		private boolean isBufferUnderrunDetected;
		private int maxWidth;
		private int maxHeight;
		/**
		 * The larger of the two bounds, passed to the bitmap decoder.
		 */
		private int maxDimensions;

		public PlaybackBuffer(int capacity, ImagesService imagesService, int maxWidth, int maxHeight) {
			this.buffer = new ArrayList<Image>(capacity);
			this.imagesService = imagesService;
			this.capacity = capacity;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.maxDimensions = Math.max(maxWidth, maxHeight);
		}

		public synchronized boolean isCompletelyFilled() {
			return (buffer.size() == capacity);
		}

		/**
		 * Null images are not stored. The return value lets the caller detect an underrun after
		 * every add.
		 */
		public synchronized boolean addImage(Image image) {
			if (image != null) {
				buffer.add(image);
			}
			return isBufferUnderrunDetected;
		}

		public synchronized boolean addImages(List<Image> images) {
			if (images != null) {
				buffer.addAll(images);
			}
			return isBufferUnderrunDetected;
		}

		public synchronized Bitmap getNextImage() {
			Bitmap nextBitmap;
			// The playout index wraps at capacity so the slideshow loops: with 10 images, index 10
			// becomes 0.
			if (currentPlayoutIndex >= capacity) {
				currentPlayoutIndex = 0;
			}

			if (currentPlayoutIndex >= buffer.size()) {

				isBufferUnderrunDetected = true;
				// wait releases the monitor so the buffer task can call addImage and
				// notifyDataAvailable. The loop repeats until the flag is cleared, so a spurious
				// wakeup does not end the wait.
				while (isBufferUnderrunDetected) {
					try {
						wait();
					} catch (InterruptedException e) {
						logger.error("Error! Got interrupted while waiting for data.");
					}
				}

				// If the index is still beyond the loaded images, getBitmapForIndex returns null.
				nextBitmap = getBitmapForIndex(currentPlayoutIndex);
				currentPlayoutIndex++;
			} else {

				nextBitmap = getBitmapForIndex(currentPlayoutIndex);
				currentPlayoutIndex++;
			}

			return nextBitmap;
		}

		public synchronized void resetPlayoutIndex() {
			currentPlayoutIndex = 0;
		}

		public synchronized int getCurrentPlayoutIndex() {
			return currentPlayoutIndex;
		}

		public synchronized int getCapacity() {
			return capacity;
		}

		public synchronized int size() {
			return buffer.size();
		}

		public synchronized void notifyDataAvailable() {
			isBufferUnderrunDetected = false;
			notifyAll();
		}

		/**
		 * Requests the scaled binary again and decodes it. It returns null for an index outside
		 * the loaded range, for missing data, or on a service error.
		 */
		public Bitmap getBitmapForIndex(int index) {
			Bitmap bitmap = null;

			if (index >= 0 && index < buffer.size()) {
				try {
					Image image = buffer.get(index);
					Binary imageData = ImageUtils.requestImageBinaryScaled(imagesService, image, maxWidth, maxHeight);

					if (imageData == null) {
						logger.error("Error! Image data is null. Returning null bitmap.");
					} else {
						byte[] byteData = imageData.getData();

						if (byteData == null) {
							logger.error("Error! Image binary data is null. Returning null bitmap.");
						} else {
							bitmap = BitmapUtils.binaryToBitmap(imageData, null, maxDimensions);
						}
					}
				} catch (ServiceException e) {
					logger.error("Error! There was a problem fetching the data for a given image. Returning null bitmap.", e);
				}
			}

			return bitmap;
		}
	}

	private final static class AsyncImagePlaybackTask extends PooledAsyncTask<Void, Void, Void> {

		private static final SAPLogger logger = SAPLogger.getCategoryLogger(AsyncImagePlaybackTask.class);
		private UIUpdateHandler uiUpdateHandler;
		private PlaybackBuffer playbackBuffer;

		/**
		 * Both flags are guarded by the task's own monitor, which also serves as the pause wait
		 * object.
		 */
		private boolean paused;
		private boolean stopped;

		/**
		 * Incremented in the constructor and decremented in finalize, and used only for logging.
		 */
		private static int instanceCounter = 0;

		public AsyncImagePlaybackTask(PlaybackBuffer playbackBuffer, UIUpdateHandler handler) {
			this.uiUpdateHandler = handler;
			this.playbackBuffer = playbackBuffer;
			AsyncImagePlaybackTask.instanceCounter++;

			logger.debug("Currently, there are " + AsyncImagePlaybackTask.instanceCounter + " playback tasks in memory.");
		}

		@Override
		public void finalize() {
			AsyncImagePlaybackTask.instanceCounter--;
			logger.debug("Removing playback task from memory. InstanceCounter: " + AsyncImagePlaybackTask.instanceCounter + ".");
		}

		/**
		 * Lets a recreated activity receive the updates of an already running task.
		 */
		public synchronized void setUIUpdateHandler(UIUpdateHandler handler) {
			this.uiUpdateHandler = handler;
		}

		public synchronized boolean isPlaying() {
			// True while neither paused nor stopped, including before doInBackground has started.
			return !(paused || stopped);
		}

		public synchronized void pausePlayback() {
			this.paused = true;
		}

		public synchronized boolean isPaused() {
			return this.paused;
		}

		public synchronized void resumePlayback() {
			this.paused = false;
			notifyAll();
		}

		public synchronized void stopPlayback() {
			this.stopped = true;
			// Clearing the pause flag lets the pause loop in doInBackground exit, so the stop
			// check that follows ends the task.
			this.paused = false;
			notifyAll();
		}

		private synchronized void waitForUserToResumeOrStopPlayback() throws InterruptedException {
			// wait releases the monitor until resumePlayback or stopPlayback calls notifyAll.
			// Callers loop on isPaused to handle early wakeups.
			wait();
		}

		public synchronized boolean isStopped() {
			return stopped;
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Playback always starts from the first image; the stop flag is cleared here rather
			// than in the constructor.
			stopped = false;
			playbackBuffer.resetPlayoutIndex();

			while (!isStopped()) {
				try {

					// Wait while playback is paused until it is resumed or stopped
					while (this.isPaused()) {
						try {
							logger.debug("Playback Task is paused. Waiting...");
							waitForUserToResumeOrStopPlayback();
						} catch (InterruptedException e) {
							logger.warn("Warning! Caught an interrupted exception while waiting for resumed playback.");
						}
					}

					// Playback has been stopped
					if (isStopped()) {
						logger.debug("Playback Task is stopped. Gracefully stopping task.");
						return null;
					}

					// May block until the buffer has data for the next image
					Bitmap bitmap = playbackBuffer.getNextImage();

					// The playback may have been stopped or paused during the call to PlaybackBuffer.getNextImage().
					// We have to test for this again.
					while (this.isPaused()) {
						try {
							logger.debug("Playback Task is paused. Waiting...");
							waitForUserToResumeOrStopPlayback();
						} catch (InterruptedException e) {
							logger.warn("Warning! Caught an interrupted exception while waiting for resumed playback.");
						}
					}

					// Playback has been stopped
					if (isStopped()) {
						logger.debug("Playback Task is stopped. Gracefully stopping task.");
						return null;
					}

					// The index was already advanced by getNextImage, so it is 1-based: after
					// image 0 is shown, the title reads "1 of 10".
					int currentIndex = playbackBuffer.getCurrentPlayoutIndex();
					int capacity = playbackBuffer.getCapacity();
					logger.debug("Slideshow: Updating UI with new Bitmap...");

					// A null bitmap means the image could not be loaded. It is still passed to the UI
					// so that the shown index keeps advancing.
					if (bitmap != null) {
						uiUpdateHandler.updateUI(bitmap, currentIndex, capacity);
					} else {
						logger.error("Error! The bitmap returned from the buffer was null. Most likely there was a server error. Not displaying bitmap.");
						uiUpdateHandler.updateUI(bitmap, currentIndex, capacity);
					}

					long sleepTime;
					// The pause is read under the same mutex that onProgressChanged writes with; a
					// speed change takes effect at the next sleep.
					synchronized (playbackSpeedMutex) {
						sleepTime = currentPlaybackSleepTime;
					}
					Thread.sleep(sleepTime);

				} catch (InterruptedException e) {
					// An interruption only skips the rest of the sleep; the loop then checks the
					// stop flag again.
					logger.error("Error! There was an interruption while sleeping during playback of images.", e);
				}
			}

			return null;
		}
	}

	/**
	 * A Handler posts to the thread that created it. Every instance here is created on the UI
	 * thread, in onResume or from menu handling.
	 */
	final static class UIUpdateHandler extends Handler {
		private static final String SEPARATOR = "  |  ";
		private static final String SPACE = " ";

		String localizedOfLabel;
		ImagesPlaybackActivity imagesPlaybackActivity;

		public UIUpdateHandler(ImagesPlaybackActivity imagesPlaybactActivity) {
			this.imagesPlaybackActivity = imagesPlaybactActivity;
		}

		public void updateUI(final Bitmap bm, final int index, final int total) {
			// updateUI is called from the playback task's background thread; post moves the view
			// and title changes onto the handler's thread.
			post(new Runnable() {

				@Override
				public void run() {
					// The label is loaded once and cached for the handler's lifetime.
					if (localizedOfLabel == null) {
						localizedOfLabel = imagesPlaybackActivity.getString(R.string.images_playback_of_total);
					}

					imagesPlaybackActivity.playbackImageView.setImageBitmap(bm);
					if (bm != null) {
						// The previous bitmap is recycled only once the new one is on screen, so no
						// draw meets a recycled bitmap. The static field always holds the one
						// onResume restores after recreation.
						if (currentlyDisplayedBitmap != null) {
							currentlyDisplayedBitmap.recycle();
						}
						currentlyDisplayedBitmap = bm;
					}
					// Example: with base title "Series", index 3, label "of" and total 10, this
					// gives "Series  |  3 of 10". The result is kept in the static field so
					// setupActionBar can reuse it.
					currentActionBarTitle = String.valueOf(actionBarTitle) + "  |  " + (index) + " " + localizedOfLabel + " " + total;
					actionBar.setTitle(currentActionBarTitle);
				}
			});
		}
	}

	/**
	 * Guards currentPlaybackSleepTime between the UI thread and the playback task.
	 */
	private static Object playbackSpeedMutex = new Object();

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		synchronized (playbackSpeedMutex) {
			// Example: progress 0 gives 2000 ms, 9 gives 1100 ms, and 19 gives 100 ms.
			currentPlaybackSleepTime = PLAYBACK_SLEEPTIME_MAX - (progress * PLAYBACK_SLEEP_TIME_INC);
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.debug("Changed Playback Speed to: " + progress);
			logger.debug("Current Playback Speed:    " + currentPlaybackSleepTime);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
