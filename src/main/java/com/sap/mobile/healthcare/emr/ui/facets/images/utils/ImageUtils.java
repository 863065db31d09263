package com.sap.mobile.healthcare.emr.ui.facets.images.utils;

import android.graphics.Bitmap;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.images.Image;
import com.sap.mobile.healthcare.model.services.images.ImagesService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class ImageUtils
{
	
	private final static SAPLogger logger = SAPLogger.getCategoryLogger(ImageUtils.class);

	
	/**
	 * Requests an image's binary data, scaled down to the given values.
	 * <p/>
	 * This method is needed because the scale parameters of the image service only support
	 * one of width or height. Meaning we need to do a check of which dimension needs to be
	 * preserved.
	 * <p/>
	 * 
	 * @param imagesService
	 *            the imagesService to request the data from
	 * @param image
	 *            the image object
	 * @param maxAvailableWidthInPixels
	 *            maximum available width
	 * @param maxAvailableHeightInPixels
	 *            maximum available height
	 * @return the Image binary
	 * @throws ServiceException 
	 *             if the image data could not be requested
	 */
	public static Binary requestImageBinaryScaled(ImagesService imagesService, Image image, int maxAvailableWidthInPixels,
			int maxAvailableHeightInPixels) throws ServiceException {
		// A missing width or height counts as 0, so that dimension never exceeds its limit and is
		// never the one capped.
		int imageOriginalWidth = image.getWidth() != null ? image.getWidth() : 0;
		int imageOriginalHeight = image.getHeight() != null ? image.getHeight() : 0;

		float widthToHeightRatio = ((float) imageOriginalWidth) / ((float) imageOriginalHeight);
		boolean needsSizeAdaptation = false;
		float maxWidth = imageOriginalWidth;
		float maxHeight = imageOriginalHeight;
		// Each side is capped only when it exceeds its limit. A side that already fits keeps its
		// original size for the ratio test below.
		if (imageOriginalWidth > maxAvailableWidthInPixels) {
			maxWidth = maxAvailableWidthInPixels;
			needsSizeAdaptation = true;
		}
		if (imageOriginalHeight > maxAvailableHeightInPixels) {
			maxHeight = maxAvailableHeightInPixels;
			needsSizeAdaptation = true;
		}

		if (needsSizeAdaptation) {
			// The aspect ratio decides which single side to request. For a 2000x1000 image with an
			// 800x800 limit, the ratio is 2 and 800*2=1600>800, so width 800 is requested and the
			// height follows as 400. For a 1000x2000 image, 800*0.5=400 is not above 800, so
			// height 800 is requested.
			boolean needToScaleToKeepDimensions = imageOriginalHeight == 0 || maxHeight * widthToHeightRatio > maxWidth;
			if (needToScaleToKeepDimensions) {
				// Only one dimension is passed; the other is given as 0.
				return imagesService.getImageData(image, (int) maxWidth, 0);
			} else {
				return imagesService.getImageData(image, 0, (int) maxHeight);
			}
		} else {
			// The image fits in both dimensions, so it is requested unscaled.
			return imagesService.getImageData(image);
		}
	}
	
	/**
	 * Makes sure the bitmap given as input does not exceed the given maximum image dimensions.
	 * <p/>
	 * If it does, it will be scaled to the smallest maximum dimension.
	 * <p/>
	 * If the input bitmap conforms to the maximum dimensions, it will be returned unmodified.
	 * 
	 * @param inputBitmap
	 *            the input image.
	 * @param maxWidth
	 *            the maximum allowed image width
	 * @param maxHeight
	 *            the maximum allowed image height
	 * @return a bitmap with scale <b>&le;</b> to the maximum given dimensions<br>
	 *         If no rescaling was performed, returns the same object.
	 *         <p/>
	 *         If the input image is <code>null</code>, returns <code>null</code>.
	 */
	public static Bitmap ensureMaxDimensions(Bitmap inputBitmap, int maxWidth, int maxHeight)
	{
		Bitmap outputBitmap = null;
		if (inputBitmap == null)
		{
			outputBitmap = null;
		} else
		{
			int width = inputBitmap.getWidth();
			int height = inputBitmap.getHeight();
			boolean needToRescale = width > maxWidth || height > maxHeight;
			if (needToRescale) {
				
				logger.debug("Input image is larger than given maximum dimensions. Performing rescale.");

				float widthRatio = 1f;
				if (width > maxWidth) {
					widthRatio = ((float) maxWidth) / ((float) width);
				}
				float heightRatio = 1f;
				if (height > maxHeight) {
					heightRatio = ((float) maxHeight) / ((float) height);
				}
				// The smaller ratio is used for both sides, which keeps the aspect ratio. For
				// 1000x500 with a 400x400 limit, the ratios are 0.4 and 0.8, so the result is
				// 400x200.
				float scaleFactor = Math.min(widthRatio, heightRatio);
				// The int cast truncates, so the scaled sides never exceed the limits.
				int targetWidth = (int) (((float) width) * scaleFactor);
				int targetHeight = (int) (((float) height) * scaleFactor);
				// After this call the input bitmap is recycled. Callers must use only the returned
				// bitmap whenever a rescale happened.
				outputBitmap = Bitmap.createScaledBitmap(inputBitmap, targetWidth, targetHeight, false);
				
				// Explicitly recycle the old bitmap and run the garbage collector.
				//
				// Since we created a new one, there is no reason to keep the old one.
				// Releasing the bitmap here will allow the garbage collector to collect it right away,
				// keeping our max memory usage as low as possible. 
				inputBitmap.recycle();
				System.gc();
			} else
			{
				// The bitmap already fits, so the same instance is returned and it is not
				// recycled.
				outputBitmap = inputBitmap;
			}
		}
		return outputBitmap;
	}
}
