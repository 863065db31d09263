package com.sap.mobile.healthcare.commons.capture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sap.mobile.healthcare.commons.ApplicationController;
import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.capture.audio.RecordDialogActivity;
import com.sap.mobile.healthcare.commons.capture.photo.activity.CameraActivity;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.commons.utils.PatientUtil;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * This class provides the basic functionality for the data capture activities,
 * e.g. the activities used in the data capture process for patient related
 * information. By using this base class, the implementing sub classes will
 * already provide basic functionality like action bar etc. Furthermore, this
 * class also provides several static constants that can be used to get
 * information to and from the data capture activities.
 * 
 */
public abstract class CaptureBaseActivity extends Activity {

    /**
     * Intent extra identifying the patient whose data shall be recorded.
     */
    public static final String IE_PATIENT = "patient";

    /**
     * Intent extra identifying whether or not to run the activity in demo mode.
     */
    public static final String IE_RUN_IN_DEMO_MODE = "demoMode";

    /**
     * Request code for triggering the camera for taking a photo.
     */
    public static final int CAPTURE_PHOTO_REQUEST_CODE = 11;

    /**
     * Temporary file name used for the photo capture.
     */
    public static final String IMAGE_CAPTURE_TMP_FILE_NAME = "image_capture.tmp";

    /**
     * Request code for triggering the recording of audio.
     */
    public static final int RECORD_AUDIO_REQUEST_CODE = 222;

    /**
     * String representation of the MIME type for AAC-type audio.
     */
    public static final String MIME_TYPE_AUDIO_AAC = "audio/aac";

    /**
     * String representation of the MIME type for JPEG-type image.
     */
    public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";

    private static final SAPLogger logger = SAPLogger
	    .getCategoryLogger(CaptureBaseActivity.class);

    private static final int ERROR_DISPLAY_DURATION = 3000;

    /**
     * Reference to the actions bar of the activity.
     */
    protected ActionBar actionBar;

    /**
     * Reference to the application controller.
     */
    protected ApplicationController applicationController;

    /**
     * Reference to the application model.
     */
    protected Model model;

    /**
     * Reference to the branding manager being used to display the activity.
     */
    protected BrandingManager brandingManager;

    /**
     * Reference to the patient for which the data shall be recorded.
     */
    protected Patient patient;

    /**
     * Flag to indicate whether or not the activity runs in demo mode.
     */
    protected boolean isDemoMode;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// check if application implements ApplicationController interface
	Application application = getApplication();
	// The application must implement ApplicationController, because model and branding manager
	// come from it; otherwise creating the activity fails with a RuntimeException.
	if (application instanceof ApplicationController) {
	    this.applicationController = (ApplicationController) getApplication();
	} else {
	    throw new RuntimeException(
		    "Error! The application that CaptureBaseActivity is running inside of, does "
			    + "not implement ApplicationController interface. Make sure, this is the case.");
	}

	this.model = this.applicationController.getModel();
	this.brandingManager = this.applicationController.getBrandingManager();
	// The patient extra may be absent, in which case patient stays null and is passed on as such
	// to the camera header label.
	this.patient = (Patient) getIntent().getSerializableExtra(IE_PATIENT);
	this.isDemoMode = getIntent().getBooleanExtra(IE_RUN_IN_DEMO_MODE,
		false);

