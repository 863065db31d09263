/*
 * Lets the user type a comment and upload every log file on the device to the backend as support
 * files. The confirm button calls uploadSupportFiles, which starts an AsyncTask. The task switches
 * the dialog's three containers from the input form to the progress bar. On a background thread it
 * zips each log file with SupportFileZipper, wraps it in Binary and SupportFile entities and sends
 * each one through SupportFileService, then shows a success or failure text. The view fields are
 * filled in onCreateView and used by the task, so an upload can only start after the view exists.
 */
package com.sap.mobile.healthcare.suite.supportfiles;

import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFile;
import com.sap.mobile.healthcare.model.services.supportfiles.SupportFileService;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogFile;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The Class SupportfileUploadFragment provides a user interface for the
 * end user to view and control the support file upload feature.
 */
public class SupportfileUploadFragment extends DialogFragment {
	/** The logger. */
	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(SupportfileUploadFragment.class);

	/** The container for the supportfile upload dialog. */
	private View supportfileUploadContainer;

	/** The container for the progress bar. */
	private View supportfileUploadProgressbarContainer;

	/** The container for the result view. */
	private View supportfileUploadResultContainer;

	/** The view showing the result of the upload. */
	private TextView supportfileUploadResultView;

	/** The view for inputting user content for the support files. */
	private TextView userInputTextView;

	/**
	 * Sets no arguments bundle; all state the dialog uses comes from the views built in
	 * onCreateView.
	 */
	static SupportfileUploadFragment newInstance() {
		SupportfileUploadFragment f = new SupportfileUploadFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Style 0 is DialogFragment.STYLE_NORMAL, so the dialog keeps its title area, which
		// onCreateView fills; only the theme is changed.
		int style = 0;
		int theme = android.R.style.Theme_Holo_Light_Dialog;
		setStyle(style, theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the DialogFragment adds the returned view to its dialog
		// itself.
		View v = inflater.inflate(R.layout.supportfile_upload_dialog, container, false);

		userInputTextView = (TextView) v.findViewById(R.id.supportfile_upload_userinput);
		supportfileUploadContainer = v.findViewById(R.id.supportfile_upload_container);
		supportfileUploadProgressbarContainer = v.findViewById(R.id.supportfile_upload_progressbar_container);
		supportfileUploadResultContainer = v.findViewById(R.id.supportfile_upload_result_container);
		supportfileUploadResultView = (TextView) v.findViewById(R.id.supportfile_upload_result_text);

		// Only confirm starts work; the decline and dismiss buttons both just close the dialog.
		Button confirmButton = (Button) v.findViewById(R.id.supportfile_upload_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadSupportFiles();
			}
		});

		Button declineButton = (Button) v.findViewById(R.id.supportfile_upload_decline_button);
		declineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		Button dismissButton = (Button) v.findViewById(R.id.supportfile_upload_fragment_dismiss_button);
		dismissButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Initial state shows only the input form; the task later switches to the progress bar and
		// then to the result.
		supportfileUploadContainer.setVisibility(View.VISIBLE);
		supportfileUploadProgressbarContainer.setVisibility(View.GONE);
		supportfileUploadResultContainer.setVisibility(View.GONE);

		String title = getActivity().getResources().getString(R.string.supportfile_upload_dialog_title);
		getDialog().setTitle(title);

