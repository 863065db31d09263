/*
 * Opens a patient document in another app. It reads a DocumentDataObject from the launching intent
 * and downloads the document's binary on the pool executor. It then writes the binary to a file
 * exposed through DocumentProviderContract and fires an ACTION_VIEW intent with a content URI and
 * read permission. If the data object names a viewer package, that package must be installed and
 * is targeted explicitly; otherwise Android picks a viewer. A failure at any step shows a message
 * in errorTextView. When a viewer launch is attempted, a timer deletes the file 30 seconds later
 * and then finishes the activity.
 */
package com.sap.mobile.healthcare.emr.ui.facets.documents;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.emr.v2.ui.facets.documents.DocumentProviderContract;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.documents.Document;
import com.sap.mobile.healthcare.model.services.documents.DocumentsService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class DocumentActivity extends Activity {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(DocumentActivity.class);

	private DocumentsService documentService;
	private String externalViewerAppID;

	private TextView errorTextView;

	private View loadingContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.document_activity);
		Intent intent = getIntent();
		// Precondition: the launching intent carries a DocumentDataObject under
		// DOCUMENT_DATA_OBJECT, because ddo is used without a null check.
		DocumentDataObject ddo = (DocumentDataObject) intent.getSerializableExtra(DocumentDataObject.DOCUMENT_DATA_OBJECT);

		Document documentToOpen = ddo.getDocument();

		documentService = DocumentsFacet.getDocumentService();
		externalViewerAppID = ddo.getExternalViewerAppID();

		errorTextView = (TextView) findViewById(R.id.document_error_textview);

		loadingContainer = findViewById(R.id.document_loading_container);
		loadingContainer.setVisibility(View.GONE);

		errorTextView.setVisibility(View.GONE);

		startLoading(documentToOpen);
	}

	private void startLoading(Document document) {
		// A null document shows the loading error right away, and no task is started.
		if (document == null) {
			logger.error("Document ot open is null!");
			errorTextView.setText(R.string.documents_activity_error_loading);
			errorTextView.setVisibility(View.VISIBLE);
			loadingContainer.setVisibility(View.GONE);
		} else {
			new AsyncPrepareDocumentBinaryForProviderTask().executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), document);
		}
	}

	/**
	 * Returns false when the file or MIME type is null or no viewer can be started. Otherwise it starts the viewer and
	 * finishes this activity.
	 */
	private boolean openDocumentInExternalViewer(File documentFile, String documentMimeType, String externalViewerAppId) {

		if (documentFile == null) {
			logger.error("Document file is null. Cannot open reader.");
			return false;
		} else if (documentMimeType == null) {
			logger.error("Document mime type is null. Cannot open reader.");
			return false;
		} else {

			/* Determine content uri, this uri is used to communicate between the files provider and the document reader application which opens the file */
			Uri contentUri = DocumentProviderContract.createContentUri(documentFile);
			logger.debug("ContentUri: " + contentUri.toString());

			// Document Schedule Removal after 30s from now:
			startDocumentRemovalTimer(documentFile);

			// The removal timer above is armed before startActivity, so the file is deleted 30
			// seconds later even when no viewer is found.
			String mimeType = convertDocumentMimeType(documentMimeType);

			logger.debug("Determined document mime type: " + mimeType);

			Intent openIntent = new Intent();
			openIntent.setDataAndType(contentUri, mimeType);
			openIntent.setAction(Intent.ACTION_VIEW);
			// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI. setFlags
			// replaces any flags set earlier.
			openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// With a package set, only that app can handle the intent. Null lets Android choose
			// among matching viewers.
			if (externalViewerAppId != null) {
				openIntent.setPackage(externalViewerAppId);
			}

			try {
				startActivity(openIntent);
			} catch (ActivityNotFoundException e) {
				logger.error("No viewer found for the document.", e);
				return false;
			}
			// On success this activity closes. The error text stays visible only when
			// startActivity throws.
			finish();
			return true;
		}
	}

	/**
	 * Maps three non-standard type names to standard ones; for example, "application/text" becomes
	 * "text/plain". Matching is exact and case-sensitive, and any other value passes through
	 * unchanged. The caller has already rejected null.
	 */
	private String convertDocumentMimeType(String documentMimeType) {
		String mimeType = documentMimeType;

		if (documentMimeType.equals("application/html")) {
			mimeType = "text/html";
		} else if (documentMimeType.equals("application/text")) {
			mimeType = "text/plain";
		} else if (documentMimeType.equals("text/rtf")) {
			mimeType = "application/rtf";
		}

		return mimeType;
	}

	/**
	 * Each call creates its own Timer. After 30000 ms the removal task deletes the file, and its
	 * onPostExecute then calls finish().
	 */
	private void startDocumentRemovalTimer(final File documentFile) {

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				logger.debug("Deleting document after 30s");
				new AsyncRemoveDocumentBinaryForProviderTask().execute(documentFile);
			}
		};

		Timer timer = new Timer();
		timer.schedule(task, 30000);
	}

	/**
	 * A package counts as installed when PackageManager returns its info. NameNotFoundException is
	 * the only signal for not installed.
	 */
	private boolean isExternalViewerInstalled(String appID) {
		PackageManager pm = getPackageManager();
		ApplicationInfo info;
		boolean installed = false;
		try {
			info = pm.getApplicationInfo(appID, 0);
			installed = true;
			logger.debug("External Viewer is installed! - Application Info: " + info);
		} catch (PackageManager.NameNotFoundException e) {
			logger.debug("External Viewer is not installed.");
		}
		return installed;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Downloads the binary and writes the file off the UI thread, then reports through
	 * LoadingResult. A null result stands for any failure.
	 */
	private final class AsyncPrepareDocumentBinaryForProviderTask extends PooledAsyncTask<Document, Void, LoadingResult> {

		@Override
		protected void onPreExecute() {
			loadingContainer.setVisibility(View.VISIBLE);
			errorTextView.setVisibility(View.GONE);
		}

		@Override
		protected LoadingResult doInBackground(Document... documents) {
			Document document = documents[0];

			return createTemporaryDocumentFile(document);
		}

		private LoadingResult createTemporaryDocumentFile(Document document) {

			String documentTitle = document.getTitle();
			String documentType = document.getType();

			if (documentType != null) {
				// Lowercasing happens before the emptiness check. A missing or empty type stops
				// here, before any download.
				documentType = documentType.toLowerCase();
			}

			if (documentType == null || documentType.isEmpty()) {
				logger.error("Error! Document Type is null. Cannot distiguish mime type.");
				return null;
			}

			try {

				Binary binary = documentService.getBinary(document);
				// The MIME type handed to the viewer comes from the binary, not from the
				// document's type.
				String documentMimeType = binary.getMimeType();

				logger.debug("MimeType: " + documentMimeType);

				byte[] binaryData = binary.getData();

				// Empty data counts as a failure, so a zero-byte file is never written or opened.
				if (binaryData == null || binaryData.length <= 0) {
					logger.error("Document Binary data is null or empty.");
					return null;
				}

				File documentFile = DocumentProviderContract.writeDocumentFile(DocumentActivity.this, binaryData);

				LoadingResult result = new LoadingResult();
				result.documentFile = documentFile;
				result.documentMimeType = documentMimeType;
				result.documentType = documentType;
				result.documentTitle = documentTitle;

				return result;

			} catch (ServiceException e) {
				logger.error("Error during Document Service Processing", e);
			} catch (FileNotFoundException e) {
				logger.error("Document could not be found / created!", e);
			} catch (IOException e) {
				logger.error("Error During File Output", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(LoadingResult result) {
			// afterLoadingFinished runs first. The spinner is hidden afterwards on every path,
			// including that method's early returns.
			afterLoadingFinished(result);
			loadingContainer.setVisibility(View.GONE);
		}

		private void afterLoadingFinished(LoadingResult result) {
			if (result == null) {
				showDocumentLoadingError();
				return;
			}

			// A file that is missing or no longer exists counts as a loading failure.
			if (result.documentFile == null || !result.documentFile.exists()) {
				showDocumentLoadingError();
				return;
			}

			boolean documentWasOpened = false;

			boolean externalViewerSpecified = false;
			// An empty package ID counts as unspecified, so Android chooses the viewer.
			if (externalViewerAppID != null && !externalViewerAppID.isEmpty()) {
				externalViewerSpecified = true;
			}

			if (externalViewerSpecified) {
				boolean externalViewerApplicationIsInstalled = isExternalViewerInstalled(externalViewerAppID);
				if (!externalViewerApplicationIsInstalled) {
					/* External Reader specified, but not Installed. -> Show error message. */
					showExternalReaderNotInstalledError();
					// Returning here starts no removal timer, so the activity stays open showing
					// the error.
					return;
				} else {
					/* External Reader specified and installed. Try start Activity with this reader explicitly */
					documentWasOpened = openDocumentInExternalViewer(result.documentFile, result.documentMimeType, externalViewerAppID);
				}
			} else {
				/* No explicitly declared reader. Try let Android figure out a reader to show the document. */
				documentWasOpened = openDocumentInExternalViewer(result.documentFile, result.documentMimeType, null);
			}

			if (!documentWasOpened) {
				showDocumentOpeningError();
			}
		}

		private void showDocumentOpeningError() {
			errorTextView.setText(R.string.documents_activity_error_opening);
			errorTextView.setVisibility(View.VISIBLE);
		}

		private void showExternalReaderNotInstalledError() {
			errorTextView.setVisibility(View.VISIBLE);
			errorTextView.setText(R.string.documents_activity_external_application_not_found);
		}

		private void showDocumentLoadingError() {
			errorTextView.setText(R.string.documents_activity_error_loading);
			errorTextView.setVisibility(View.VISIBLE);
		}

	}

	private class LoadingResult {
		public File documentFile;
		public String documentMimeType;
		public String documentType;
		public String documentTitle;
	}

	/**
	 * Deletes the shared file and then finishes the activity. A missing file is logged; a null one
	 * is skipped.
	 */
	private final class AsyncRemoveDocumentBinaryForProviderTask extends PooledAsyncTask<File, Void, Void> {
		@Override
		protected Void doInBackground(File... params) {
			File file = params[0];

			if (file != null) {
				if (file.exists()) {
					boolean deleted = file.delete();

					if (deleted) {
						logger.info("Document with Name: " + file.getAbsolutePath() + " was removed successfully!");
					}
				} else {
					logger.error("Document with Name: " + file.getAbsolutePath() + " could not be removed or has never been created!");
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the delete succeeded.
			finish();
		}
	}

}
