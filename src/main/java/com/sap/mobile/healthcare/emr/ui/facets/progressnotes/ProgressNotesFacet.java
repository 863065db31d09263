/*
 * Shows a patient's progress notes as a filterable list and opens a note's image or audio
 * attachment when its button is clicked. loadData fetches the notes (with attachments if the
 * server offers them) and the categories, and onAfterLoadData then hands those categories to the
 * adapter. A click starts a pooled background task that downloads the attachment binary and, by
 * MIME type, either shows an image through the shared static PhotoActivity.image field or writes
 * the audio to a private file for a playback activity, whose result deletes that file.
 * Creator-role filtering relies on addFiltersFromEntity caching localized role strings that
 * matches later compares against. The facet also listens for progress-note capture notifications
 * and reloads when a note is created.
 */
package com.sap.mobile.healthcare.emr.ui.facets.progressnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.capture.CaptureDataNotificationCenter;
import com.sap.mobile.healthcare.commons.capture.audio.PlaybackDialogActivity;
import com.sap.mobile.healthcare.commons.capture.photo.PhotoActivity;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.utils.BitmapUtils;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.capture.ProgressNoteCaptureListener;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityPreviewViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.ListViewBasedEntityDisplayFacet;
import com.sap.mobile.healthcare.facets.preview.DefaultFacetPreviewItemViewHolder;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNoteCategory;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNotesService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

