/*
 * Lets the user write one free-text memo for the current patient and save it through MemosService.
 * On creation the editor's scroll view stays hidden while MemoLoadingTask fetches existing memos
 * on the pool executor. When that task finishes, the first memo's text fills the editor, the
 * scroll view appears and the options menu is rebuilt so that either the create or the update
 * action is offered. Saving runs HandleMemoTask, which fetches the memos again, updates the first
 * one or creates a new one, and posts a matching notification under
 * MemoCaptureListener.MEMO_NOTIFICATION. Leaving by home or back asks for confirmation first.
 */
package com.sap.mobile.healthcare.emr.ui.facets.demographics.capture;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.capture.CaptureBaseActivity;
import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.commons.capture.CaptureDialogData;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.utils.KeyboardUtils;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.R;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for creating or updating the personal memo of a patient.
 */
public class MemoCaptureActivity extends CaptureBaseActivity {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(MemoCaptureActivity.class);

	/**
	 * Filled only by MemoLoadingTask. It stays empty until loading finishes, and also when loading
	 * fails, and its emptiness decides whether create or update is offered. Only the first entry
	 * is read in this class.
	 */
	private List<Memo> memos = new ArrayList<Memo>();

	private ProgressBar memoLoadingSpinner;

	private EditText fulltext;

	private View scrollview;

	/**
	 * Returns whether the model offers memos. A null model or a service error, which is logged,
	 * gives false instead of an exception.
	 */
	public static boolean memoAvailable(Model model) {
		boolean available = false;
		if (model != null) {
			try {
				MemosService service = model.getService(MemosService.class);
				available = service.memosAvailable();
			} catch (ServiceUnavailableException e) {
				logger.error("Error while memo availability check!", e);
			} catch (ServiceException e) {
				logger.error("Error while memo availability check!", e);
			}
		}
		return available;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.memo_capture_activity);

		setTitle(R.string.data_capture_update_personal_note);

		memoLoadingSpinner = (ProgressBar) findViewById(R.id.memoLoadingSpinner);
		memoLoadingSpinner.setVisibility(View.GONE);
		fulltext = (EditText) findViewById(R.id.capture_fulltext);
		scrollview = findViewById(R.id.page_scroll);
		// Kept hidden until MemoLoadingTask finishes, because its onPostExecute overwrites the
		// editor text with the loaded memo.
		scrollview.setVisibility(View.GONE);

