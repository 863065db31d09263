package com.sap.mobile.healthcare.suite.commons;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.capture.photo.activity.CameraActivity;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.commons.utils.PatientUtil;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A utility class for handling the taking of pictures and cropping/scaling of the taken bitmaps.
 */
public class PictureTaker {

	/**
	 * Request code the host activity must pass back to onActivityResult for the photo to be
	 * processed.
	 */
	public static final int REQUEST_CODE_TAKE_PHOTO = 1;
	
	private Model model; 
	private Activity activity;
	private ClientPatient patient;	

	private Paint paint;

	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(PictureTaker.class);
	
	/**
	 * default constructor for taking pictures
	 * 
	 * @param model
	 * @param patient
	 * @param activity
	 */
	public PictureTaker(Model model, ClientPatient patient, Activity activity) {
		this.model = model;
		this.activity = activity;
		this.patient = patient;
		
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
	}

	/**
	 * Takes a photo by navigating to the camera activity. The result is processed in
	 * onActivityResult, which calls onPatientImageCaptured with the scaled and cropped image.
	 */
	public void takePhoto() {
		Intent i = new Intent(activity, CameraActivity.class);
		
		// The camera writes to a fixed file path, so only one capture can be pending at a time per
		// package.
		File f = getTempFile(activity);
		if (f != null) {
			String cameraFirstLine = PatientUtil.getPatientHeaderNameLabel(patient, null);
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
			// An extra sent to CameraActivity that sets the first text line of the camera screen
			// to the patient header label.
			i.putExtra("com.sap.emr.camera.LINE_ONE_TEXT", cameraFirstLine);
			activity.startActivityForResult(i, REQUEST_CODE_TAKE_PHOTO );
		} else {
			logger.error("Error! Could not create temporary file for patient image taking. Aborting operation!");
		}
	}
	
	private final File getTempFile(Context context) {
		File path = new File(context.getCacheDir(), context.getPackageName()); // app-private, as in CaptureBaseActivity: shared storage is not writable on API 29+
		if (!path.exists()) {
			// Returns null if the folder can't be created; callers must check for null.
			if (!path.mkdir()) {
				return null;
			}
		}
		return new File(path, "image.tmp");
    }
	
	private final void deleteTempFile(Context ctx) {
		File f = getTempFile(ctx);
		if (f != null)
			f.delete();
	}
	