public class ProgressNotesFacet extends ListViewBasedEntityDisplayFacet<ProgressNote> 
								implements View.OnClickListener, ProgressNoteCaptureListener {

	public static final String FACETID_NOTES = "notes";
	
	/**
	 * Not final: onAttach overwrites it with a localized label, and getFilterIdentifiers returns
	 * whatever value it holds at call time, so the filter id depends on onAttach having run first.
	 */
	private static String CREATOR_ROLE_FILTER_TYPE = "CREATOR_ROLE_FILTER";
	
	/**
	 * DateFormat is not thread-safe; in this class both formats are used only inside the preview
	 * holder's fill method.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static final DateFormat TIME_DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	
	/**
	 * Links the playback dialog's result back to onActivityResult, which deletes the temporary
	 * audio file written for it.
	 */
	private static final int PLAYBACK_AUDIO_REQUEST_CODE = 12345;
	
	private final SAPLogger logger = SAPLogManager.getCategoryLogger(ProgressNotesFacet.class);

	/**
	 * Written by loadData and read by onAfterLoadData; it becomes an empty list when the server
	 * reports no categories.
	 */
	private List<ProgressNoteCategory> progressNotesCategories;
	
	/**
	 * Built in getAccessoryViewContents; the fetch task toggles its visibility, so it must exist
	 * before any attachment button is clicked.
	 */
	private View downloadingAttachmentView;
	
	private ProgressNotesAdapter adapter;
	
    /**
     * Compared with startsWith against a trimmed, lower-cased type, so " Image/PNG" becomes
     * "image/png" and passes.
     */
    private static final String MIME_TYPE_IMAGE_PREFIX = "image";
    
    private static final String MIME_TYPE_AUDIO_PREFIX = "audio";
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		logger.debug("Progress Notes Facet Fragment was attached. Registering for clinical task capture notifications");
		
		// Paired with the unregister call in onDetach so notifications stop reaching this facet
		// once it leaves its activity.
		CaptureDataNotificationCenter.INSTANCE.registerForNotification(ProgressNoteCaptureListener.PROGRESS_NOTE_NOTIFICATION, this);
		
		// Replaces the static default with the localized role-filter label used as the filter
		// identifier.
		CREATOR_ROLE_FILTER_TYPE = activity.getString(R.string.progressnotes_filtercategory_creator_role);
		
	}
	

	
	@Override
	public void onDetach() {
		super.onDetach();
		
		logger.debug("Progress Notes Facet Fragment was detached. De-registering for clinical task capture notifications");
		
		CaptureDataNotificationCenter.INSTANCE.unregisterForNotification(ProgressNoteCaptureListener.PROGRESS_NOTE_NOTIFICATION, this);
		
	}


	@Override
	public void onDestroy(){
		// PhotoActivity.image is a static bitmap shared with the photo screen; recycling frees its
		// pixels, and nulling it drops the reference this facet set.
		if(PhotoActivity.image != null && !PhotoActivity.image.isRecycled()){
			PhotoActivity.image.recycle();
		}
		PhotoActivity.image = null;
		super.onDestroy();
	}
	@Override
	protected View getAccessoryViewContents(LayoutInflater inflater, ViewGroup parent) {
		// Load Accessory View here
		downloadingAttachmentView = inflater.inflate(R.layout.downloading_attachment_view, parent, false);
		
		TextView labelView = (TextView)downloadingAttachmentView.findViewById(R.id.label);
		
		labelView.setText(R.string.notes_downloading_attachment);
		
		// Hidden until an attachment fetch starts in onPreExecute.
		downloadingAttachmentView.setVisibility(View.GONE);
		
		return downloadingAttachmentView;
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only a successful result from the playback dialog started in
		// saveAndDisplayAudioAttachment deletes the file; other request codes or a cancelled
		// result leave it on disk.
		if(requestCode == PLAYBACK_AUDIO_REQUEST_CODE && resultCode == Activity.RESULT_OK){
			String audioFileName = data.getStringExtra("playback_filename");
			
			// The extra holds the absolute path returned by saveAudioFile.
			File audioFile = new File(audioFileName);
			
			if(audioFile.exists()){
				audioFile.delete();
				
				logger.debug("Deleted Audio File at path: " + audioFileName);
			} else {
				logger.debug("Audio File does not exists. Could not delete!");
			}
		}
	}
	
	@Override
	public void onClick(View anAttachmentButton) {
		Preferences pref = facetFramework.getPreferences();
		Activity context = getActivity();
		
		boolean isDemoMode = pref.isDemoMode();
		// Demo mode skips the network check; otherwise Wi-Fi or mobile data must be up before a
		// download is attempted.
		if (!ConnectivityCheck.isWifiConnected(context) &&
			!ConnectivityCheck.is3GConnected(context) && 
			!isDemoMode) {
			
			String msg = context.getString(R.string.generic_error_nowificonnection);
			ErrorNotificationCenter.INSTANCE.showError(msg, 5000);
		} else {
			Button attachmentButton = (Button)anAttachmentButton;
			// The button's tag must hold an Attachment or the cast throws; a null tag passes
			// through, and doInBackground then returns null without fetching.
			Attachment attachment = (Attachment)attachmentButton.getTag();
		
			Model model = facetFramework.getModel();
			AsyncAttachmentDataFetchingTask dataFetchingTask = new AsyncAttachmentDataFetchingTask(model);
		
			// Runs on the shared pool executor, so several attachment downloads can run in
			// parallel.
			dataFetchingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(), attachment);
		}
	}
	
	/**
	 * onPreExecute shows the downloading view, doInBackground fetches the binary on a worker
	 * thread, and onPostExecute hides the view and dispatches on the UI thread by MIME type.
	 */
	private class AsyncAttachmentDataFetchingTask extends PooledAsyncTask<Attachment, Void, Binary> {

		private Model model;
		
		/**
		 * Set on the worker thread from the attachment's metadata and read in onPostExecute as the
		 * fallback when the binary carries no type.
		 */
		private String attachmentMimeType;
		
		public AsyncAttachmentDataFetchingTask(Model model){
			this.model = model;
		}
		
		@Override
		protected void onPreExecute() {
			// Show Accessory view in progress facet
			ProgressNotesFacet.this.downloadingAttachmentView.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Binary doInBackground(Attachment... params){
			Binary binary = null;
			
			if(params != null){
				// Only the first attachment passed in is fetched.
				Attachment attachment = params[0];
				
				if(attachment != null){
					try {
						attachmentMimeType = attachment.getData().getMimeType();
						
						AttachmentService attachmentsService = model.getService(AttachmentService.class);
				
						binary = attachmentsService.getBinaryData(attachment);
					} catch (ServiceException e) {
						logger.error("Error! Fetching Attachment Data from server failed.", e);
					} catch (ServiceUnavailableException e) {
						logger.error("Error! Fetching Attachment Data from server failed.", e);
					}
				}
			}
			
			return binary;
		}
		
		@Override
		protected void onPostExecute(Binary attachmentBinary){
			ProgressNotesFacet.this.downloadingAttachmentView.setVisibility(View.GONE);
			
			// Once the fragment is detached, getActivity is null and starting the viewer
			// activities is not possible, so the result is dropped.
			if(!ProgressNotesFacet.this.isAdded()){
				// If the facet is no longer attached, we should discard fetch data.
				logger.warn("Warning! Async Task returned but facet is no longer attached to activity. Discarding data.");
				return;
			}
			
			if(attachmentBinary != null){
				String binaryMimeType = attachmentBinary.getMimeType();
				
				byte[] data = attachmentBinary.getData();
				
				// For example, a binary with no type, non-empty data and the attachment type
				// "Audio/AMR " becomes "audio/amr" and goes to the audio branch.
				if(data != null && data.length != 0){
					// Prefer the binary's mime type, fall back to the attachment's
					if(binaryMimeType == null){
						if(attachmentMimeType == null){
							logger.error("Error! Could not distinguish mime type of attachment data. Not displaying attachment.");
						} else {
							// The cleaned value is stored back into the field before the prefix
							// checks.
							attachmentMimeType = attachmentMimeType.trim().toLowerCase();
							
							if(attachmentMimeType.startsWith(MIME_TYPE_IMAGE_PREFIX)){
								convertAndDisplayImageAttachment(data);
							} else if (attachmentMimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)){
								saveAndDisplayAudioAttachment(data);
							} else {
								logger.error("Error! Mime type of attachment is neither image/* nor audio/*. Cannot display attachment.");
							}
						}
					} else {
						binaryMimeType = binaryMimeType.trim().toLowerCase();
						
						if(binaryMimeType.startsWith(MIME_TYPE_IMAGE_PREFIX)){
							convertAndDisplayImageAttachment(data);
						} else if (binaryMimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)){
							saveAndDisplayAudioAttachment(data);
						} else {
							logger.error("Error! Mime type of attachment is neither image/* nor audio/*. Cannot display attachment.");
						}
					}
				} else {
					logger.error("Error! Binary data returned for attachment was null or empty. Not displaying attachment.");
				}
			}
		}

		private void convertAndDisplayImageAttachment(byte[] data){
			// Decodes the downloaded bytes into a bitmap through BitmapUtils.
			Bitmap bitmap = BitmapUtils.decodeArray(data, null, 1024);
			
			// Any earlier image is recycled before the static field is replaced, so the shared
			// field refers to at most one bitmap.
			if(PhotoActivity.image != null && !PhotoActivity.image.isRecycled()){
				PhotoActivity.image.recycle();
			}
			// The bitmap reaches PhotoActivity through this static field; the intent carries no
			// image data.
			PhotoActivity.image = bitmap;
			
			Intent imageActivityIntent = new Intent(getActivity(), PhotoActivity.class);
			startActivity(imageActivityIntent);
		}
		
		private void saveAndDisplayAudioAttachment(byte[] data){
			try {
				String audioFileName = saveAudioFile(data);
				
				Intent playbackAudioIntent = new Intent(getActivity(), PlaybackDialogActivity.class);
				
				playbackAudioIntent.putExtra("playback_filename", audioFileName);
				
				// Started from the fragment so that this facet's onActivityResult receives the
				// result and deletes the file.
				ProgressNotesFacet.this.startActivityForResult(playbackAudioIntent, PLAYBACK_AUDIO_REQUEST_CODE);
			} catch (IOException e) {
				logger.error("Error! Could not save audio file for playback.", e);
			}
		}
		
		
		private String saveAudioFile(byte[] data) throws IOException {
			// A random UUID name keeps repeated downloads from overwriting each other's files.
			final String randomAudioFileName = UUID.randomUUID().toString();
			final String baseDir = getActivity().getFilesDir().getAbsolutePath();
			
			// openFileOutput with MODE_PRIVATE writes into the app's files directory, which is the
			// same directory used for baseDir, so the returned path points at this file.
			FileOutputStream outputStream = getActivity().openFileOutput(randomAudioFileName, Context.MODE_PRIVATE);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
			
			bufferedOutputStream.write(data);
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			
			final String audioFilePath = baseDir + File.separator + randomAudioFileName;
			
			logger.debug("Stored audio file to the following path: " + audioFilePath);
			
			return audioFilePath;
		}
	}


	
	@Override
	protected EntityDisplayAdapter<ProgressNote> createEntityDisplayAdapter() {
		// Remove the divider between the list items of this facet
		((ListView)getEntityContainerView()).setDivider(null);
		
		BrandingManager brandingManager = facetFramework.getBrandingManager();
		
		// Kept in a field so onAfterLoadData can pass the loaded categories to the same adapter.
		adapter = new ProgressNotesAdapter(getActivity(), this, brandingManager);
		

		
		return adapter;
	}


	@Override
	protected EntityPreviewViewHolder<ProgressNote> createPreviewViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
		return new DefaultFacetPreviewItemViewHolder<ProgressNote>(layoutInflater, parent) {
			@Override
			public void fill(ProgressNote note) {
				String creatorName = note.getCreatorName();
				ProgressNote.CreatorRole creatorRole = ProgressNote.CreatorRole.fromString(note.getCreatorRole());
				Date observationTimestamp = note.getObservationTimestamp();
				
				
				String description = note.getDescription();
				Context ctx = parent.getContext();
				
				// Handle creator name unavailable
				if(creatorName == null || creatorName.length() <= 0){
					creatorName = ctx.getString(R.string.notes_noInformationsAboutWriter);
				}
				
				// Handle creator role text
				String roleString;
				
				switch (creatorRole) {
					case NURSE: roleString = ctx.getString(R.string.notes_creator_role_nurse); break;
					case PHYSICIAN: roleString = ctx.getString(R.string.notes_creator_role_physician); break;
					case OTHER: roleString = ctx.getString(R.string.notes_creator_role_other); break;
					default: roleString = ctx.getString(R.string.notes_creator_role_unknown); break;
				}
				
				// Handle Date
				String dateString = ctx.getString(R.string.clinical_tasks_no_date);
				
				if(observationTimestamp != null){
					DateTime dt = new DateTime(observationTimestamp);
					
					if(dt != null){
						DateMidnight todayMidnight = new DateTime().toDateMidnight();
						DateMidnight tomorrowMidnight = todayMidnight.plusDays(1);
						DateMidnight inTwoDaysMidnight = todayMidnight.plusDays(2);
						// With today's midnight as the base, a note at 14:30 today shows "today"
						// plus the short time, one at 09:00 tomorrow shows "tomorrow" plus the
						// time, and one from yesterday gets the short date-time format.
						if (dt.isAfter(todayMidnight) && dt.isBefore(tomorrowMidnight)) {
							dateString = ctx.getString(R.string.date_today) + " " + TIME_DATE_FORMAT.format(observationTimestamp);
						} else if (dt.isAfter(tomorrowMidnight) && dt.isBefore(inTwoDaysMidnight)){
							dateString = ctx.getString(R.string.date_tomorrow) + " " + TIME_DATE_FORMAT.format(observationTimestamp);
						} else {
							dateString = DEFAULT_DATE_FORMAT.format(observationTimestamp);
						}
					}
				}
				
				// Handle note description text
				if (description == null){
					description = ctx.getString(R.string.notes_noText);
				}
				
				
				TextView labelCreatorName = getFirstLine();
				TextView labelObservationDate = getRightFirstLine();
				TextView labelDescription = getSecondLine();
				TextView labelCreatorRole = getRightSecondLine();
				
				// The first line shows the description, the second line the creator name, and the
				// right column the date and role.
				labelCreatorName.setText(description);
				labelObservationDate.setText(dateString);
				labelDescription.setText(creatorName);
				labelCreatorRole.setText(roleString);
				
			}
		};
	}


	@Override
	protected List<ProgressNote> loadData(FacetContext facetContext) throws Exception {
		// Access Notes Service
		final Model model = facetFramework.getModel();
		final Patient patient = facetContext.getPatient();
		final TimeInterval timeInterval = facetContext.getTimeInterval();
		final ProgressNotesService progressNotesService = model.getService(ProgressNotesService.class);
		
		List<ProgressNote> progressNotes = null;
		
		// The server's capability flag decides which of the two fetch calls is made.
		boolean attachmentsAvailable = progressNotesService.attachmentsDownloadAvailable();
		if(attachmentsAvailable){
			logger.debug("Server indicates that attachments are available. Fetching progress notes including attachments.");
			
			progressNotes = progressNotesService.getProgressNotesIncludingAttachments(patient, timeInterval);
		} else {
			logger.debug("Server indicates that attachments are NOT available. Fetching progress notes without attachments.");
			
			progressNotes = progressNotesService.getProgressNotes(patient, timeInterval);
		}
		
		// A null or empty result is thrown as an exception instead of being returned as an empty
		// list, and categories are not fetched in that case.
		if(progressNotes == null || progressNotes.isEmpty()){
			logger.warn("Progress notes returned from server are null or empty.");
			
			throw new Exception("Progress notes returned from server are null or empty.");
		}
		
		
		boolean categoriesAvailable = progressNotesService.categoriesAvailable();
		
		if(categoriesAvailable){
			logger.debug("Server indicates that progress note categories are available. Fetching categories.");
			
			progressNotesCategories = progressNotesService.getCategories();
		} else {
			logger.debug("Server indicates that progress note categories are NOT available. Using no categories.");
			
			progressNotesCategories = new ArrayList<ProgressNoteCategory>();
		}
		
		return progressNotes;
	}

	@Override
	protected void onAfterLoadData(List<ProgressNote> result, FacetContext facetContext){
		super.onAfterLoadData(result, facetContext);
		// Passes the categories fetched in loadData to the adapter and redraws the list.
		adapter.setProgressNoteCategories(progressNotesCategories);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected LinkedHashSet<String> getFilterIdentifiers() {
		final LinkedHashSet<String> filterTypes = new LinkedHashSet<String>();
		// Only one filter group exists, identified by the localized creator-role label.
		filterTypes.add(CREATOR_ROLE_FILTER_TYPE);
		return filterTypes;
	}
	
	
	
	@Override
	protected String getFilterLabel(String filterId, String filterEntryId) {
		// When the entry equals the localized "all" text, the label becomes the creator-role
		// category name followed by that entry in parentheses; other entries use the base label.
		return getString(R.string.all).equals(filterEntryId) ? getString(R.string.progressnotes_filtercategory_creator_role)  + " (" + filterEntryId + ")" : super.getFilterLabel(filterId, filterEntryId);
	}
	
	
		
	@Override
	protected void addFiltersFromEntity(Set<String> filters, ProgressNote entity, String filterId) {
		// Each note adds exactly one role string; the set removes duplicates, so many nurse notes
		// yield one nurse entry.
		final ProgressNote.CreatorRole creatorRole = ProgressNote.CreatorRole.fromString(entity.getCreatorRole());
		
		switch (creatorRole) {
			case NURSE: {
				// The localized string is also cached in a field that matches compares against, so
				// matches returns false for a role until a note with that role has passed through
				// here.
				nurseFilter = getActivity().getString(R.string.notes_creator_role_nurse);
				filters.add(nurseFilter);
				break;
			}
			case PHYSICIAN: {
				physicianFilter = getActivity().getString(R.string.notes_creator_role_physician);
				filters.add(physicianFilter);
				break;
			}
			// Every role other than NURSE and PHYSICIAN is filed under the "other" string.
			default: {
				otherFilter = getActivity().getString(R.string.notes_creator_role_other);
				filters.add(otherFilter);
				break;
			}
		}
	}

	/**
	 * Set only by addFiltersFromEntity and stay null until it has seen a note of that role.
	 */
	private String nurseFilter;
	private String physicianFilter;
	private String otherFilter; 

	/**
	 * A note matches only when its role's stored filter string equals the selected filter.
	 * CreatorRole.fromString maps unknown or missing roles to OTHER, so they match the "other"
	 * filter under which addFiltersFromEntity files them.
	 */
	@Override
	protected boolean matches(ProgressNote entity, String filter, String filterId) {
		final ProgressNote.CreatorRole role = ProgressNote.CreatorRole.fromString(entity.getCreatorRole());
		
		return (role == ProgressNote.CreatorRole.PHYSICIAN && physicianFilter != null && physicianFilter.equals(filter)) ||
			   (role == ProgressNote.CreatorRole.NURSE && nurseFilter != null && nurseFilter.equals(filter)) ||
			   (role == ProgressNote.CreatorRole.OTHER && otherFilter != null && otherFilter.equals(filter));
	}
	
	
	


	@Override
	public void onDataCreated(ProgressNote data) {
		logger.debug("Progress Note Created: " + data.toString());
		
		// A reload makes the newly created note appear in the list.
		reloadData();
	}


	@Override
	public void onDataUpdated(ProgressNote data) {
		// Updates are only logged; the list is not reloaded.
		logger.debug("Progress Note Updated: " + data.toString());
	}


	@Override
	public void onDataCaptureFinished(ProgressNote data) {
		// Do nothing.
	}






	
}
