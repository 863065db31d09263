/*
 * Starts the camera screen for a fragment and reports the outcome to a callback.
 * openCameraActivity passes the patient's header label and a fixed cache file as the output
 * target. The fragment must forward its activity results to handleOnActivityResult. That method
 * rebuilds the same file path and calls onPictureTaken on success or onCancelled on cancel.
 * Because the path is fixed, each capture reuses the one temp file.
 */
package com.sap.mobile.healthcare.emr.ui.facets.webfacet.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.sap.mobile.healthcare.commons.capture.photo.activity.CameraActivity;
import com.sap.mobile.healthcare.commons.utils.PatientUtil;
import com.sap.mobile.healthcare.emr.ui.facets.webfacet.jsbridge.EMRJSBridgeHandlerv200;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;

public class CameraHelper {

	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(CameraHelper.class);
	
	/**
	 * Request code that ties the result back to this helper; results carrying other codes are
	 * ignored.
	 */
	private static final int REQUEST_CODE_OPEN_CAMERA_ACTIVTIY = 40679;
	
	private Fragment fragment;
	private EMRJSBridgeHandlerv200.EMRJSBridgeHandlerv200NativeInterface.CamPictureCallback camPictureCallback;
	
	/**
	 * The fragment is required. The callback may be null, in which case a taken picture is dropped
	 * and a cancel is only logged.
	 */
	public CameraHelper(Fragment forFragment, EMRJSBridgeHandlerv200.EMRJSBridgeHandlerv200NativeInterface.CamPictureCallback camPictureCallback) {
		
		if(forFragment == null) {
			throw new IllegalArgumentException("Activity instance must not be null.");
		}
		
		fragment = forFragment;
		this.camPictureCallback = camPictureCallback;
		
	}

	public void openCameraActivity(Patient patient) {
		
		Activity parentActivity = fragment.getActivity();
		if(parentActivity == null) {
			logger.error("Activity for fragment is null. Cannot start camera Activity.");
		} else {
			Intent cameraActvityIntent = new Intent(parentActivity, CameraActivity.class);
			
			File camPictureTempFile = getCamPictureTempFile();
			
			if(camPictureTempFile == null) {
				logger.error("Could not create temporary storage directory. Cannot take picture.");
			} else {
				
				String patientHeaderNameLabel = PatientUtil.getPatientHeaderNameLabel(patient, null);
				
				cameraActvityIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(camPictureTempFile));
				cameraActvityIntent.putExtra("com.sap.emr.camera.LINE_ONE_TEXT", patientHeaderNameLabel);
				
				// Started from the fragment rather than the activity so the result arrives in the
				// fragment's onActivityResult.
				fragment.startActivityForResult(cameraActvityIntent, REQUEST_CODE_OPEN_CAMERA_ACTIVTIY);
			}
		}		
	}
	
	public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {		
		// Result codes other than OK and CANCELED are ignored for this request.
		if((requestCode == REQUEST_CODE_OPEN_CAMERA_ACTIVTIY) && (resultCode == Activity.RESULT_OK)) {
			File camPictureTempFile = getCamPictureTempFile();
			if(camPictureTempFile != null && camPictureCallback != null) {
				camPictureCallback.onPictureTaken(camPictureTempFile);
			}					
		} else if ((requestCode == REQUEST_CODE_OPEN_CAMERA_ACTIVTIY) && (resultCode == Activity.RESULT_CANCELED)) {
			if (camPictureCallback != null) {
				camPictureCallback.onCancelled();
			}
			logger.debug("User cancelled picture taking.");			
		}		
	}

	/**
	 * Builds <cacheDir>/<package name>/webFacetCamPicture.tmp, creating the directory if needed
	 * but not the file. Returns null only when the directory can't be created.
	 */
	private File getCamPictureTempFile() {
		File storageDir = null;
		File tempFile = null;
		Activity activity = fragment.getActivity();
		storageDir = new File(
				activity.getCacheDir(),
				activity.getPackageName());
		
		if (storageDir.exists() || storageDir.mkdir()) {
			tempFile = new File(storageDir, "webFacetCamPicture.tmp");
		}
		return tempFile;
	}

}