		return v;
	}


	/**
	 * Uploads all log files found on this device to the server.
	 */
	private void uploadSupportFiles() {
		logger.debug("uploadSupportFiles");
		// The application, identifier and comment text are read here on the UI thread and handed
		// to the task, because doInBackground must not read views.
		final SuiteFramework app = (SuiteFramework) getActivity().getApplication();

		final String applicationIdentifier = app.getApplicationIdentifier();

		final String userInput = userInputTextView.getText().toString();
		// The task updates the text views on completion and reads its strings from the
		// application, so it does not need this fragment's activity when onPostExecute runs.
		new UploadSupportFileAsyncTask(app, applicationIdentifier, userInput).execute();
	}

	/**
	 * The Class UploadSupportFileAsyncTask makes all necessary preparations of
	 * the files and uploads the data from the logfile
	 */
	private class UploadSupportFileAsyncTask extends AsyncTask<Void, Void, Boolean> {

		/** The application identifier. */
		private String applicationIdentifier;

		/** The user input. */
		private String userInput;

		/** The application. */
		private SuiteFramework app;

		/**
		 * Instantiates a new upload support file async task.
		 *
		 * @param app the application
		 * @param applicationIdentifier the application identifier
		 * @param userInput the user input
		 */
		public UploadSupportFileAsyncTask(SuiteFramework app, String applicationIdentifier, String userInput) {
			this.applicationIdentifier = applicationIdentifier;
			this.userInput = userInput;
			this.app = app;
		}

		@Override
		protected void onPreExecute() {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) app.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// Runs on the UI thread before doInBackground; it uses the input view's window token
			// to hide the keyboard, then shows only the progress container.
			imm.hideSoftInputFromWindow(userInputTextView.getWindowToken(), 0);
			supportfileUploadContainer.setVisibility(View.GONE);
			supportfileUploadProgressbarContainer.setVisibility(View.VISIBLE);
			supportfileUploadResultContainer.setVisibility(View.GONE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Read once per upload, so every file sent in this run carries the same creation
			// timestamp.
			Calendar c = Calendar.getInstance();
			Date creationDate = c.getTime();
			// A UUID string is 36 characters with hyphens, so this cut to 32 always applies and
			// drops the last 4 characters.
			String sessionID = UUID.randomUUID().toString();
			if(sessionID.length() > 32) {
				sessionID = sessionID.substring(0, 32);
			}

			// Example: a 10-character manufacturer, a 20-character model and release "4.4.2" give
			// 10+1+20+1+5 = 37 characters, cut to 32, which drops the end of the release.
			String deviceID = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;
			if(deviceID.length() > 32) {
				deviceID = deviceID.substring(0, 32);
			}

			List<SAPLogFile> logFiles = SAPLogManager.getFiles();
			int logfileCount = logFiles.size();
			logger.debug("Uploading " + logfileCount + " log files");

			// Any of the four caught exceptions stops the loop at once and reports failure; files
			// already created before it are not undone.
			try {
				int logFileCounter = 0;
				
				// Both factories are fetched once before the loop and reused for every file.
				EntityFactory<Binary> binaryFactory = app.getModel().getEntityFactory(Binary.class);
				EntityFactory<SupportFile> entityFactory = app.getModel().getEntityFactory(SupportFile.class);
				for (SAPLogFile logFile : logFiles) {
					logFileCounter++;
					logger.debug("Uploading Logfile #" + logFileCounter + " of " + logfileCount);
					// Integer division, so a 1500-byte file logs as 1 KB and anything under 1024
					// bytes logs as 0 KB.
					logger.debug("Logfile Size is: " + logFile.getSize() / 1024 + " KB");
					logger.debug("Creating support file of type: " + logFile.getType() + " and type: " + logFile.getMimeType());

					// zip returns null when the log content is null or empty; such files are
					// skipped with continue and do not count as a failure.
					byte[] zippedSupportFile = SupportFileZipper.zip(logFile);

					if(zippedSupportFile == null || zippedSupportFile.length == 0) {
						logger.warn("Warning! File content of SAPLogFile " + logFile + " is empty. Not uploading to server.");
						continue;
					}

					// The payload is always marked as a zip, whatever the log file's own MIME
					// type, which is only logged above.
					Binary binary = binaryFactory.newEntityInstance();
					binary.setMimeType("application/zip");
					binary.setData(zippedSupportFile);

					SupportFile supportFile = entityFactory.newEntityInstance();
					supportFile.setData(binary);
					supportFile.setUserComment(userInput);
					supportFile.setUploadSessionId(sessionID);
					supportFile.setAppComponentName(applicationIdentifier);
					supportFile.setCreationTimestamp(creationDate);
					supportFile.setDeviceId(deviceID);
					// Each file gets its own random id, while session id, device id, timestamp,
					// comment and component name are the same for all files of this run.
					supportFile.setId(UUID.randomUUID().toString());
					supportFile.setType(logFile.getType().getServerName());

					// The service is looked up again for every file; if it cannot be obtained, the
					// ServiceUnavailableException below ends the upload.
					SupportFileService supportfileService = app.getModel().getService(SupportFileService.class);
					supportfileService.createSupportFile(supportFile);
				}
			} catch (ServiceUnavailableException e) {
				logger.error("Error retrieving SupportFileService", e);
				return false;
			} catch (ServiceException e) {
				logger.error("Error creating SupportFile", e);
				return false;
			} catch (EntityFactoryUnavailableException e) {
				logger.error("Error EntityFactory not available", e);
				return false;
			} catch (IOException e) {
				logger.error("Error reading SAPLogFile from disk.", e);
				return false;
			}
			// Also true when the list is empty or every file was skipped as empty.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the UI thread; hides the form and progress bar and shows the result text,
			// read from the application's resources rather than the fragment's.
			supportfileUploadContainer.setVisibility(View.GONE);
			supportfileUploadProgressbarContainer.setVisibility(View.GONE);
			supportfileUploadResultContainer.setVisibility(View.VISIBLE);

			if(success) {
				supportfileUploadResultView.setText(app.getResources().getString(R.string.supportfile_upload_success_toast));
			} else {
				supportfileUploadResultView.setText(app.getResources().getString(R.string.supportfile_upload_unsuccess_toast));
			}
		}
	}
}
