/*
 * One page of the compare view. onCreateView inflates the item layout and sets the title from the
 * client image number and the series timestamp. The detail text comes from the group title, or
 * from the series description when there is no group. It then starts a pooled task that asks the
 * images service for the image data and turns it into a bitmap. A spinner stands in for the image
 * view during the fetch. The image view is exposed so the activity can link the two visible pages.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.emr.ui.facets.images.helper.TouchImageView;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

@SuppressLint("ValidFragment")
public class ImagesCompareFragment 
extends 	Fragment {
	
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(ImagesCompareFragment.class);
	
	private TouchImageView clientImageView = null;
	private ProgressBar spinner = null;
	
	private Bitmap currentImage = null;
	
	private TextView titleTextView = null;
	private TextView detailTextView = null;
	
	private ImagesCompareItem imagesCompareItem = null;
	
	/**
	 * onCreateView reads imagesCompareItem, which only the one-argument constructor sets.
	 */
	public ImagesCompareFragment() {
		logger.debug("Constructing empty Fragment!");
		// Retaining the instance keeps the item field across configuration changes.
		setRetainInstance(true);
	}

	public ImagesCompareFragment(ImagesCompareItem imagesCompareItem) {
		this.imagesCompareItem = imagesCompareItem;

		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("creating Fragment view");

		View v = new View(getActivity());
		
		v = inflater.inflate(R.layout.images_compare_item, container, false);

		// clientImageView stays null until this runs, so getClientImageView returns null for a
		// fragment whose view is not yet created.
		this.clientImageView = (TouchImageView) v.findViewById(R.id.compare_imageview);
		this.spinner = (ProgressBar) v.findViewById(R.id.compare_image_progressbar);

		this.titleTextView = (TextView) v.findViewById(R.id.fragment_item_title_text);
		this.detailTextView = (TextView) v.findViewById(R.id.fragment_item_detail_text);
		
		int imageNumber = this.imagesCompareItem.getClientImage().getNumber();
		String imageTimestamp = this.imagesCompareItem.getImageSeriesTimestamp();

		// For example, image number 3 with no series timestamp gives "# 3 - ", because
		// getImageSeriesTimestamp returns an empty string.
		this.titleTextView.setText("# " + imageNumber + " - " + imageTimestamp);
		
		// A group, when present, takes precedence over the series description.
		if (this.imagesCompareItem.getImageGroup() == null) {
			this.detailTextView.setText(this.imagesCompareItem.getImageSeries().getDescription());
		} else {
			this.detailTextView.setText(this.imagesCompareItem.getImageGroup().getTitle());
		}
		
		AsyncImageFetchingTask asyncImageFetchTask = new AsyncImageFetchingTask();
		
		// A new fetch starts each time the view is created, so a recreated view loads its image
		// again.
		asyncImageFetchTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), this.imagesCompareItem.getClientImage().getImage());
		
		return v;
	}

	public TouchImageView getClientImageView() {
		return this.clientImageView;
	}
	
	private final class AsyncImageFetchingTask extends PooledAsyncTask<Image, Void, Bitmap> {

		@Override
		protected void onPreExecute() {

			// The spinner stays visible and the image view stays hidden until onPostExecute swaps
			// them.
			ImagesCompareFragment.this.spinner.setVisibility(View.VISIBLE);
			ImagesCompareFragment.this.clientImageView.setVisibility(View.GONE);

			if (ImagesCompareFragment.this.currentImage != null) {
				ImagesCompareFragment.this.clientImageView.setImageBitmap(null);
				ImagesCompareFragment.this.currentImage.recycle();
				ImagesCompareFragment.this.currentImage = null;
			}
		}

		@Override
		protected Bitmap doInBackground(Image... images) {
			Bitmap bitmap = null;

			try {
				// Only the first argument is used; the task is started with exactly one image.
				Image image = images[0];

				ImagesService imagesService = ImagesFacet.getImagesService();
				Binary imageBinary = imagesService.getImageData(image);

				bitmap = BitmapUtils.binaryToBitmap(imageBinary);
			} catch (ServiceException e) {
				logger.error("Error! There was a problem while fetching the image", e);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs for a failed fetch too, so the image view is shown with a null bitmap and no
			// image.
			ImagesCompareFragment.this.spinner.setVisibility(View.GONE);
			ImagesCompareFragment.this.clientImageView.setVisibility(View.VISIBLE);
			ImagesCompareFragment.this.clientImageView.setImageBitmap(bitmap);
		}
	}
}
