/*
 * Binds progress notes to list rows that show a note but cannot be selected. The adapter hands out
 * one ProgressNotesViewHolder per row, and each holder looks up its child views on first use and
 * caches them. Its fill method builds the author line with a role suffix, a date with a "today" or
 * "tomorrow" label, and a category name resolved from the list given to setProgressNoteCategories.
 * It also adds attachment buttons whose clicks go to the facet. That list should be set before
 * rows are filled; otherwise every row shows the no-category text and logs an error.
 */
package com.sap.mobile.healthcare.emr.ui.facets.progressnotes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNote;
import com.sap.mobile.healthcare.model.services.progressnotes.ProgressNoteCategory;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;

/**
 * Adapter for the progress notes.
 * 
 */
public class ProgressNotesAdapter extends
		EntityDisplayAdapter<ProgressNote> {

	/** The logger for this class. */
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(ProgressNotesAdapter.class);
	
    // Constants
    private static final String MIME_TYPE_IMAGE_PREFIX = "image";
    private static final String MIME_TYPE_AUDIO_PREFIX = "audio";
    /**
     * Medium date plus short time, used for any timestamp outside today and tomorrow; the locale
     * is the default one at class load.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateTimeInstance(
            SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT);
    /**
     * Time only, placed after the "today" or "tomorrow" label so the date is not repeated.
     */
    private static final DateFormat TIME_DATE_FORMAT = DateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    
	/**
	 * Used only to read string resources for placeholders, labels and role suffixes.
	 */
	private final Context ctx;
	/**
	 * Set as the click listener on every attachment button, so it receives the button whose tag
	 * holds the Attachment.
	 */
	private final ProgressNotesFacet progressNotesFacet;

    /**
     * Stays null until setProgressNoteCategories is called; fill treats null and empty alike and
     * falls back to the no-category text.
     */
    private List<ProgressNoteCategory> progressNoteCategories;
    /**
     * Supplies the highlight color applied to each holder's title view.
     */
    private BrandingManager brandingManager;

	public ProgressNotesAdapter(final Context ctx, final ProgressNotesFacet progressNotesFacet, BrandingManager brandingManager) {
		this.ctx = ctx;
		this.progressNotesFacet = progressNotesFacet;
		this.brandingManager = brandingManager;
	}

	/**
	 * Each holder keeps this inflater so it can inflate attachment buttons later in
	 * handleAttachments.
	 */
	@Override
	protected EntityViewHolder<ProgressNote> createViewHolder(
			final LayoutInflater inflater, final ViewGroup parent) {
		return new ProgressNotesViewHolder(inflater, parent);
	}

	/**
	 * Returns false for every note, so rows never act as selectable items; attachment buttons are
	 * the only interactive parts.
	 */
	@Override
	protected boolean isItemEnabled(final ProgressNote entity,
			final int position) {
		return false;
	}

    /**
     * Keeps the given list reference as it is, and it affects only rows filled after this call,
     * since lookup happens inside fill.
     */
    public void setProgressNoteCategories(List<ProgressNoteCategory> progressNoteCategories) {
        this.progressNoteCategories = progressNoteCategories;
    }

	/**
	 * Holds one row's views and fills them from a ProgressNote; the same holder can be filled
	 * again with other notes, so fill resets every view it touches.
	 */
	private class ProgressNotesViewHolder extends
			EntityViewHolder<ProgressNote> {

        /**
         * Each view field is null until its getter first finds it under baseView, then cached for
         * later fills.
         */
        private TextView titleLabel;
		private TextView notesCategoryLabel;
		private TextView dateLabel;
		private TextView textLabel;

        private ImageView personIconLeft;
        private ImageView personIconRight;
        private RelativeLayout speechBubbleLayout;
        
        private RelativeLayout attachmentSection;
		private LinearLayout attachmentScrollViewContainer;
        private LayoutInflater layoutInflater;

        public ProgressNotesViewHolder(final LayoutInflater inflater,
				final ViewGroup parent) {
			super(inflater, parent);
            this.layoutInflater = inflater;
		}

		/**
		 * If the layout lacks the view, findViewById returns null, nothing is cached, and the
		 * lookup repeats on every call.
		 */
		private TextView getCategoryLabelView() {
			if (notesCategoryLabel == null) {
				notesCategoryLabel = (TextView) baseView
						.findViewById(R.id.notes_category_label);
			}
			return notesCategoryLabel;
		}

		private TextView getDateView() {
			if (dateLabel == null) {
				dateLabel = (TextView) baseView
						.findViewById(R.id.notes_date_label);
			}
			return dateLabel;
		}

		private TextView getTextView() {
			if (textLabel == null) {
				textLabel = (TextView) baseView
						.findViewById(R.id.notes_text_label);
			}
			return textLabel;
		}

		/**
		 * The highlight color is set only when the view is first found, so later fills reuse the
		 * already colored view.
		 */
		private TextView getTitleView() {
			if (titleLabel == null) {
				titleLabel = (TextView) baseView.findViewById(R.id.notes_title_label);
                titleLabel.setTextColor(brandingManager.getHighlightTextColor());
			}
			return titleLabel;
		}

        /**
         * Can return null when the inflated layout has no such view; fill checks this before using
         * the icon.
         */
        private ImageView getPersonIconLeft() {
			if (personIconLeft == null) {
				personIconLeft = (ImageView) baseView.findViewById(R.id.notes_image_left);
			}
			return personIconLeft;
        }

        private ImageView getPersonIconRight() {
            if (personIconRight == null) {
                personIconRight = (ImageView) baseView.findViewById(R.id.notes_image_right);
            }
            return personIconRight;
        }

        private RelativeLayout getSpeechBubble() {
            if (speechBubbleLayout == null) {
                speechBubbleLayout = (RelativeLayout) baseView.findViewById(R.id.speechBubbleLayout);
            }
            return speechBubbleLayout;
        }
		
        private RelativeLayout getAttachmentSection() {
            if (attachmentSection == null) {
            	attachmentSection = (RelativeLayout) baseView
                        .findViewById(R.id.attachmentsSection);
            }
            return attachmentSection;
        }
        
		private LinearLayout getAttachmentScrollViewContainer() {
			if (attachmentScrollViewContainer == null) {
				attachmentScrollViewContainer = (LinearLayout) baseView
						.findViewById(R.id.attachmentScrollViewContainer);
			}
			return attachmentScrollViewContainer ;
		}
    
		@Override
		protected int getBaseViewResource() {
			// Every row is built from this one layout, so whether the icon and speech bubble views
			// exist depends on what it contains.
			return R.layout.progress_notes_item_left;
		}

        @Override
		public void fill(final ProgressNote entity) {

			String creatorName = entity.getCreatorName();
			Date observationTimestamp = entity.getObservationTimestamp();
			String categoryId = entity.getCategoryId();
			String description = entity.getDescription();
			ProgressNote.CreatorRole creatorRole = ProgressNote.CreatorRole
					.fromString(entity.getCreatorRole());
            // entity.hasAttachment() may return null; it is mapped to false here so the later if
            // test does not unbox null.
            Boolean hasAttachment = entity.hasAttachment();
            hasAttachment = hasAttachment != null ? hasAttachment : false;

            // An empty or missing name becomes a placeholder before the role is appended, so the
            // line always reads "name, role".
            if ((creatorName == null) || creatorName.length() <= 0)
				creatorName = ctx
						.getString(R.string.notes_noInformationsAboutWriter);

			// Append user role to creatorName text
			switch (creatorRole) {
			case NURSE:
				creatorName += ", "
						+ ctx.getString(R.string.notes_creator_role_nurse);
				break;
			case PHYSICIAN:
				creatorName += ", "
						+ ctx.getString(R.string.notes_creator_role_physician);
				break;
			case OTHER:
				creatorName += ", "
						+ ctx.getString(R.string.notes_creator_role_other);
				break;
			default:
				creatorName += ", "
						+ ctx.getString(R.string.notes_creator_role_unknown);
				break;
			}

			if ((description == null) || description.length() <= 0) {
				description = ctx.getString(R.string.notes_noText);
			}

            // Build date string with leading 'today' or 'tomorrow'
            String dateString = ctx.getString(R.string.notes_noDate);
            if (observationTimestamp != null) {
                DateTime dt = new DateTime(observationTimestamp);
                DateTime now = new DateTime();
                // Midnights are taken in the default time zone from the current time, giving three
                // bounds: today, tomorrow and the day after.
                DateMidnight todayMidnight = now.toDateMidnight();
                DateMidnight tomorrowMidnight = now.plusDays(1).toDateMidnight();
                DateMidnight inTwoDaysMidnight = now.plusDays(2).toDateMidnight();
                if (dt != null) {
                    // The bounds are strict. Example: a note at 09:30 today falls between today's
                    // and tomorrow's midnight and shows "today" plus the short time. A note
                    // exactly at midnight, or one from yesterday or later than tomorrow, gets the
                    // full date format.
                    if (dt.isAfter(todayMidnight) && dt.isBefore(tomorrowMidnight)) {
                        dateString = ctx.getString(R.string.date_today) + " " + TIME_DATE_FORMAT.format(observationTimestamp);
                    } else
                        if (dt.isAfter(tomorrowMidnight) && dt.isBefore(inTwoDaysMidnight)) {
                            dateString = ctx.getString(R.string.date_tomorrow) + " " + TIME_DATE_FORMAT.format(observationTimestamp);
                    } 
                    else {
                        dateString = DEFAULT_DATE_FORMAT.format(observationTimestamp);
                    }
                }
            }
 		

            String categoryDisplayName = null;
            if (progressNoteCategories != null && !progressNoteCategories.isEmpty()) {
                // Takes the name of the first category whose id equals the note's categoryId; if
                // none matches, the name stays null and is replaced just below.
                for (ProgressNoteCategory pnc : progressNoteCategories) {
                    String pncId = pnc.getId();
                    if (pncId.equals(categoryId)) {
                        categoryDisplayName = pnc.getName();
                        break;
                    }
                }
            } else {
                logger.error("Error! List of progress note categories is null or empty. Cannot distinguish category.");
                categoryDisplayName = ctx.getString(R.string.notes_noCategory);
            }

            // Also covers a matching category whose name is empty.
            if (categoryDisplayName == null || categoryDisplayName.length() <= 0) {
                categoryDisplayName = ctx.getString(R.string.notes_noCategory);
            }

			// Write text views
			getTitleView().setText(creatorName);
			getDateView().setText(dateString);
			getTextView().setText(description);
			getCategoryLabelView().setText(categoryDisplayName);

            // Set person icons and speech bubbles on the right position, if layout contains these views
            // Otherwise do nothing (layout does not contain the views)
            ImageView leftPersonIcon = getPersonIconLeft();
            ImageView rightPersonIcon = getPersonIconRight();
            RelativeLayout speechBubbleLayout = getSpeechBubble();

            // The icons and bubble are changed only when all three views exist, so a layout
            // without them is left alone.
            boolean tabletLayoutViewsAvailable = (leftPersonIcon != null && rightPersonIcon != null
                    && speechBubbleLayout != null) ? true : false;
	
			if (tabletLayoutViewsAvailable) {
                // Every branch sets both icons' visibility and the bubble background, so a reused
                // row never keeps the previous note's side. Physicians go left with the doctor
                // icon, nurses go right, and any other role goes right with a generic icon.
                if (creatorRole == ProgressNote.CreatorRole.PHYSICIAN) {
                    // put person icon to left side and change background
                    leftPersonIcon.setImageResource(R.drawable.doctor);
                    leftPersonIcon.setVisibility(View.VISIBLE);
                    rightPersonIcon.setVisibility(View.INVISIBLE);
                    speechBubbleLayout.setBackgroundResource(R.drawable.speechbubble_left);
				}  else if (creatorRole ==  ProgressNote.CreatorRole.NURSE) {
                    // put person icon to right side
                    rightPersonIcon.setImageResource(R.drawable.nurse);
                    rightPersonIcon.setVisibility(View.VISIBLE);
                    leftPersonIcon.setVisibility(View.INVISIBLE);
                    speechBubbleLayout.setBackgroundResource(R.drawable.speechbubble_right);
				} else {
					// put default person icon to right side
                    rightPersonIcon.setImageResource(R.drawable.person);
                    rightPersonIcon.setVisibility(View.VISIBLE);
                    leftPersonIcon.setVisibility(View.INVISIBLE);
                    speechBubbleLayout.setBackgroundResource(R.drawable.speechbubble_right);
				} 
			}

            // If attachments are available add attachments to scroll view, else remove the attachment section
            if (hasAttachment) {
                getAttachmentSection().setVisibility(View.VISIBLE);
                LinearLayout attachmentsScrollViewContainer = getAttachmentScrollViewContainer();
                attachmentsScrollViewContainer.removeAllViews();
                List<Attachment> attachments = entity.getAttachments();
                if (attachments != null && !(attachments.isEmpty())) {
                    handleAttachments(attachmentsScrollViewContainer, attachments);
                } else {
                    // Note flagged with attachments but none loaded: the section is cleared and
                    // hidden instead of showing an empty frame.
                    logger.error("Progress note should have attachment, but inline attachments are null or empty. Make sure you fetched the attachments inline.");
                    // Attachments null or empty? Second plan: do not show the attachment part frame at all
					attachmentsScrollViewContainer = getAttachmentScrollViewContainer();
					attachmentsScrollViewContainer.removeAllViews();
					getAttachmentSection().setVisibility(View.GONE);
				}
			} else {
			    // When this ViewHolder was already reused before there might be some attachment views that are 
			    // visible even if this note has no attachments
                LinearLayout attachmentsScrollViewContainer = getAttachmentScrollViewContainer();
			    attachmentsScrollViewContainer.removeAllViews();
                getAttachmentSection().setVisibility(View.GONE);
			}
		}

        /**
         * Adds one button per attachment whose mime type starts with "image" or "audio" after
         * trimming and lowercasing. For example, " Image/PNG" becomes "image/png" and gets an
         * image button, while "application/pdf" is logged and skipped. Each attachment is expected
         * to carry data, because its mime type is read from it directly.
         */
        private void handleAttachments(LinearLayout scrollViewContainer, List<Attachment> attachments) {
            boolean attachmentViewAdded = false;

            for (Attachment attachment : attachments) {
                Binary data = attachment.getData();
                String mimeType = data.getMimeType();
                String attachmentName = attachment.getName();
                // If attachment does not have a title, use a placeholder
                if (attachmentName == null || attachmentName.trim().length() <= 0) {
                    attachmentName = ctx.getString(R.string.notes_attachment_no_title);
                }

                if (mimeType != null) {
                    mimeType = mimeType.trim().toLowerCase();
                    if (mimeType.startsWith(MIME_TYPE_IMAGE_PREFIX)) {
                        // Mime type is image, add image button for attachment
                        Button attachmentButton = (Button) layoutInflater.inflate(R.layout.attachment_image_button, null);
                        // The tag lets the facet's click handler find which attachment was
                        // pressed.
                        attachmentButton.setTag(attachment);
                        attachmentButton.setText(attachmentName);
                        attachmentButton.setOnClickListener(progressNotesFacet); // Set listener on button
                        scrollViewContainer.addView(attachmentButton); // Add button to scroll view
                        attachmentViewAdded = true;
                    } else if (mimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)) {
                        // Mime type is audio, add audio button for attachment
                        Button attachmentButton = (Button) layoutInflater.inflate(R.layout.attachment_audio_button, null);
                        attachmentButton.setTag(attachment);
                        attachmentButton.setText(attachmentName);
                        attachmentButton.setOnClickListener(progressNotesFacet); // Set listener on button
                        scrollViewContainer.addView(attachmentButton); // Add button to scroll view
                        attachmentViewAdded = true;
                    } else {
                        logger.warn("Attachment mime type unknown. Not displaying attachment.");
                    }
                } else {
                    logger.warn("Attachment mime type is null. Not displaying attachment.");
                }
            }
            // Hide attachment section at all if no view was added
            if (!attachmentViewAdded) {
                getAttachmentSection().setVisibility(View.GONE);
                logger.warn("Warning! No attachment display view was added due to unknown mime types. Attachments cannot be played back on client. Attachment section is hidden.");
            }
        }
	}
}
