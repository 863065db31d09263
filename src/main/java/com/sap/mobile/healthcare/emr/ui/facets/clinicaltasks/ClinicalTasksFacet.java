package com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks;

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
import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.capture.ClinicalTaskCaptureListener;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityPreviewViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.ListViewBasedEntityDisplayFacet;
import com.sap.mobile.healthcare.facets.preview.DefaultFacetPreviewItemViewHolder;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.UserSession;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.attachments.AttachmentService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.Todo.CompleterRole;
import com.sap.mobile.healthcare.model.services.todos.Todo.ProcessorRole;
import com.sap.mobile.healthcare.model.services.todos.Todo.Status;
import com.sap.mobile.healthcare.model.services.todos.TodoCategory;
import com.sap.mobile.healthcare.model.services.todos.TodosService;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Facet which implements the callbacks of the {@link ClinicalTaskCaptureListener}
 * interface. It reacts on freshly captured clinical tasks by reloading its data.
 */
public class ClinicalTasksFacet extends ListViewBasedEntityDisplayFacet<Todo> implements
		ClinicalTaskCaptureListener {
	/**
	 * Both prefixes are compared with startsWith after the MIME type is trimmed and lowercased, so
	 * a value such as " Audio/mpeg" still takes the audio path.
	 */
	private static final String MIME_TYPE_IMAGE_PREFIX = "image";
	private static final String MIME_TYPE_AUDIO_PREFIX = "audio";
	/**
	 * Ties the playback dialog's result back to this facet; onActivityResult deletes the audio
	 * file only when this code returns with RESULT_OK.
	 */
	private static final int PLAYBACK_AUDIO_REQUEST_CODE = 12345;
	/**
	 * These three identifiers are not final because onAttach replaces them with localized resource
	 * strings; the literal values apply only before the first attach, and the new values are
	 * shared by every instance.
	 */
	private static String CATEGORY_FILTER = "CATEGORY_FILTER";
	private static String ROLE_FILTER = "ROLE_FILTER";
	private static String STATUS_FILTER = "STATUS_FILTER";
	/**
	 * The full short date-and-time format is used for preview dates outside today and tomorrow;
	 * TIME_DATE_FORMAT supplies the time after the today or tomorrow label.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.SHORT);
	private static final DateFormat TIME_DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);
	/**
	 * The same duration is passed to every showError call in this file.
	 */
	private static final int ERROR_DISPLAY_DURATION = 5000;

	public static final String FACETID_CLINICAL_TASKS = "todos";

	private final SAPLogger logger = SAPLogManager.getCategoryLogger(ClinicalTasksFacet.class);
	/**
	 * Assigned in createEntityDisplayAdapter; onAfterLoadData dereferences it, so the adapter must
	 * exist before the first load completes.
	 */
	private ClinicalTasksAdapter adapter;
	/**
	 * Written by loadData as a side effect and read by onAfterLoadData; it is set to an empty list
	 * when the server offers no categories.
	 */
	private List<TodoCategory> todoCategories;
	/**
	 * Captured in display and handed to AsyncTodoUpdateTask, which refuses to update a task while
	 * this is still null.
	 */
	private Patient patient;
	private TimeInterval timeInterval;
	/**
	 * Created in getAccessoryViewContents; the attachment task toggles its visibility, so it must
	 * exist before handleAttachment runs.
	 */
	private View downloadingAttachmentView;

	@Override
	public void onAttach(Activity activity) {
		// Registration here is matched by unregistration in onDetach, so capture callbacks reach
		// this facet only while it is attached.
		super.onAttach(activity);
		logger.debug("Clinical Task Facet Fragment was attached. "
				+ "Registering for clinical task capture notifications");
		CaptureDataNotificationCenter.INSTANCE.registerForNotification(
				ClinicalTaskCaptureListener.CLINICAL_TASK_NOTIFICATION, this);
		// Reloaded on every attach so that the filter identifiers follow the activity's current
		// resources; the filter methods compare against these values.
		ClinicalTasksFacet.CATEGORY_FILTER = activity
				.getString(R.string.clinical_tasks_filtercategory_category);
		ClinicalTasksFacet.ROLE_FILTER = activity
				.getString(R.string.clinical_tasks_filtercategory_role);
		ClinicalTasksFacet.STATUS_FILTER = activity
				.getString(R.string.clinical_tasks_filtercategory_status);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		logger.debug("Clinical Task Facet Fragment was detached. "
				+ "De-registering for clinical task capture notifications");
		CaptureDataNotificationCenter.INSTANCE.unregisterForNotification(
				ClinicalTaskCaptureListener.CLINICAL_TASK_NOTIFICATION, this);
	}

	@Override
	public void onDestroy() {
		logger.debug("On Destroy called.");
		// Frees the bitmap that convertAndDisplayImageAttachment left in PhotoActivity's static
		// field. The bitmap is recycled only if it is not already recycled, and the field is then
		// cleared so that a later check skips it.
		if (PhotoActivity.image != null && !PhotoActivity.image.isRecycled()) {
			PhotoActivity.image.recycle();
		}
		PhotoActivity.image = null;
		super.onDestroy();
	}

	@Override
	public void display(FacetContext context) {
		// Keeps the patient for task updates; loadData does not use these fields and reads the
		// patient and interval from its own context argument.
		super.display(context);
		patient = context.getPatient();
		timeInterval = context.getTimeInterval();
	}

	public void handleAttachment(Attachment attachment, Button attachmentButton) {
		logger.debug("handleAttachment called " + attachment);
		Preferences preferences = facetFramework.getPreferences();
		Activity context = this.getActivity();
		boolean demoMode = preferences.isDemoMode();
		// Without Wi-Fi or 3G the fetch is refused with an error message, unless demo mode is on,
		// in which case it goes ahead regardless of connectivity.
		if (!ConnectivityCheck.isWifiConnected(context)
				&& !ConnectivityCheck.is3GConnected(context) && !demoMode) {
			// no connection and not in demo mode: show an error
			ErrorNotificationCenter.INSTANCE.showError(
					context.getString(R.string.generic_error_nowificonnection),
					ERROR_DISPLAY_DURATION);
		} else {
			Model model = facetFramework.getModel();
			// The task keeps the facet so that onPreExecute can show the downloading overlay and
			// onPostExecute can launch a viewer.
			AsyncAttachmentDataFetchingTask dataFetchingTask = new AsyncAttachmentDataFetchingTask(
					this, model);
			dataFetchingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(),
					new Attachment[] { attachment });
		}
	}

	public void handleTaskFinished(Todo task, Button finishButton) {
		Model model = facetFramework.getModel();
		UserSession userSession = model.getUserSession();
		User user = userSession.getUser();
		// Marks the task completed locally before sending it: the status, the session user's name,
		// the physician role and the current time. These fields stay set on the passed object
		// whether or not the server update succeeds.
		task.setStatus(Status.COMPLETED.toString());
		task.setCompleterName(user.getName());
		task.setCompleterRole(CompleterRole.PHYSICIAN.toString());
		task.setCompletedOn(Calendar.getInstance().getTime());
		// The finish button is passed along so that it is marked selected and made non-clickable
		// only after a successful update.
		AsyncTodoUpdateTask updateTask = new AsyncTodoUpdateTask(finishButton, patient, model, this);
		updateTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor(),
				new Todo[] { task });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PLAYBACK_AUDIO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			/*
			 * if the activity used for playing back audio is finished, the
			 * return value is an absolute path in the file system where the
			 * audio file has been saved to. This file is now safe to be deleted
			 */
			String fileName = data.getStringExtra("playback_filename");
			// The path comes from the same "playback_filename" extra that
			// saveAndDisplayAudioAttachment put into the launching intent.
			File audioFile = new File(fileName);
			if (audioFile.exists()) {
				audioFile.delete();
				logger.debug("Deleted Audio File at path: " + fileName);
			} else {
				logger.debug("Audio File does not exists. Could not delete!");
			}
		}
		// super is called for every request code, including the playback one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected List<Todo> loadData(FacetContext facetContext) throws Exception {
		Patient patient = facetContext.getPatient();
		TimeInterval timeInterval = facetContext.getTimeInterval();
		Model model = facetFramework.getModel();
		TodosService todosService = model.getService(TodosService.class);
		if (!todosService.todosAvailable()) {
			logger.debug("Server indicates that Todos are not supported.");
			throw new Exception("Server indicates that Todos are not supported.");
		}

		List<Todo> todos;
		if (todosService.attachmentsDownloadAvailable()) {
			logger.debug("Server indicates that attachments are available. "
					+ "Fetching clinical tasks including attachments.");
			todos = todosService.getTodosIncludingAttachments(patient, timeInterval);
		} else {
			logger.debug("Server indicates that attachments are NOT available. "
					+ "Fetching clinical tasks without attachments.");
			todos = todosService.getTodos(patient, timeInterval);
		}
		// A null or empty list is thrown as an exception rather than returned, so an empty result
		// reaches the base class as a failed load.
		if (todos == null || todos.isEmpty()) {
			logger.warn("List of Todos from Server were null or empty.");
			throw new Exception("List of Todos from Server were null or empty.");
		}

		// Categories are requested only when the server advertises them; otherwise an empty list
		// keeps onAfterLoadData from handing the adapter a stale or null list.
		if (todosService.categoriesAvailable()) {
			logger.debug("Server indicates that clinical task categories are available. "
					+ "Fetching categories.");
			todoCategories = todosService.getCategories();
		} else {
			logger.debug("Server indicates that clinical task categories are NOT available. "
					+ "Not fetching categories.");
			todoCategories = new ArrayList<TodoCategory>();
		}

		return todos;
	}

	@Override
	protected List<Todo> fetchPreviewEntities(FacetContext facetContext) throws Exception {
		// Reuses loadData, so a preview also refreshes the categories and fails the same way on an
		// empty list. It then removes, in place, every task whose parsed status is not OPEN. For
		// statuses OPEN, COMPLETED and UNKNOWN, only the first remains, and the returned list must
		// support removal.
		List<Todo> previewTodos = loadData(facetContext);
		if (previewTodos == null) {
			previewTodos = null;
		} else {
			Iterator<Todo> todoIt = previewTodos.iterator();
			while (todoIt.hasNext()) {
				Todo todo = todoIt.next();
				Status status = Todo.Status.fromString(todo.getStatus());
				if (status != Status.OPEN) {
					todoIt.remove();
				}
			}
		}
		return previewTodos;
	}

	@Override
	protected void onAfterLoadData(List<Todo> result, FacetContext facetContext) {
		super.onAfterLoadData(result, facetContext);
		// Pushes the categories from the latest loadData into the adapter, then refreshes the rows
		// so that they pick up the new categories.
		adapter.setTodoCategories(todoCategories);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected EntityDisplayAdapter<Todo> createEntityDisplayAdapter() {
		/* remove the list dividers */
		ListView entityContainerView = (ListView) getEntityContainerView();
		// A null divider removes the separator lines between rows.
		entityContainerView.setDivider(null);
		/* creating the adapter, which works for all list elements */
		BrandingManager brandingManager = facetFramework.getBrandingManager();
		Preferences preferences = facetFramework.getPreferences();
		adapter = new ClinicalTasksAdapter(getActivity(), this, brandingManager, preferences);
		return adapter;
	}

	@Override
	protected LinkedHashSet<String> getFilterIdentifiers() {
		// LinkedHashSet keeps insertion order, so the filters are presented as category, role,
		// status; the strings are the localized values set in onAttach.
		LinkedHashSet<String> filterTypes = new LinkedHashSet<String>();
		filterTypes.add(CATEGORY_FILTER);
		filterTypes.add(ROLE_FILTER);
		filterTypes.add(STATUS_FILTER);
		return filterTypes;
	}

	@Override
	protected void addFiltersFromEntity(Set<String> filters, Todo todo, String filterId) {
		if (CATEGORY_FILTER.equals(filterId)) {
			String categoryLabel = todo.getCategoryLabel();
			if (categoryLabel != null) {
				filters.add(categoryLabel);
			} else {
				filters.add(getString(R.string.clinical_tasks_no_category));
			}
		} else if (ROLE_FILTER.equals(filterId)) {
			ProcessorRole processorRole = Todo.ProcessorRole
					.fromString(todo.getProcessorRole());
			CompleterRole completerRole = Todo.CompleterRole
					.fromString(todo.getCompleterRole());
			Status status = Todo.Status.fromString(todo.getStatus());
			// Exactly one role label is added per task: a task that is not completed contributes
			// its processor role and a completed one its completer role. For example, a completed
			// task finished by a nurse adds the completer nurse label; roles outside the three
			// named cases map to the "others" label.
			if (status != Status.COMPLETED) {
				String processorRoleString;
				switch (processorRole) {
				case MYSELF:
					processorRoleString = getString(R.string.clinical_tasks_processor_role_myself);
					break;
				case PHYSICIAN:
					processorRoleString = getString(R.string.clinical_tasks_processor_role_physician);
					break;
				case NURSE:
					processorRoleString = getString(R.string.clinical_tasks_processor_role_nurse);
					break;
				default:
					processorRoleString = getString(R.string.clinical_tasks_processor_role_others);
					break;
				}
				filters.add(processorRoleString);
			}
			if (status == Status.COMPLETED) {
				String completerRoleString;
				switch (completerRole) {
				case MYSELF:
					completerRoleString = getString(R.string.clinical_tasks_completer_role_myself);
					break;
				case PHYSICIAN:
					completerRoleString = getString(R.string.clinical_tasks_completer_role_physician);
					break;
				case NURSE:
					completerRoleString = getString(R.string.clinical_tasks_completer_role_nurse);
					break;
				default:
					completerRoleString = getString(R.string.clinical_tasks_completer_role_others);
					break;
				}
				filters.add(completerRoleString);
			}
		} else if (STATUS_FILTER.equals(filterId)) {
			// Statuses other than OPEN and COMPLETED fall into the unknown label.
			Status status = Todo.Status.fromString(todo.getStatus());
			String statusString;
			switch (status) {
			case OPEN:
				statusString = getString(R.string.clinical_tasks_status_open);
				break;
			case COMPLETED:
				statusString = getString(R.string.clinical_tasks_status_completed);
				break;
			default:
				statusString = getString(R.string.clinical_tasks_status_unknown);
				break;
			}
			filters.add(statusString);
		}

	}

	@Override
	protected boolean matches(Todo todo, String filter, String filterId) {
		boolean result = true;
		if (CATEGORY_FILTER.equals(filterId)) {
			String todoCategory = todo.getCategoryLabel();
			String unknownCategoryFilter = getString(R.string.clinical_tasks_no_category);
			// A null category label matches only the "no category" string, mirroring the fallback
			// in addFiltersFromEntity.
			if ((todoCategory != null && todoCategory.equals(filter))
					|| (todoCategory == null && unknownCategoryFilter.equals(filter))) {
				// filter is OK
			} else {
				result = false;
			}
		} else if (ROLE_FILTER.equals(filterId)) {
			ProcessorRole processorRole = Todo.ProcessorRole
					.fromString(todo.getProcessorRole());
			CompleterRole completerRole = Todo.CompleterRole
					.fromString(todo.getCompleterRole());
			Status status = Todo.Status.fromString(todo.getStatus());

			// Each clause is false only when the filter text is that role's label and the task has
			// that role. The whole condition therefore rejects a task unless one label-and-role
			// pair fits. For example, an open task with processor NURSE and the processor nurse
			// label as the filter leaves the result true; completed tasks are judged by their
			// completer role in the branch below.
			if (!(status == Status.COMPLETED)
					&& (!getString(R.string.clinical_tasks_processor_role_myself).equals(filter) || processorRole != ProcessorRole.MYSELF)
					&& (!getString(R.string.clinical_tasks_processor_role_nurse).equals(filter) || processorRole != ProcessorRole.NURSE)
					&& (!getString(R.string.clinical_tasks_processor_role_others).equals(filter) || processorRole != ProcessorRole.OTHERS)
					&& (!getString(R.string.clinical_tasks_processor_role_physician).equals(filter) || processorRole != ProcessorRole.PHYSICIAN)) {
				result = false;
			} else if (status == Status.COMPLETED
					&& (!getString(R.string.clinical_tasks_completer_role_myself).equals(filter) || completerRole != CompleterRole.MYSELF)
					&& (!getString(R.string.clinical_tasks_completer_role_nurse).equals(filter) || completerRole != CompleterRole.NURSE)
					&& (!getString(R.string.clinical_tasks_completer_role_others).equals(filter) || completerRole != CompleterRole.OTHERS)
					&& (!getString(R.string.clinical_tasks_completer_role_physician).equals(filter) || completerRole != CompleterRole.PHYSICIAN)) {
				result = false;
			}
		} else if (STATUS_FILTER.equals(filterId)) {
			Status status = Todo.Status.fromString(todo.getStatus());
			// Matches only when the filter text is the label for the task's parsed status: OPEN,
			// COMPLETED or UNKNOWN.
			if ((getString(R.string.clinical_tasks_status_completed).equals(filter) && status == Status.COMPLETED)
					|| (getString(R.string.clinical_tasks_status_open).equals(filter) && status == Status.OPEN)
					|| (getString(R.string.clinical_tasks_status_unknown).equals(filter) && status == Status.UNKNOWN)) {
				// filter OK
				result = true;
			} else {
				result = false;
			}

		} else {
			// unknown filter category!
			result = false;
		}
		return result;
	}

	@Override
	protected String getFilterLabel(String filterId, String filterEntryId) {
		// Only the "all" entry is relabelled: it becomes the filter's category name followed by
		// the "all" text in parentheses. Every other entry is labelled by the base class.
		if (CATEGORY_FILTER.equals(filterId) && getString(R.string.all).equals(filterEntryId)) {
			return getString(R.string.clinical_tasks_filtercategory_category) + " (" + filterEntryId
					+ ")";
		} else if (ROLE_FILTER.equals(filterId) && getString(R.string.all).equals(filterEntryId)) {
			return getString(R.string.clinical_tasks_filtercategory_role) + " (" + filterEntryId
					+ ")";
		} else if (STATUS_FILTER.equals(filterId) && getString(R.string.all).equals(filterEntryId)) {
			return getString(R.string.clinical_tasks_filtercategory_status) + " (" + filterEntryId
					+ ")";
		} else {
			return super.getFilterLabel(filterId, filterEntryId);
		}
	}

	@Override
	protected View getAccessoryViewContents(LayoutInflater inflater, ViewGroup parent) {
		/*
		 * create a View which indicates that there is an ongoing operation with
		 * which the user should not interact
		 */
		downloadingAttachmentView = inflater.inflate(R.layout.downloading_attachment_view, parent,
				false);
		TextView label = (TextView) downloadingAttachmentView.findViewById(R.id.label);
		label.setText(R.string.clinical_tasks_downloading_attachment);
		downloadingAttachmentView.setVisibility(View.GONE);
		return downloadingAttachmentView;
	}

	@Override
	public void onDataCreated(Todo data) {
		logger.debug("Task Created: " + data.toString());
		// A newly captured task is shown by reloading the whole list.
		reloadData();
	}

	@Override
	public void onDataUpdated(Todo data) {
		// Only logs; the list is not reloaded for updates.
		logger.debug("Task Updated: " + data.toString());
	}

	@Override
	public void onDataCaptureFinished(Todo data) {
	}

	@Override
	protected EntityPreviewViewHolder<Todo> createPreviewViewHolder(
			LayoutInflater layoutInflater, ViewGroup parent) {
		// fill places the task text on the first line and the creator on the second line, with the
		// date and the status on the right. A missing creator or missing text is replaced by a
		// placeholder string.
		return new DefaultFacetPreviewItemViewHolder<Todo>(layoutInflater, parent) {
			@Override
			public void fill(Todo todo) {
				String creatorName = todo.getCreatorName();
				String text = todo.getText();
				Date creationDate = todo.getCreatedOn();
				Status status = Todo.Status.fromString(todo.getStatus());
				Context ctx = parent.getContext();
				if (creatorName == null || creatorName.length() <= 0) {
					creatorName = ctx.getString(R.string.clinical_tasks_unknown_creator);
				}
				
				String statusString;
				switch (status) {
				case OPEN:
					statusString = ctx.getString(R.string.clinical_tasks_status_open);
					break;
				case COMPLETED:
					statusString = ctx.getString(R.string.clinical_tasks_status_completed);
					break;
				default:
					statusString = ctx.getString(R.string.clinical_tasks_status_unknown);
					break;
				}
				
				// The date stays "no date" when createdOn is null. Both bounds are exclusive, so a
				// time exactly at midnight uses the full format. For example, if it is Tuesday
				// now, Tuesday 09:30 shows the today label plus the time, Wednesday 14:00 shows
				// the tomorrow label, and Monday shows the short date and time.
				String dateString = ctx.getString(R.string.notes_noDate);
				if (creationDate != null) {
					DateTime dt = new DateTime(creationDate);
					if (dt != null) {
						DateMidnight todayMidnight = new DateTime().toDateMidnight();
						DateMidnight tomorrowMidnight = todayMidnight.plusDays(1);
						DateMidnight inTwoDaysMidnight = todayMidnight.plusDays(2);
						if (dt.isAfter(todayMidnight) && dt.isBefore(tomorrowMidnight)) {
							dateString = ctx.getString(R.string.date_today) + " "
									+ TIME_DATE_FORMAT.format(creationDate);
						} else if (dt.isAfter(tomorrowMidnight)
								&& dt.isBefore(inTwoDaysMidnight)) {
							dateString = ctx.getString(R.string.date_tomorrow) + " "
									+ TIME_DATE_FORMAT.format(creationDate);
						} else {
							dateString = DEFAULT_DATE_FORMAT.format(creationDate);
						}
					}
				}
					
				if (text == null || text.length() <= 0) {
					text =  ctx.getString(R.string.clinical_tasks_no_text);
				}
				
				TextView nameLabel = getFirstLine();
				TextView dateLabel = getRightFirstLine();
				TextView textLabel = getSecondLine();	
				TextView statusLabel = getRightSecondLine();
				nameLabel.setText(text);
				dateLabel.setText(dateString);
				textLabel.setText(creatorName);
				statusLabel.setText(statusString);
			}
		};
	}

	/**
	 * An {@link AsyncTask} implementation which will asynchronously update a {@link Todo} on the
	 * server.
	 * <p>
	 * Valid Parameters for this AsyncTask are
	 * <ul>
	 * <li> A Todo object, which should be updated on the server
	 * </ul>
	 * </p>
	 */
	private final static class AsyncTodoUpdateTask extends PooledAsyncTask<Todo, Void, Boolean> {
		private static final SAPLogger logger = SAPLogger.getCategoryLogger(AsyncTodoUpdateTask.class);
		private Button finishButton;
		private Patient patient;
		private Model model;
		/**
		 * The facet supplies strings and reloadData; onPostExecute checks isAdded before using the
		 * facet's UI state.
		 */
		private ClinicalTasksFacet facet;

		public AsyncTodoUpdateTask(Button finishButton, Patient patient, Model model, ClinicalTasksFacet facet) {
			this.finishButton = finishButton;
			this.patient = patient;
			this.model = model;
			this.facet = facet;
		}

		@Override
		protected Boolean doInBackground(Todo... params) {
			// Only the first parameter is used. A null task or patient returns false without
			// contacting the server, which onPostExecute logs as a failure.
			Todo updateableTodo = params[0];
			if (updateableTodo == null) {
				// log something and return
				logger.error("Error! Todo is null. Cannot update Todo.");
				return false;
			}
			if (this.patient == null) {
				// log something and return
				logger.error("Error! Patient must not be null. Cannot update Todo.");
				return false;
			}
			try {
				if (logger.isLoggable(Level.FINE)) {
					logger.debug("Updating Todo: " + updateableTodo.toString());
				}
				TodosService todosService = model.getService(TodosService.class);
				todosService.updateTodo(updateableTodo, patient);
				return true;
			} catch (ServiceException e) {
				/*
				 * Problems with the data delivered to the backend may be
				 * communicated via a backend error, which carries a more
				 * specific error reason to be displayed
				 */
				String errorTextToDisplay = getDisplayErrorMessage(e);
				// The user sees a message built by getDisplayErrorMessage, so a backend reason or
				// a network cause is shown when one is available.
				ErrorNotificationCenter.INSTANCE.showError(errorTextToDisplay,
						ERROR_DISPLAY_DURATION);
				logger.error("Error! There was a problem updating the Todo.", e);
				return false;
			} catch (ServiceUnavailableException e) {
				// Service unavailability gets the generic create/update error text with no further
				// detail.
				ErrorNotificationCenter.INSTANCE.showError(facet
						.getString(R.string.data_capture_create_update_error),
						ERROR_DISPLAY_DURATION);
				logger.error("Error! There was a problem updating the Todo.", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Results are discarded once the facet is detached, so neither the button nor
			// reloadData is touched on a facet without an activity.
			if (!facet.isAdded()) {
				logger.warn("Async Task returned, but facet is no longer attached to an activity. "
						+ "Discarding results.");
			} else if (success) {
				logger.debug("Update of Todo finished. Reloading facet contents.");
				finishButton.setSelected(true);
				finishButton.setClickable(false);
				facet.reloadData();
			} else {
				logger.error("Update of Todo finished after error. See exception stacktrace above.");
			}
		}

		private String getDisplayErrorMessage(ServiceException error) {
			// A backend error message takes priority and is appended to the generic prefix; only
			// when there is no such message is the cause chain inspected.
			ServiceException.ServiceBackendError backendError = error.getBackendError();

			if (backendError != null) {
				String localizedErrorMessage = backendError.getErrorMessage();
				if (localizedErrorMessage != null) {
					return facet.getString(R.string.data_capture_create_update_error)
							+ localizedErrorMessage;
				}
			}
			// backend error were not defined. Try to go through further
			// problems!
			Throwable e = error;
			/* Loop through the causes to search for UnknownHostException or ConnectException */
			do {

				if (e.getCause() != null) {
					e = e.getCause();
					if (e instanceof UnknownHostException) {
						return facet.getString(R.string.data_capture_create_update_error)
								+ facet.getString(R.string.generic_error_unknown_host);
					} else if (e instanceof ConnectException) {
						return facet.getString(R.string.data_capture_create_update_error)
								+ facet.getString(R.string.generic_error_noserverconnection);
					}
				} else {
					return facet.getString(R.string.data_capture_create_update_error);
				}
			} while (true);

		}
	}

	/**
	 * An {@link AsyncTask} implementation which will asynchronously fetch an {@link Attachment}
	 * from the server This task should be started with the {@link AsyncTask#executeOnExecutor()}
	 * method to use the thread pools.
	 * <p>
	 * Valid Parameters for this AsyncTask are
	 * <ul>
	 * <li> An {@link Attachment} object, which has been provided by a backend response
	 * </ul>
	 * </p>
	 */
	private final static class AsyncAttachmentDataFetchingTask extends
			PooledAsyncTask<Attachment, Void, Binary> {
		private static final SAPLogger logger = SAPLogger
				.getCategoryLogger(AsyncAttachmentDataFetchingTask.class);

		private ClinicalTasksFacet facet;
		/**
		 * Written in doInBackground from the attachment entry and read in onPostExecute as the
		 * fallback when the fetched binary carries no MIME type.
		 */
		private String attachmentMimeType;
		private Activity activity;
		private Model model;

		public AsyncAttachmentDataFetchingTask(ClinicalTasksFacet facet, Model model) {
			this.facet = facet;
			this.activity = facet.getActivity();
			this.model = model;
		}

		@Override
		protected void onPreExecute() {
			// Shows the overlay created by getAccessoryViewContents while the download runs.
			facet.downloadingAttachmentView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Binary doInBackground(Attachment... params) {
			// A null parameter array or attachment yields null, which onPostExecute treats as
			// nothing to show after hiding the overlay.
			if (params == null) {
				return null;
			} else {
				Attachment attachment = params[0];
				if (attachment == null) {
					return null;
				} else {
					try {
						// The attachment's own MIME type is recorded before the fetch, so the
						// fallback is available even though the binary is fetched afterwards.
						attachmentMimeType = attachment.getData().getMimeType();
						logger.debug("Attachment data mimetype is " + attachmentMimeType);
						AttachmentService attachmentsService = model
								.getService(AttachmentService.class);
						Binary binaryData = attachmentsService.getBinaryData(attachment);
						return binaryData;
					} catch (ServiceException e) {
						// Fetch failures are only logged; the user sees the overlay disappear with
						// no viewer opened.
						logger.error("Error! Fetching Attachment Data from server failed.", e);
						return null;
					} catch (ServiceUnavailableException e) {
						logger.error("Error! Fetching Attachment Data from server failed.", e);
						return null;
					}
				}
			}

		}

		@Override
		protected void onPostExecute(Binary attachmentBinary) {
			// The overlay is hidden before the isAdded check, so it is hidden even when the
			// results are discarded.
			facet.downloadingAttachmentView.setVisibility(View.GONE);
			if (!facet.isAdded()) {
				// discard results!
				logger.warn("Attachment Fetching task returned, but facet is no longer attached. "
						+ "Discarding results.");
				return;
			}
			if (attachmentBinary != null) {
				String binaryMimeType = attachmentBinary.getMimeType();
				byte[] data = attachmentBinary.getData();
				logger.debug("Attachment mime type is " + attachmentMimeType);
				logger.debug("Binary mime type is " + binaryMimeType);
				// Null or empty data stops processing before any viewer is launched.
				if (data == null || data.length == 0) {
					logger.error("Error! Binary data returned for attachment was null or empty. "
							+ "Not displaying attachment.");
					return;
				}
				// The binary's MIME type wins; the attachment entry's type is used only when the
				// binary has none. For example, a binary type of "IMAGE/JPEG " becomes
				// "image/jpeg" and takes the image path.
				if (binaryMimeType == null) {
					/*
					 * if the mime type is not specified by the server via the
					 * binary data object, we rely on the information that might
					 * have been sent with the attachment entry itself
					 */
					if (attachmentMimeType == null) {
						logger.error("Error! Could not distinguish mime type of attachment data. "
								+ "Not displaying attachment.");
						return;
					} else {
						attachmentMimeType = attachmentMimeType.trim().toLowerCase();
						logger.debug("Mime Type for attachment is " + attachmentMimeType);
						if (attachmentMimeType.startsWith(MIME_TYPE_IMAGE_PREFIX)) {
							convertAndDisplayImageAttachment(data);
						} else if (attachmentMimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)) {
							saveAndDisplayAudioAttachment(data);
						} else {
							logger.error("Error! Mime type of attachment is neither image/* nor audio/*. "
									+ "Cannot display attachment.");
						}
					}
				} else {
					binaryMimeType = binaryMimeType.trim().toLowerCase();
					if (binaryMimeType.startsWith(MIME_TYPE_IMAGE_PREFIX)) {
						convertAndDisplayImageAttachment(data);
					} else if (binaryMimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)) {
						saveAndDisplayAudioAttachment(data);
					} else {
						logger.error("Error! Mime type of attachment is neither image/* nor audio/*. "
								+ "Cannot display attachment.");
					}
				}
			}

		}

		private void convertAndDisplayImageAttachment(byte[] data) {
			// PhotoActivity.image is the hand-off for the decoded bitmap. Any previous bitmap is
			// recycled before it is replaced, and the facet's onDestroy releases the last one.
			Bitmap bitmap = BitmapUtils.decodeArray(data, null, 1024);
			if (PhotoActivity.image != null && !PhotoActivity.image.isRecycled()) {
				PhotoActivity.image.recycle();
			}
			PhotoActivity.image = bitmap;
			// start displaying the image using an image viewer
			Intent imageActivityIntent = new Intent(this.activity, PhotoActivity.class);
			facet.startActivity(imageActivityIntent);
		}

		private void saveAndDisplayAudioAttachment(byte[] data) {
			try {
				// If saving throws an IOException, it is logged and no playback is started.
				String audioFileName = saveAudioFile(data);
				// now start the audio display activity
				Intent playbackAudioIntent = new Intent(activity, PlaybackDialogActivity.class);
				// The absolute path travels under the key that onActivityResult reads; the request
				// code routes the result back so the file can be deleted.
				playbackAudioIntent.putExtra("playback_filename",
						audioFileName);
				facet.startActivityForResult(playbackAudioIntent, PLAYBACK_AUDIO_REQUEST_CODE);
			} catch (IOException e) {
				logger.error("Error! Could not save audio file for playback.", e);
			}
		}

		/**
		 * Synchronously writes the provided byte array to a file with a
		 * generated file name in the private files directory of the app.
		 * 
		 * 
		 * @param data
		 *            . The Byte array to be written into the file
		 * @return The absolute path of the file holding the provided byte array
		 * @throws IOException
		 *             Throws an IOException if the file could not be created or
		 *             written to.
		 */
		private String saveAudioFile(byte[] data) throws IOException {
			// A random UUID name keeps successive audio files from overwriting one another.
			String randomAudioFileName = UUID.randomUUID().toString();
			String baseDir = activity.getFilesDir().getAbsolutePath();
			FileOutputStream outputStream = activity.openFileOutput(randomAudioFileName,
					Context.MODE_PRIVATE);
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
			bufferedOutputStream.write(data);
			bufferedOutputStream.flush();
			bufferedOutputStream.close();
			// openFileOutput writes into the directory returned by getFilesDir, so joining that
			// directory and the generated name gives the path of the file just written.
			String audioFilePath = baseDir + File.separator + randomAudioFileName;
			logger.debug("Stored audio file to the following path: " + audioFilePath);
			return audioFilePath;
			/*
			 * The file is not deleted here since the starting activity needs it
			 * for playback. It is deleted after the activity result is
			 * returned; if the Activity crashes, is destroyed etc, stale audio
			 * files might remain on the filesystem!
			 */
		}

	}

}