		if ((scrollview != null) && (fulltext != null)) {
			// A tap anywhere in the scroll area moves focus to the editor and opens the keyboard.
			// Returning false leaves the event unconsumed, so the scroll view still handles it.
			scrollview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						logger.debug("MotionEvent.ACTION_DOWN - Setting focus back to textview");
						fulltext.requestFocus();
						KeyboardUtils.showKeyboard(MemoCaptureActivity.this, fulltext);
					}
					return false;
				}
			});
		}

		// start loading memos
		if (patient != null) {
			// patient and model come from CaptureBaseActivity. Without a patient nothing loads,
			// and the scroll view stays hidden.
			MemoLoadingTask memoLoadingTask = new MemoLoadingTask(model, patient);
			memoLoadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
		}
	}

	private boolean create() {
		// Saving needs Wi-Fi or mobile data, except in demo mode. Offline, only an error is shown
		// and the text is not saved. Returns whether the save was started.
		if (ConnectivityCheck.isWifiConnected(this) || ConnectivityCheck.is3GConnected(this) || isDemoMode) {
			CaptureDialogData data = new CaptureDialogData();
			// The text is copied here on the UI thread, so the background task only reads this
			// snapshot.
			data.setText(fulltext.getText().toString());
			HandleMemoTask task = new HandleMemoTask(getApplicationContext(), patient, model, data);
			task.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
			return true;
		} else {
			ErrorNotificationCenter.INSTANCE.showError(getString(R.string.generic_error_nowificonnection));
			return false;
		}
	}

	@Override
	protected void onHomePressed() {
		showLeavingDialog();
	}

	@Override
	public void onBackPressed() {
		showLeavingDialog();
	}

	@Override
	protected void onCreatePressed() {
		// finish() runs only when a save was started. Offline, the activity stays open and the
		// typed text is kept. The save's outcome is reported through the notification center, not
		// on this screen.
		if (create()) {
			finish();
		}
	}

	@Override
	protected void onUpdatePressed() {
		if (create()) {
			finish();
		}
	}
	
	@Override
	protected void onCreateAndNewPressed() {
		// There is no separate create-and-new flow. The item is hidden by
		// showCreateAndNewMenuItem, and this call just saves and closes.
		onCreatePressed();
	}

	@Override
	protected void onPhotoTaken(Bitmap thumbnail) {
	}

	@Override
	protected void onAudioRecorded(String audioFileName) {
	}

	private void showLeavingDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getString(R.string.capture_dialog_leaving_dialog_title));

		// The dialog is not cancelable, so the user must pick. Yes closes without saving; no
		// dismisses the dialog and keeps the editor open.
		alertDialogBuilder.setMessage(getString(R.string.capture_dialog_leaving_dialog_message)).setCancelable(false)
				.setPositiveButton(getString(R.string.capture_dialog_leaving_dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MemoCaptureActivity.this.finish();
					}
				}).setNegativeButton(getString(R.string.capture_dialog_leaving_dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	@Override
	protected boolean showCreateAndNewMenuItem() {
		return false;
	}
	
	@Override
	protected boolean showTakePhotoMenuItem() {
		return false;
	}

	@Override
	protected boolean showRecordAudioMenuItem() {
		return false;
	}

	@Override
	protected boolean showCreateMenuItem() {
		// Create and update exclude each other. Create is shown while no memo is loaded, which
		// includes before loading finishes and after it fails. Update is shown once at least one
		// memo exists.
		return memos == null ? false : memos.isEmpty();
	}

	@Override
	protected boolean showUpdateMenuItem() {
		return ((memos != null) && !memos.isEmpty());
	}

	private class HandleMemoTask extends PooledAsyncTask<Void, Void, Memo> {

		private Context ctx;
		private Patient patient;
		private Model model;
		private CaptureDialogData data;
		/**
		 * Set in doInBackground and read in onPostExecute to choose between the update and create
		 * notifications.
		 */
		private boolean didUpdate;

		public HandleMemoTask(Context ctx, Patient patient, Model model, CaptureDialogData data) {
			super();
			this.ctx = ctx;
			this.model = model;
			this.patient = patient;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			memoLoadingSpinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected Memo doInBackground(Void... arg0) {
			Memo memo = null;
			try {
				MemosService service = model.getService(MemosService.class);
				// Memos are fetched again here rather than taken from the loaded list, so the
				// update-or-create choice follows the service's state at save time.
				List<Memo> memos = service.getMemos(patient);
				if (memos.size() > 0) {
					// Only the first memo is changed. For example, with two memos the second stays
					// untouched.
					memo = memos.get(0);
					memo.setText(data.getText());
					service.updateMemo(memo, patient);
					didUpdate = true;
				} else {
					EntityFactory<Memo> factory = model.getEntityFactory(Memo.class);
					memo = factory.newEntityInstance();
					memo.setText(data.getText());
					// The instance returned by the service replaces the local one, so listeners
					// receive the service's version.
					memo = service.createMemo(memo, patient);
					didUpdate = false;
				}

				return memo;
			} catch (ServiceException e) {
				MemoCaptureActivity.this.showError(e);
				logger.error("Error! Could not create / update Memo.", e);
			} catch (EntityFactoryUnavailableException e) {
				MemoCaptureActivity.this.showError(null);
				logger.error("Error! Could not create / update Memo.", e);
			} catch (ServiceUnavailableException e) {
				MemoCaptureActivity.this.showError(e);
				logger.error("Error! Could not create / update Memo.", e);
			}

			// null marks failure, and onPostExecute then posts no notification.
			return null;
		}

		@Override
		protected void onPostExecute(Memo memo) {
			memoLoadingSpinner.setVisibility(View.GONE);
			if (memo == null) {
				logger.error("Created / Updated Memo is null. There must have been a problem. Not notifying listeners.");
			} else {
				if (didUpdate) {
					CaptureDataNotificationCenter.INSTANCE.postUpdateNotification(MemoCaptureListener.MEMO_NOTIFICATION, memo);
				} else {
					CaptureDataNotificationCenter.INSTANCE.postCreateNotification(MemoCaptureListener.MEMO_NOTIFICATION, memo);
				}
			}
		}

	}

	private class MemoLoadingTask extends PooledAsyncTask<Void, Void, List<Memo>> {

		private Model model;
		private Patient patient;

		public MemoLoadingTask(Model model, Patient patient) {
			super();
			this.model = model;
			this.patient = patient;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			memoLoadingSpinner.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Memo> doInBackground(Void... arg0) {
			try {
				MemosService memoService = model.getService(MemosService.class);
				List<Memo> memos = memoService.getMemos(patient);
				return memos;
			} catch (ServiceException e) {
				showError(e);
				logger.error("ServiceException while loading memo for patient!", e);
			} catch (ServiceUnavailableException e) {
				showError(e);
				logger.error("ServiceUnavailableException while loading memo for patient!", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Memo> result) {
			if (result != null) {
				// On failure result is null and memos stays empty, so the create action is
				// offered.
				memos.addAll(result);
			}
			if (!memos.isEmpty()) {
				fulltext.setText(memos.get(0).getText());
				invalidateOptionsMenu();
			}
			memoLoadingSpinner.setVisibility(View.GONE);
			invalidateOptionsMenu();
			// The editor is revealed whether or not loading succeeded.
			scrollview.setVisibility(View.VISIBLE);
			fulltext.requestFocus();
		}
	}

}
