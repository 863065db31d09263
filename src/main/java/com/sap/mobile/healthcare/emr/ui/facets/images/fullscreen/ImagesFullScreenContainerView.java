/*
 * Gallery item layout that holds a loading spinner and a zoomable image view. loadSubviews looks
 * both up by id once, so the adapter's getView can reuse them on recycled items.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;

public class ImagesFullScreenContainerView extends RelativeLayout {

	private ProgressBar loadingIndicator;
	private TouchImageView imageView;

	public ImagesFullScreenContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImagesFullScreenContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImagesFullScreenContainerView(Context context) {
		super(context);
	}

	/**
	 * Must run after inflation; until then both getters return null.
	 */
	public void loadSubviews() {
		loadingIndicator = (ProgressBar) findViewById(R.id.fullscreenLoadingIndicator);
		imageView = (TouchImageView) findViewById(R.id.fullscreenImageView);
	}

	public ProgressBar getLoadingIndicator() {
		return loadingIndicator;
	}

	public TouchImageView getImageView() {
		return imageView;
	}

}
