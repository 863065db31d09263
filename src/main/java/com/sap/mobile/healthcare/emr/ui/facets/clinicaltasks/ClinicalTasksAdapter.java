package com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.emr.R;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.todos.Todo;
import com.sap.mobile.healthcare.model.services.todos.Todo.CompleterRole;
import com.sap.mobile.healthcare.model.services.todos.Todo.CreatorRole;
import com.sap.mobile.healthcare.model.services.todos.Todo.ProcessorRole;
import com.sap.mobile.healthcare.model.services.todos.Todo.Status;
import com.sap.mobile.healthcare.model.services.todos.TodoCategory;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Uses the adapter's context for localized strings and resources, and the facet as the single
 * receiver of attachment and finish actions.
 */
public class ClinicalTasksAdapter extends EntityDisplayAdapter<Todo> {

	/**
	 * Opens an attachment: the clicked view must be a Button whose tag handleAttachments set to
	 * its Attachment, and both are handed to the facet.
	 */
	private class AttachmentButtonListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			Button attachmentButton = (Button) v;

			logger.debug("attachment button is: " + attachmentButton);

			Attachment attachment = (Attachment) attachmentButton.getTag();
			logger.debug("Attachment clicked " + attachment);

			clinicalTasksFacet.handleAttachment(attachment, attachmentButton);
		}

	}

	/**
	 * Holds one row's views. Each getter looks up its child in baseView while the cached field is
	 * still null and keeps the result, so later fills of the same holder reuse it.
	 */
	private class ClinicalTasksViewHolder extends EntityViewHolder<Todo> {

		private LinearLayout attachmentScrollViewContainer;

		private RelativeLayout attachmentSection;

		private Button checkTaskButton;

		private TextView leftDateLabel;

		private ImageView leftPersonImageView;

		private TextView leftPersonNameLabel;

		private TextView rightDateLabel;

		private ImageView rightPersonImageView;

		private TextView rightPersonNameLabel;

		private TextView taskDescription;

		private TextView taskHeading;

		public ClinicalTasksViewHolder(final LayoutInflater layoutInflater, final ViewGroup parent) {
			super(layoutInflater, parent);
		}

		private LinearLayout getAttachmentScrollViewContainer() {
			if (attachmentScrollViewContainer == null) {
				attachmentScrollViewContainer = (LinearLayout) baseView
						.findViewById(R.id.attachmentScrollViewContainer);
			}
			return attachmentScrollViewContainer;
		}

		private RelativeLayout getAttachmentSection() {
			if (attachmentSection == null) {
				attachmentSection = (RelativeLayout) baseView
						.findViewById(R.id.attachmentsSection);
			}
			return attachmentSection;
		}

		private Button getCheckTaskButton() {
			if (checkTaskButton == null) {
				checkTaskButton = (Button) baseView.findViewById(R.id.checkTask);
			}
			return checkTaskButton;
		}

		private TextView getDescriptionLabel() {
			if (taskDescription == null) {
				taskDescription = (TextView) baseView.findViewById(R.id.taskDescription);
			}
			return taskDescription;
		}

		private TextView getLeftDateLabel() {
			if (leftDateLabel == null) {
				leftDateLabel = (TextView) baseView.findViewById(R.id.leftDateLabel);
			}
			return leftDateLabel;
		}

		private ImageView getLeftPersonImageView() {
			if (leftPersonImageView == null) {
				leftPersonImageView = (ImageView) baseView.findViewById(R.id.leftPersonImage);
			}
			return leftPersonImageView;
		}

		private TextView getLeftPersonNameLabel() {
			if (leftPersonNameLabel == null) {
				leftPersonNameLabel = (TextView) baseView.findViewById(R.id.leftPersonNameLabel);
			}
			// Applied on every call, not only on the first lookup, so the creator name shows the
			// highlight colour each time it is filled.
			leftPersonNameLabel.setTextColor(brandingManager.getHighlightTextColor());
			return leftPersonNameLabel;
		}

		private TextView getRightDateLabel() {
			if (rightDateLabel == null) {
				rightDateLabel = (TextView) baseView.findViewById(R.id.rightDateLabel);
			}
			return rightDateLabel;
		}

		private ImageView getRightPersonImageView() {
			if (rightPersonImageView == null) {
				rightPersonImageView = (ImageView) baseView.findViewById(R.id.rightPersonImage);
			}
			return rightPersonImageView;
		}

		private TextView getRightPersonNameLabel() {
			if (rightPersonNameLabel == null) {
				rightPersonNameLabel = (TextView) baseView.findViewById(R.id.rightPersonNameLabel);
			}
			return rightPersonNameLabel;
		}

		private TextView getTaskHeadingLabel() {
			if (taskHeading == null) {
				taskHeading = (TextView) baseView.findViewById(R.id.taskHeading);
			}
			return taskHeading;
		}

		@Override
		public void fill(final Todo todo) {

			fillCreator(todo);
			fillBody(todo);
			fillProcessingArea(todo);
			fillAttachmentArea(todo);
		}

		private void fillAttachmentArea(final Todo todo) {

			Boolean hasAttachment = todo.hasAttachment();

			if (hasAttachment == null) {
				hasAttachment = false;
			}

			if (hasAttachment) {
				getAttachmentSection().setVisibility(View.VISIBLE);
				LinearLayout scrollViewContainer = getAttachmentScrollViewContainer();
				// Clears buttons added by an earlier fill of this holder before new ones are
				// added.
				scrollViewContainer.removeAllViews();

				/* It is expected that the attachments are fetched inline.
				 * 
				 * Without inline fetch, the inline attachments are null and an error is logged.
				 */

				List<Attachment> attachments = todo.getAttachments();
				// Hides the section again, undoing the VISIBLE set above, so an empty list never
				// shows an empty attachment strip.
				if (attachments == null || attachments.isEmpty()) {
					logger.error("Todo should have attachment, but inline attachments are null or empty. Make sure you fetched the attachments inline.");

					LinearLayout attachmentScrollViewContainer = getAttachmentScrollViewContainer();
					attachmentScrollViewContainer.removeAllViews();
					RelativeLayout attachmentSection = getAttachmentSection();
					attachmentSection.setVisibility(View.GONE);

					return;
				}

				handleAttachments(scrollViewContainer, attachments);

			} else {
				LinearLayout scrollViewContainer = getAttachmentScrollViewContainer();
				scrollViewContainer.removeAllViews();
				getAttachmentSection().setVisibility(View.GONE);
			}
		}

		private void fillProcessingArea(final Todo todo) {
			Status status = Status.fromString(todo.getStatus());
			String completerName = todo.getCompleterName();

			ImageView rightPersonIcon = getRightPersonImageView();

			if (status == Status.OPEN) {
				fillProcessor(todo, rightPersonIcon);
				getCheckTaskButton().setSelected(false);
				getCheckTaskButton().setOnClickListener(finishTaskButtonListener);
				getCheckTaskButton().setTag(todo);

			} else if (status == Status.COMPLETED) {
				fillCompleter(todo, rightPersonIcon);
				getCheckTaskButton().setSelected(true);
				getCheckTaskButton().setClickable(false);

			} else {

				// For any other status, the completer is shown if a completer name is present,
				// otherwise the processor is shown and the task can still be finished.

				if (completerName != null) {
					fillCompleter(todo, rightPersonIcon);
					getCheckTaskButton().setSelected(true);
					getCheckTaskButton().setClickable(false);

				} else {
					fillProcessor(todo, rightPersonIcon);
					getCheckTaskButton().setSelected(false);
					getCheckTaskButton().setOnClickListener(finishTaskButtonListener);
					getCheckTaskButton().setTag(todo);
				}
			}
		}

		/**
		 * Builds the left block as "name, role" plus a creation date. A blank name becomes the
		 * unknown-creator text, and roles other than physician, nurse and myself get the generic
		 * others text and the plain person icon; myself shares the doctor icon.
		 */
		private void fillCreator(final Todo todo) {
			String creatorName = todo.getCreatorName();
			CreatorRole creatorRole = CreatorRole.fromString(todo.getCreatorRole());
			Date creationDate = todo.getCreatedOn();

			if (creatorName == null || creatorName.length() <= 0) {
				creatorName = ctx.getString(R.string.clinical_tasks_unknown_creator);
			}

			String creatorRoleLocalised = null;

			switch (creatorRole) {
			case PHYSICIAN:
				creatorRoleLocalised = ctx.getString(R.string.clinical_tasks_creator_role_physician);
				break;
			case NURSE:
				creatorRoleLocalised = ctx.getString(R.string.clinical_tasks_creator_role_nurse);
				break;
			case MYSELF:
				creatorRoleLocalised = ctx.getString(R.string.clinical_tasks_creator_role_myself);
				break;
			default:
				creatorRoleLocalised = ctx.getString(R.string.clinical_tasks_creator_role_others);
				break;
			}

			creatorName = creatorName + ", " + creatorRoleLocalised;

			String dateString = ctx.getString(R.string.clinical_tasks_no_date);

			if (creationDate != null) {
				DateTime dt = new DateTime(creationDate);

				if (dt != null) {
					DateMidnight todayMidnight = new DateTime().toDateMidnight();
					DateMidnight tomorrowMidnight = todayMidnight.plusDays(1);
					DateMidnight inTwoDaysMidnight = todayMidnight.plusDays(2);
					// The comparisons are strict, so a task created exactly at midnight matches
					// neither window and falls through to the full date format. The "tomorrow"
					// branch covers creation dates up to two days ahead of the current day.
					if (dt.isAfter(todayMidnight) && dt.isBefore(tomorrowMidnight)) {
						dateString = ctx.getString(R.string.date_today) + " " + TIME_DATE_FORMAT.format(creationDate);

					} else if (dt.isAfter(tomorrowMidnight) && dt.isBefore(inTwoDaysMidnight)) {
						dateString = ctx.getString(R.string.date_tomorrow) + " "
								+ TIME_DATE_FORMAT.format(creationDate);

					} else {
						// Any other date, in the past or further ahead, gets the medium date with
						// short time.
						dateString = DEFAULT_DATE_FORMAT.format(creationDate);
					}
				}
			}

			ImageView leftPersonIcon = getLeftPersonImageView();

			// A missing image view only skips the icon; the name and date are still set below.
			if (leftPersonIcon != null) {
				switch (creatorRole) {
				case PHYSICIAN:
					leftPersonIcon.setImageResource(R.drawable.doctor);
					break;
				case NURSE:
					leftPersonIcon.setImageResource(R.drawable.nurse);
					break;
				case MYSELF:
					leftPersonIcon.setImageResource(R.drawable.doctor);
					break;
				default:
					leftPersonIcon.setImageResource(R.drawable.person);
					break;
				}
			}
			// TODO: else: image view not found ==> programmers fault

			getLeftPersonNameLabel().setText(creatorName);
			getLeftDateLabel().setText(dateString);
		}

		private void fillBody(final Todo todo) {
			String category = todo.getCategoryLabel();
			String description = todo.getText();

			if (category == null || category.length() <= 0) {
				category = ctx.getString(R.string.clinical_tasks_no_category);
			}

			if (description == null || description.length() <= 0) {
				description = ctx.getString(R.string.clinical_tasks_no_text);
			}

			getTaskHeadingLabel().setText(category);
			getDescriptionLabel().setText(description);
		}

		/**
		 * Shows who completed the task. The icon and role text come from the completer role, the
		 * name is formatted as "name, role" in the highlight colour, and the date is the
		 * completion time in the default format or the no-date text.
		 */
		private void fillCompleter(final Todo todo, final ImageView rightPersonImageView) {
			CompleterRole completerRole = CompleterRole.fromString(todo.getCompleterRole());
			String completerName = todo.getCompleterName();
			Date completionTimestamp = todo.getCompletedOn();
			String s;

			if (completerName == null || completerName.length() <= 0) {
				completerName = ctx.getString(R.string.clinical_tasks_unknown_completer);
			}

			if (rightPersonImageView != null) {

				switch (completerRole) {
				case PHYSICIAN:
					rightPersonImageView.setImageResource(R.drawable.doctor);
					break;
				case NURSE:
					rightPersonImageView.setImageResource(R.drawable.nurse);
					break;
				case MYSELF:
					rightPersonImageView.setImageResource(R.drawable.doctor);
					break;
				default:
					rightPersonImageView.setImageResource(R.drawable.person);
					break;
				}
			}
			// TODO: else: image view not found ==> programmers fault

			String completerRoleLocalised = null;

			switch (completerRole) {
			case PHYSICIAN:
				completerRoleLocalised = ctx.getString(R.string.clinical_tasks_completer_role_physician);
				break;
			case NURSE:
				completerRoleLocalised = ctx.getString(R.string.clinical_tasks_completer_role_nurse);
				break;
			case MYSELF:
				completerRoleLocalised = ctx.getString(R.string.clinical_tasks_completer_role_myself);
				break;
			case OTHERS:
				completerRoleLocalised = ctx.getString(R.string.clinical_tasks_completer_role_others);
				break;
			default:
				completerRoleLocalised = ctx.getString(R.string.clinical_tasks_completer_role_others);
				break;
			}

			completerName = completerName + ", " + completerRoleLocalised;

			if (completionTimestamp == null) {
				s = ctx.getString(R.string.clinical_tasks_no_date);
			} else {
				s = DEFAULT_DATE_FORMAT.format(completionTimestamp);
			}

			getRightPersonNameLabel().setText(completerName);
			getRightPersonNameLabel().setTextColor(brandingManager.getHighlightTextColor());

			getRightDateLabel().setText(s);
		}

		/**
		 * Shows only the processor's role text in grey, with no name, and clears the right date
		 * label, since an open task has no completion date to show.
		 */
		private void fillProcessor(final Todo todo, final ImageView rightPersonImageView) {

			String processorRoleLocalised = null;
			ProcessorRole processorRole = ProcessorRole.fromString(todo.getProcessorRole());

			if (rightPersonImageView != null) {

				switch (processorRole) {
				case PHYSICIAN:
					rightPersonImageView.setImageResource(R.drawable.doctor);
					break;
				case NURSE:
					rightPersonImageView.setImageResource(R.drawable.nurse);
					break;
				case MYSELF:
					rightPersonImageView.setImageResource(R.drawable.doctor);
					break;
				default:
					rightPersonImageView.setImageResource(R.drawable.person);
					break;
				}
			}
			// TODO: else: image view not found ==> programmers fault

			switch (processorRole) {
			case PHYSICIAN:
				processorRoleLocalised = ctx.getString(R.string.clinical_tasks_processor_role_physician);
				break;
			case NURSE:
				processorRoleLocalised = ctx.getString(R.string.clinical_tasks_processor_role_nurse);
				break;
			case MYSELF:
				processorRoleLocalised = ctx.getString(R.string.clinical_tasks_processor_role_myself);
				break;
			default:
				processorRoleLocalised = ctx.getString(R.string.clinical_tasks_processor_role_others);
				break;
			}

			getRightPersonNameLabel().setText(processorRoleLocalised);
			getRightPersonNameLabel().setTextColor(ctx.getResources().getColor(R.color.sap_grey));

			// Emptied so a completion date from an earlier fill of this holder does not remain.
			getRightDateLabel().setText("");
		}

		/**
		 * Adds one button per displayable attachment. The mime type is trimmed and lowercased
		 * before a prefix check, so " Image/PNG " becomes "image/png" and gets an image button and
		 * "audio/mpeg" gets an audio button. A type such as "application/pdf", or a null type, is
		 * skipped with a warning. A blank name gets the no-title text.
		 */
		private void handleAttachments(final LinearLayout scrollViewContainer, final List<Attachment> attachments) {

			boolean attachmentViewAdded = false;

			for (Attachment attachment : attachments) {

				// getData is dereferenced without a check, so each attachment must carry its
				// binary data.
				Binary data = attachment.getData();
				String mimeType = data.getMimeType();
				String attachmentName = attachment.getName();

				if (attachmentName == null || attachmentName.trim().length() <= 0) {
					attachmentName = ctx.getString(R.string.clinical_tasks_attachment_no_title);
				}

				if (mimeType == null) {
					logger.warn("Attachment mime type is null. Not displaying attachment.");
					continue;
				}

				mimeType = mimeType.trim().toLowerCase();

				if (mimeType.startsWith(MIME_TYPE_IMAGE_PREFIX)) {
					Button attachmentButton = (Button) layoutInflater.inflate(
							R.layout.attachment_image_button, null);
					// The tag carries the attachment to AttachmentButtonListener.
					attachmentButton.setTag(attachment);
					attachmentButton.setText(attachmentName);
					attachmentButton.setOnClickListener(attachmentButtonListener);

					scrollViewContainer.addView(attachmentButton);
					attachmentViewAdded = true;

				} else if (mimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)) {
					Button attachmentButton = (Button) layoutInflater.inflate(
							R.layout.attachment_audio_button, null);
					attachmentButton.setTag(attachment);
					attachmentButton.setText(attachmentName);
					attachmentButton.setOnClickListener(attachmentButtonListener);

					scrollViewContainer.addView(attachmentButton);
					attachmentViewAdded = true;

				} else {
					logger.warn("Attachment mime type unknown. Not displaying attachment.");
					continue;
				}
			}

			// If every attachment was skipped, the section made visible by fillAttachmentArea is
			// hidden again so no empty strip shows.
			if (!attachmentViewAdded) {
				getAttachmentSection().setVisibility(View.GONE);

				logger.warn("Warning! No attachment display view was added due to unknown mime types. Attachments cannot be played back on client. Attachment section is hidden.");
			}
		}

		@Override
		protected int getBaseViewResource() {
			return R.layout.clinical_tasks_list_item;
		}
	}

	/**
	 * Finishes a task on tap. Without a Wi-Fi or 3G connection it only shows an error, unless demo
	 * mode is on, which bypasses the connectivity check.
	 */
	private class FinishTaskButtonListener implements OnClickListener {

		@Override
		public void onClick(final View v) {
			Activity context = clinicalTasksFacet.getActivity();

			boolean demoMode = preferences.isDemoMode();
			// Example: offline with demo mode off shows the error and leaves the button untouched,
			// while offline with demo mode on proceeds as if connected.
			if (!ConnectivityCheck.isWifiConnected(context) && !ConnectivityCheck.is3GConnected(context) && !demoMode) {
				ErrorNotificationCenter.INSTANCE.showError(
						context.getString(R.string.generic_error_nowificonnection),
						5000);
			} else {

				Button finishButton = (Button) v;

				// The button is marked done and made unclickable before the facet is called, so a
				// second tap cannot start another finish for the same row.
				finishButton.setSelected(true);
				finishButton.setClickable(false);

				Todo task = (Todo) finishButton.getTag();
				clinicalTasksFacet.handleTaskFinished(task, finishButton);
			}
		}

	}

	private final static SAPLogger logger = SAPLogger.getCategoryLogger(ClinicalTasksAdapter.class);
	/**
	 * Compared against the start of the trimmed, lowercased mime type in handleAttachments.
	 */
	private final static String MIME_TYPE_IMAGE_PREFIX = "image";
	private final static String MIME_TYPE_AUDIO_PREFIX = "audio";

	private final static String EMPTY_STRING = "";
	private final Context ctx;
	private final ClinicalTasksFacet clinicalTasksFacet;
	private LayoutInflater layoutInflater;
	private AttachmentButtonListener attachmentButtonListener;
	private FinishTaskButtonListener finishTaskButtonListener;
	private BrandingManager brandingManager;
	private Preferences preferences;

	/**
	 * Static and shared by all rows. The date format gives a medium date with short time for full
	 * timestamps, and the time format gives the short time alone after the today or tomorrow
	 * prefix.
	 */
	private final static DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(
			DateFormat.MEDIUM, DateFormat.SHORT);
	private final static DateFormat TIME_DATE_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

	private List<TodoCategory> todoCategories;

	public ClinicalTasksAdapter(final Context ctx, final ClinicalTasksFacet clinicalTasksFacet,
			BrandingManager brandingManager, Preferences preferences) {
		this.ctx = ctx;
		this.clinicalTasksFacet = clinicalTasksFacet;
		this.brandingManager = brandingManager;
		this.preferences = preferences;

		// Used for the attachment buttons, while the row layout comes through the inflater passed
		// to createViewHolder.
		layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		attachmentButtonListener = new AttachmentButtonListener();
		finishTaskButtonListener = new FinishTaskButtonListener();
	}

	@Override
	protected EntityViewHolder<Todo> createViewHolder(final LayoutInflater layoutInflater,
			final ViewGroup parent) {
		// Each new holder starts with empty view caches and fills them on first use.
		return new ClinicalTasksViewHolder(layoutInflater, parent);
	}

	@Override
	protected boolean isItemEnabled(final Todo todo, final int position) {
		return false;
	}

	public void setTodoCategories(final List<TodoCategory> todoCategories) {
		this.todoCategories = todoCategories;
	}
}
