/*
 * Gallery that switches full-screen images by swiping but gives way when the selected image is
 * zoomed. It records from intercepted touch events whether a drag is in progress, which the
 * adapter reads to defer refreshes mid-drag. It also routes those events through its own gesture
 * detector to catch double taps. Scrolls and flings are ignored while the selected image is
 * zoomed, and a double tap resets that image's zoom.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;
import com.sap.mobile.healthcare.util.logging.PerformanceLogger;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class ImagesFullScreenViewGallery extends Gallery implements OnDoubleTapListener {

	private final static SAPLogger logger = SAPLogger.getCategoryLogger(ImagesFullScreenViewGallery.class);

	/**
	 * Built with this gallery as its gesture listener, since Gallery implements OnGestureListener,
	 * and with this gallery as double-tap listener.
	 */
	private GestureDetector galleryGestureDetector;
	private boolean dragging;

	public ImagesFullScreenViewGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}

	public ImagesFullScreenViewGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	public ImagesFullScreenViewGallery(Context context) {
		super(context);
		initialise();
	}

	private void initialise() {
		galleryGestureDetector = new GestureDetector(this);
		galleryGestureDetector.setOnDoubleTapListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Only ACTION_MOVE sets the flag; ACTION_UP and ACTION_POINTER_UP clear it.
		switch(ev.getAction()) {
			case MotionEvent.ACTION_UP:
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				logger.debug("Dragging...!");
				dragging = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				dragging = false;
				break;
		}

		// Feeding intercepted events to this detector is how onDoubleTap gets called here; the
		// return value still comes from Gallery's own interception.
		galleryGestureDetector.onTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		logger.debug("On Scroll fired...");
		View view = getSelectedView();
		if(view instanceof ImagesFullScreenContainerView) {
			ImagesFullScreenContainerView selectedGalleryItem = (ImagesFullScreenContainerView) view;
			TouchImageView selectedImageView = selectedGalleryItem.getImageView();
			// Returning true consumes the scroll, so the gallery does not move while the image is
			// zoomed.
			if(selectedImageView.isZoomed()) {
				logger.debug("Image View Zoomed. Ignoring onScroll.");
				return true;
			}
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {

		logger.debug("DoubleTap fired...");
		View view = getSelectedView();
		if(view instanceof ImagesFullScreenContainerView) {
			ImagesFullScreenContainerView selectedGalleryItem = (ImagesFullScreenContainerView) view;
			TouchImageView selectedImageView = selectedGalleryItem.getImageView();
			// Applies whether or not the image is zoomed, and always reports the tap as handled.
			selectedImageView.resetZoom();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// The performance step starts before the zoom check, so it also begins when a zoomed image
		// blocks the fling.
		PerformanceLogger.getInstance().startInteractionStep("Image Fullscreen Switch");

		logger.debug("On Fling fired...");
		View view = getSelectedView();
		if(view instanceof ImagesFullScreenContainerView) {
			ImagesFullScreenContainerView selectedGalleryItem = (ImagesFullScreenContainerView) view;
			TouchImageView selectedImageView = selectedGalleryItem.getImageView();
			if(selectedImageView.isZoomed()) {
				logger.debug("Image View Zoomed. Ignoring onFling.");
				return true;
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	/**
	 * Read by the adapter's fetch task when a result arrives, to choose between refreshing now and
	 * deferring the refresh.
	 */
	public boolean isDragging() {
		return dragging;
	}

}