	/**
	 * takes a bitmap as input, cuts it according to the given parameters and 
	 * outputs a resized bitmap.
	 * 
	 * @param bmp a non recycled bitmap object
	 * @param targetWidth
	 * @param targetHeight
	 * @return a new bitmap, scaled and cropped according to parameters, or null if the target
	 *         bitmap could not be created
	 */
	public Bitmap cropScaleBitmap(Bitmap bmp, int targetWidth, int targetHeight) {
		
		Bitmap croppedImage = null;
		
		try {
			// RGB_565 uses 2 bytes per pixel, so a 150x150 image needs 45,000 bytes.
			croppedImage = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
		} catch (IllegalArgumentException e) {
			logger.error("Error during bitmap scaling/cropping!", e);
		} catch (OutOfMemoryError e) {
			logger.error("OutOfMemoryError", e);
			ErrorNotificationCenter.INSTANCE.showError(activity.getResources().getString(R.string.picture_taker_out_of_memory_error), 5000);
		}
		
		// If creating the bitmap failed, croppedImage is still null here.
		if (croppedImage == null) {
			return null;
		}
		Canvas canvas = new Canvas(croppedImage); 

	    float originalWidth = bmp.getWidth(), originalHeight = bmp.getHeight(); 
	    float originalAspectRatio = originalWidth / originalHeight; 
	    float newWidth = targetWidth; 
	    float newHeight = targetHeight; 
	    Rect src;
	    // The target is wider than the source, so the full source width is kept and a centred band
	    // of rows is cut. For example, a 600x800 source with a 150x150 target gives factor 0.25, a
	    // band height of 600 and yOffset 100, so the source rect is (0,100,600,700).
	    if (newWidth/newHeight > originalAspectRatio) {
	    	float scalingFactor = targetWidth / originalWidth;
	        float backProjectedTargetHeight = targetHeight / scalingFactor;
	        float yOffset = (originalHeight - backProjectedTargetHeight) / 2f;
	        src = new Rect(0, (int)yOffset, (int)originalWidth, (int)yOffset+(int)backProjectedTargetHeight);
	    } else {
	    	// The target is narrower or equal, so the full source height is kept and a centred
	    	// band of columns is cut.
	    	float scalingFactor = targetHeight / originalHeight;
	        float backProjectedTargetWidth = targetWidth / scalingFactor;
	        float xOffset = (originalWidth - backProjectedTargetWidth) / 2f;
	        src = new Rect((int)xOffset, 0, (int)xOffset+ (int)backProjectedTargetWidth, (int)originalHeight);
	    }
	               
	    Rect dst = new Rect(0, 0, targetWidth, targetHeight);
	        
	    canvas.drawBitmap(bmp, src, dst, paint); 
	    
	    return croppedImage;
	}	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case PictureTaker.REQUEST_CODE_TAKE_PHOTO: {
					File file = getTempFile(activity);
					if (file != null) {
						Bitmap bmp;
						try {
							// The third argument of decodeFile, 600, is passed before the 150x150
							// crop.
							bmp = BitmapUtils.decodeFile(file, activity, 600);
							if (bmp == null) {
								logger.error("Error! The taken patient picture could not be decoded.");
								return;
							}
							
							Bitmap scaledBitmap = cropScaleBitmap(bmp, 150, 150);
							// The source is recycled right after the crop, so only the 150x150
							// copy stays in memory.
							bmp.recycle();
							
							// The temp file is deleted only on success, so after a read error it
							// stays until the next capture overwrites it.
							deleteTempFile(activity);
							if (scaledBitmap != null) {
								onPatientImageCaptured(scaledBitmap);
							}
						} catch (FileNotFoundException e) {
							logger.debug("File not found while taking patient picture", e);
						} catch (IOException e) {
							logger.debug("IOException while taking patient picture", e);
						}
					} else {
						logger.error("Error! Tempfile is null. Cannot process captured photo.");
					}
				}
			}
		}
	}
	
	/**
	 * The callback method onPatientImageCaptured is called when the scale/cropping operation 
	 * is finished. Subclasses can override this method to execute further operations on the image.
	 * @param capturedImage
	 */
	public void onPatientImageCaptured(Bitmap capturedImage) {
		// The image is set locally first, so the UI has it even if the upload fails.
		patient.setImage(capturedImage);
		
		// store the picture also on the server side
		new PatientImageUpdateTask().executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), patient, capturedImage);
	}
	
	/**
	 * Async task for updating the patient's image on the backend.
	 * Input is expected to be the clientPatient followed by the bitmap to upload.
	 */
	private class PatientImageUpdateTask extends PooledAsyncTask<Object, Void, Void> {
		
		private static final String MIME_TYPE_IMAGE_PNG = "image/png";

		@Override
		protected Void doInBackground(Object... data) {
			
			// Expects the patient then the bitmap; with fewer arguments nothing is uploaded.
			if (data.length < 2) {
				logger.error("Error! Called PatientImageUpdateTask with wrong number of arguments. Not updating patient image.");
			} else {
				ClientPatient patient = (ClientPatient)data[0];
				Bitmap bmp = (Bitmap)data[1];
				
				try {					
					PatientService service = model.getService(PatientService.class);
					
					EntityFactory<Binary> factory = model.getEntityFactory(Binary.class);
					Binary picture = factory.newEntityInstance();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the 95 quality setting does not change the output.
					bmp.compress(Bitmap.CompressFormat.PNG, 95, bos);
					byte[] bitmapdata = bos.toByteArray();						
					picture.setData(bitmapdata);
					picture.setMimeType(MIME_TYPE_IMAGE_PNG);
					
					// Upload failures are only logged; the local image set earlier is kept.
					service.setBinaryData(patient.getPatient(), picture);
				} catch (ServiceUnavailableException e) {
					logger.error("Error while uploading patient image", e);
				} catch (EntityFactoryUnavailableException e) {
					logger.error("Error while uploading patient image", e);
				} catch (ServiceException e) {
					logger.error("Error while uploading patient image", e);
				}
			}
			return null;
		}
	}
}