	// Runs after brandingManager is set, since the action bar background is taken from it.
	setupActionBar();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
    }

    /**
     * Sets up the action bar used by the activity.
     */
    protected void setupActionBar() {

	// getActionBar returns null when the activity theme has no action bar, and the following calls
	// would then throw.
	this.actionBar = getActionBar();

	this.actionBar.setBackgroundDrawable(this.brandingManager
		.getActionBarDrawable());
	this.actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Inheriting activities indicate whether the "create" option should be
     * displayed or not by overriding this method.
     * 
     * @return True, if the "create" option should be displayed, otherwise false.
     */
    protected boolean showCreateMenuItem() {
	return true;
    }

    /**
     * Inheriting activities indicate whether the "createAndNew" option should
     * be displayed or not by overriding this method.
     * 
     * @return True, if the "createAndNew" option should be displayed, otherwise
     *         false.
     */
    protected boolean showCreateAndNewMenuItem() {
	return true;
    }

    /**
     * Inheriting activities indicate whether the "update" option should be
     * displayed or not by overriding this method.
     * 
     * @return True, if the "update" option should be displayed, otherwise
     *         false.
     */
    protected boolean showUpdateMenuItem() {
	return true;
    }

    /**
     * Inheriting activities indicate whether the "record audio" option should
     * be displayed or not by overriding this method.
     * 
     * @return True, if the "record audio" option should be displayed, otherwise
     *         false.
     */
    protected boolean showRecordAudioMenuItem() {
	return true;
    }

    /**
     * Inheriting activities indicate whether the "take photo" option should
     * be displayed or not by overriding this method.
     * 
     * @return True, if the "take photo" option should be displayed, otherwise
     *         false.
     */
    protected boolean showTakePhotoMenuItem() {
	return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater menuInflater = getMenuInflater();

	menuInflater.inflate(R.menu.create_dialog_menu, menu);

	MenuItem createMenuItem = menu.findItem(R.id.create);
	MenuItem createAndNewMenuItem = menu.findItem(R.id.create_new);
	MenuItem updateMenuItem = menu.findItem(R.id.update);
	MenuItem recordAudioMenuItem = menu.findItem(R.id.record_audio);
	MenuItem takePhotoMenuItem = menu.findItem(R.id.take_photo);

	createMenuItem.setVisible(showCreateMenuItem());
	createAndNewMenuItem.setVisible(showCreateAndNewMenuItem());
	updateMenuItem.setVisible(showUpdateMenuItem());
	recordAudioMenuItem.setVisible(showRecordAudioMenuItem());
	takePhotoMenuItem.setVisible(showTakePhotoMenuItem());

	return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

	if (item.getItemId() == R.id.take_photo) {
	    startPhotoTakingActivity();
	} else if (item.getItemId() == R.id.record_audio) {
	    startAudioRecordingActivity();
	} else if (item.getItemId() == R.id.create) {
	    onCreatePressed();
	} else if (item.getItemId() == R.id.create_new) {
	    onCreateAndNewPressed();
	    // The current intent is started again, so the same extras (patient, demo mode) carry over
	    // to the fresh activity; the current one is not finished here.
	    startActivity(getIntent());
	} else if (item.getItemId() == R.id.update) {
	    onUpdatePressed();
	} else if (item.getItemId() == android.R.id.home) {
	    onHomePressed();
	} else {
	    // Unknown items go to the superclass; every handled item returns true.
	    return super.onOptionsItemSelected(item);
	}

	return true;
    }

    private void startPhotoTakingActivity() {

	Intent photoIntent = new Intent(this, CameraActivity.class);
	// A null file means the cache subdirectory could not be created, and then no camera activity
	// is started at all.
	File tmpOutputFile = getPhotoTempFile();
	if (tmpOutputFile != null) {

	    String cameraFirstLine = PatientUtil.getPatientHeaderNameLabel(
		    patient, null);

	    photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,
		    Uri.fromFile(tmpOutputFile));
	    // The patient header label is handed to the camera as the first overlay line under this
	    // extra key.
	    photoIntent.putExtra("com.sap.emr.camera.LINE_ONE_TEXT",
		    cameraFirstLine);
	    startActivityForResult(photoIntent, CAPTURE_PHOTO_REQUEST_CODE);
	}
    }

    private File getPhotoTempFile() {
	// Always the same path (cache dir, package-named subdirectory, fixed file name), so only one
	// photo capture can be pending at a time and each capture overwrites the previous file.
	File storageDir = new File(getCacheDir(), getPackageName());
	// mkdir creates only the last directory level, which is enough because the cache directory
	// itself already exists.
	if (storageDir.exists() || storageDir.mkdir()) {
	    return new File(storageDir, IMAGE_CAPTURE_TMP_FILE_NAME);
	} else {
	    return null;
	}
    }

    private void deletePhotoTempFile() {
	// Resolves the same fixed path as the capture, so it removes exactly the file the camera wrote
	// to.
	File tmpOutputFile = getPhotoTempFile();
	if (tmpOutputFile != null) {
	    tmpOutputFile.delete();
	}
    }

    private void startAudioRecordingActivity() {

	Intent altActivity = new Intent(this, RecordDialogActivity.class);
	startActivityForResult(altActivity, RECORD_AUDIO_REQUEST_CODE);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

	// The result handling keys on request code and RESULT_OK; a cancelled capture leaves the
	// temporary file on disk until the next successful one.
	if (resultCode == RESULT_OK && requestCode == CAPTURE_PHOTO_REQUEST_CODE) {
	    try {
		File outputFile = getPhotoTempFile();
		if (outputFile != null) {

		    // The 1024 argument is passed to BitmapUtils.decodeFile together with a null second
		    // argument.
		    Bitmap imageCapture = BitmapUtils.decodeFile(outputFile,
			    null, 1024);
		    // The temp file is deleted right after decoding, before the bitmap is used, so the
		    // bitmap is the only remaining copy.
		    deletePhotoTempFile();

		    // decodeFile returns null for a file that is no decodable image.
		    if (imageCapture == null) {
			logger.error("Error! The taken photo could not be decoded.");
			return;
		    }
		    logger.debug("Image capture size "
			    + imageCapture.getWidth() + " x "
			    + imageCapture.getHeight());

		    onPhotoTaken(imageCapture);
		}
	    } catch (IOException e) {
		logger.error("Error! There was an error "
			+ "while trying to process the taken photo.", e);
	    }
	} else if (resultCode == RESULT_OK
		&& requestCode == RECORD_AUDIO_REQUEST_CODE) {
	    // The recording dialog returns the file name under the "recorded_filename" extra; data
	    // must be non-null here.
	    String fileName = data.getStringExtra("recorded_filename");
	    onAudioRecorded(fileName);
	} else {
	    // Also reached for any non-OK result, such as a cancelled camera or recording.
	    logger.warn("Warning! OnActivityResult called without result.");
	}
    }

    /**
     * This method is called by the base class when an image has been taken
     * within the current activity. By overriding this method, the child class
     * can retrieve the taken photo as bitmap and use it as needed.
     * 
     * @param photo A bitmap representation of the taken photo.
     */
    protected abstract void onPhotoTaken(Bitmap photo);

    /**
     * This method is called by the base class when a new audio file has been
     * recorded within the current activity. By overriding this method, the
     * child class can retrieve the file name of the newly recorded audio file.
     * 
     * @param fileName The file name of the recorded audio file.
     */
    protected abstract void onAudioRecorded(String fileName);

    /**
     * Inheriting child classes should override this method in order to inform
     * the implementing class that the "createPressed" event has occurred.
     */
    protected abstract void onCreatePressed();

    /**
     * Inheriting child classes should override this method in order to inform
     * the implementing class that the "createAndNewPressed" event has occurred,
     * i.e. the user has requested to display a new activity of the same type
     * without the current input.
     */
    protected abstract void onCreateAndNewPressed();

    /**
     * Inheriting child classes should override this method in order to inform
     * the implementing class that the "updatePressed" event has occurred, i.e.
     * the user has requested to update the currently active or visible resource
     * represented by the current activity.
     */
    protected abstract void onUpdatePressed();

    /**
     * Inheriting child classes should override this method in order to inform
     * the implementing class that the "homePressed" event has occurred, i.e.
     * the user has requested to navigate to the current activity's parent.
     */
    protected abstract void onHomePressed();

    /**
     * Displays an error message with the passed exception.
     * 
     * @param e The exception that shall be displayed.
     */
    protected void showError(Exception e) {

	// Errors are shown through the shared notification center for ERROR_DISPLAY_DURATION, 3000,
	// presumably milliseconds.
	ErrorNotificationCenter.INSTANCE.showError(getDisplayErrorMessage(e),
		ERROR_DISPLAY_DURATION);
    }

    /**
     * Reads the error message that shall be displayed based on the information
     * contained in the passed exception. Furthermore, localizes the passed
     * error messages as far as possible.
     * 
     * @param e The exception to be evaluated.
     * @return A localized error message as String.
     */
    private String getDisplayErrorMessage(Exception e) {

	if (e != null) {

	    // Only a ServiceException carries a backend error; any other type leaves it null and
	    // falls through to the cause-chain check.
	    ServiceException.ServiceBackendError backendError = (e instanceof ServiceException) ? ((ServiceException) e)
		    .getBackendError() : null;
	    if (backendError != null) {
		String errorMessage = backendError.getErrorMessage();
		// A backend message takes priority over the cause-chain check and is appended to the
		// generic prefix.
		if (errorMessage != null) {
		    return getString(R.string.data_capture_create_update_error)
			    + errorMessage;
		}
	    }

	    // The cause chain is walked starting with the first cause, so the exception itself is
	    // never tested for network types.
	    Throwable t = e;

	    while (true) {
		// At the end of the chain the generic message is returned, which ends the loop; a
		// self-referencing cause would keep it looping.
		if (t.getCause() == null) {
		    return getString(R.string.data_capture_create_update_error);
		} else {
		    t = t.getCause();
		}

		// The first UnknownHostException or ConnectException found on the chain selects the more
		// specific suffix.
		if (t instanceof UnknownHostException) {
		    return getString(R.string.data_capture_create_update_error)
			    + getString(R.string.generic_error_unknown_host);
		} else if (t instanceof ConnectException) {
		    return getString(R.string.data_capture_create_update_error)
			    + getString(R.string.generic_error_noserverconnection);
		}
	    }
	}

	// Reached only when e is null.
	return getString(R.string.data_capture_create_update_error);
    }
}
