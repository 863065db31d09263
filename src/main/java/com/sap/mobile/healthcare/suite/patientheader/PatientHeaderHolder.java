/*
 * Builds the header view for one patient and keeps it up to date. Both constructors look up the
 * sub-views, attach their click handlers and leave the header invisible. setPatient then binds a
 * ClientPatient, subscribes to its change events and fills the name, the two text lines, the
 * image, the insurance, attention and status buttons and the colour stripes before making the
 * header visible. onPatientModified refills the same views whenever the bound patient reports a
 * change. Tapping one of the three flag buttons briefly shows a message pill that an animation
 * hides again, and tapping the header itself is passed to the listener given to setListener.
 */
package com.sap.mobile.healthcare.suite.patientheader;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.PatientHeaderClickListener;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.model.FavoriteColor;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class PatientHeaderHolder implements ClientPatient.ClientPatientListener {
    private static final SAPLogger logger = SAPLogger.getLocationLogger(PatientHeaderHolder.class);

    private ImageView patientImage;
    private TextView patientName;
    private TextView patientSecondLine;
    private TextView patientThirdLine;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    /**
     * This is the root view of the header. initializeSubViews attaches the header click handler to
     * this field, not to its parameter, so the field must be assigned before initializeSubViews
     * runs, as both constructors do.
     */
    private View view;
    private View viewToAnimate;
    private BrandingManager brandingManager;
    private PatientHeaderClickListener listener;
    private Button attentionButton;

    /**
     * Holds the patient on screen. It is null until the first setPatient call, and it is read by
     * the header click handler, the status message pill and onPatientModified.
     */
    private ClientPatient patient;

    /**
     * Holds the four colour stripes, which setFavoriteColorStripes fills in order from index 0.
     */
    private View[] favoriteStripes = new View[4];

    private View verticalActionsContainer;

    private TextView attentionTextView;

    private View attentionView;

    private Context ctx;

    /**
     * This is one of the three message types that the flag buttons pass to prepareMessageView. The
     * values only need to differ from each other, because they serve as switch cases.
     */
    private final int ATTENTION_VIEW_TYPE = 0;

    private Button privateButton;

    private TextView privateTextView;

    private View privateView;

    private Button statusColorCodeButton;

    private TextView statusColorCodeTextView;

    private View statusColorCodeView;

    private final int PRIVATE_VIEW_TYPE = 1;

    private final int STATUS_COLOR_CODE_VIEW_TYPE = 2;

    public PatientHeaderHolder(Context ctx, LayoutInflater inflater, BrandingManager brandingManager) {
        this.ctx = ctx;
        // The view is inflated without a parent, so the caller has to place the returned view; the
        // fragment does this by returning it from onCreateView.
        view = inflater.inflate(R.layout.patient_header, null);
        this.brandingManager = brandingManager;
        initializeSubViews(view);
        // The header stays invisible until setPatient has filled the sub-views, so an empty header
        // is not displayed.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes a header view that already exists instead of inflating one, then runs the same set-up
     * as the other constructor.
     */
    public PatientHeaderHolder(Context ctx, View view, BrandingManager brandingManager) {
        this.ctx = ctx;
        this.view = view;
        this.brandingManager = brandingManager;
        initializeSubViews(this.view);
        this.view.setVisibility(View.INVISIBLE);
    }

    private void initializeSubViews(View v) {
        logger.debug("ID: " + v.getId());
        patientImage = (ImageView) v.findViewById(R.id.patientheader_image);
        patientName = (TextView) v.findViewById(R.id.patientheader_name);
        patientSecondLine = (TextView) v.findViewById(R.id.patientheader_secondline);
        patientThirdLine = (TextView) v.findViewById(R.id.patientheader_thirdline);
        verticalActionsContainer = v.findViewById(R.id.vertical_actions);
        favoriteStripes[0] = v.findViewById(R.id.fav1);
        favoriteStripes[1] = v.findViewById(R.id.fav2);
        favoriteStripes[2] = v.findViewById(R.id.fav3);
        favoriteStripes[3] = v.findViewById(R.id.fav4);
        // The status button is looked up again further down, with the same id, before its click
        // handler is set.
        statusColorCodeButton = (Button) v.findViewById(R.id.statuscolorcode_button);

        // The handler is registered on the root field rather than on v; when called from either
        // constructor, both refer to the same object.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while no listener is set. setActive separately decides
                // whether the root view accepts clicks at all.
                if (listener != null) {
                    logger.debug("Forwarding Click to Listener.");
                    logger.debug("Patient ID = " + patient.getId());
                    listener.onPatientHeaderClicked();
                }
            }
        });

        attentionView = v.findViewById(R.id.patientheader_attention_message_layout);
        attentionTextView = (TextView) v.findViewById(R.id.patientheader_attention_message_textview);
        // Each message pill starts hidden and is shown only while its animation in animateView
        // runs.
        attentionView.setVisibility(View.GONE);

        attentionButton = (Button) v.findViewById(R.id.attention_button);

        attentionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareMessageView(ATTENTION_VIEW_TYPE);
            }
        });

        privateView = v.findViewById(R.id.patientheader_private_message_layout);
        privateTextView = (TextView) v.findViewById(R.id.patientheader_private_message_textview);
        privateView.setVisibility(View.GONE);
        privateButton = (Button) v.findViewById(R.id.private_patient_button);
        privateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareMessageView(PRIVATE_VIEW_TYPE);
            }
        });

        statusColorCodeView = v.findViewById(R.id.patientheader_statuscolorcode_message_layout);
        statusColorCodeTextView =
                (TextView) v.findViewById(R.id.patientheader_statuscolorcode_message_textview);
        statusColorCodeView.setVisibility(View.GONE);
        statusColorCodeButton = (Button) v.findViewById(R.id.statuscolorcode_button);
        statusColorCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                prepareMessageView(STATUS_COLOR_CODE_VIEW_TYPE);
            }
        });

        // The name uses the highlight colour state list from branding, so its colour can change
        // with the view's state.
        patientName.setTextColor(brandingManager.getColorStateListHighlight());
    }

    /**
     * The change subscription moves from the previous patient to the new one, so only the patient
     * on screen triggers onPatientModified. Without removeListener, edits to an earlier patient
     * would overwrite this header. A null patient cannot be bound, because addListener is called
     * on it.
     */
    public void setPatient(ClientPatient patient) {
        logger.debug("Patient header was set to patient: " + patient);
        if (this.patient != null) {
            this.patient.removeListener(this);
        }
        this.patient = patient;
        this.patient.addListener(this);
        fillViews(this.patient);

        view.setVisibility(View.VISIBLE);
    }

    /**
     * If the passed label is {@code null} or blank, show a "not available" text on the TextView.
     * Otherwise, set the passed label as its text.
     */
    private void setLabelOnTextView(TextView textView, String label) {
        // For example, null, an empty string or a string of blanks all produce the not-available
        // text. A label with surrounding blanks that is otherwise non-empty is shown as given,
        // untrimmed.
        boolean labelIsSet = label != null && !label.trim().isEmpty();

        textView.setText(labelIsSet ? label : ctx.getString(R.string.patientlist_na));
    }

    private void fillViews(final ClientPatient patient) {
        if (patient == null) {
            throw new IllegalArgumentException(
                    "Patient instance must not be null. Cannot fill views with a null-Patient. This is a programming error.");
        }
        // The not-available text is also passed to the patient's header name builder. Whatever
        // that builder returns still goes through the blank check.
        setLabelOnTextView(patientName, patient.getPatientHeaderNameLabel(ctx
                .getString(R.string.patientlist_na)));
        setLabelOnTextView(patientSecondLine, patient.getClinicalDescription());
        setLabelOnTextView(patientThirdLine, patient.getFreeTextLabel());

        // Patient Image
        setPatientImage(patient);

        // Private Icon
        handlePrivateInsuranceFlag(patient);

        // attention button
        handleNeedsAttentionFlag(patient);

        /* Status color code */
        handleStatusColourCode(patient.getStatusColorCode(), patient.getStatusColorCodeShortLabel());

        // This call must come after the three flag handlers above, because it reads the visibility
        // that they just set on their buttons.
        showOrHideVerticalActionsContainer();



        // Favorite Colors
        setFavoriteColorStripes(patient);
    }

    /**
     * The vertical actions container should be display only if at least one button (private
     * insurance, needs attention or status color code) is enabled. Otherwise it should be hidden.
     */
    private void showOrHideVerticalActionsContainer() {
        // For example, with the private and attention flags false and no known status code, all
        // three buttons are GONE and so is the container. Any single visible button keeps the
        // container VISIBLE.
        boolean actionVisible =
                privateButton.getVisibility() == View.VISIBLE
                        || attentionButton.getVisibility() == View.VISIBLE
                        || statusColorCodeButton.getVisibility() == View.VISIBLE;
        verticalActionsContainer.setVisibility(actionVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The "needs attention" button should be displayed only if the parameter "needs attention" is
     * not null and {@code true}.
     */
    private void handleNeedsAttentionFlag(ClientPatient patient) {
        Boolean needsAttention = patient.needsAttention();
        // The Boolean is unboxed only after the null check, so an unknown flag is treated like
        // false instead of throwing a NullPointerException.
        final boolean isNeedsAttentionSetAndTrue = needsAttention != null && needsAttention;

        attentionButton.setVisibility(isNeedsAttentionSetAndTrue ? View.VISIBLE : View.GONE);
    }

    /**
     * The "private insurance" button should be displayed only if the parameter "private insurance"
     * is not null and {@code true}.
     */
    private void handlePrivateInsuranceFlag(ClientPatient patient) {
        // This follows the same null-as-false rule as the attention flag.
        Boolean hasPrivateInsurance = patient.hasPrivateInsurance();
        final boolean isPrivateInsuranceSetAndTrue =
                hasPrivateInsurance != null && hasPrivateInsurance;

        privateButton.setVisibility(isPrivateInsuranceSetAndTrue ? View.VISIBLE : View.GONE);
    }

    private void setPatientImage(ClientPatient patient) {
        Bitmap image = patient.getImage();
        final boolean isPatientImageSet = image != null;
        // When the patient has no image, the patient's default image is used, so the previous
        // patient's picture does not stay on screen.
        patientImage.setImageBitmap(isPatientImageSet ? image : patient.getDefaultImage(ctx));
    }

    /**
     * All four stripes are hidden first, so stripes from a previous patient or an earlier refresh
     * disappear when the new code lists fewer colours or none.
     */
    private void setFavoriteColorStripes(ClientPatient patient) {
        // reset
        favoriteStripes[0].setVisibility(View.GONE);
        favoriteStripes[1].setVisibility(View.GONE);
        favoriteStripes[2].setVisibility(View.GONE);
        favoriteStripes[3].setVisibility(View.GONE);

        String favouriteColourCode = patient.getFavoriteColorCode();
        if (favouriteColourCode != null) {
            // The code string is parsed into a list of colours. A null code or a null list leaves
            // every stripe hidden.
            List<FavoriteColor> colors = FavoriteColor.fromStringList(favouriteColourCode);

            if (colors != null) {
                // Each colour takes the next stripe in order. For example, a list of two colours
                // colours and shows stripes 0 and 1 and leaves stripes 2 and 3 hidden. pos
                // advances on the visibility call, after both calls have used the same stripe.
                int pos = 0;
                for (FavoriteColor color : colors) {
                    favoriteStripes[pos].setBackgroundColor(color.value());
                    favoriteStripes[pos++].setVisibility(View.VISIBLE);
                }
            }
        }

    }

    public View getView() {
        return view;
    }

    public void setListener(PatientHeaderClickListener listener) {
        this.listener = listener;
    }

    public void setActive(boolean active) {
        view.setClickable(active);
    }

    /**
     * Sets a fitting message for the message view and makes it visible.
     * 
     * @param messageToShow Use ATTENTION_VIEW_TYPE, PRIVATE_VIEW_TYPE or STATUS_COLOR_CODE_VIEW_TYPE
     *        to determine what message type you want to show.
     */
    private void prepareMessageView(int messageToShow) {
        // A type value that matches none of the cases does nothing.
        switch (messageToShow) {
            case ATTENTION_VIEW_TYPE: {
                attentionTextView.setText(R.string.patient_header_pill_warning_text);

                animateView(attentionView);
                break;
            }
            case PRIVATE_VIEW_TYPE: {
                privateTextView.setText(R.string.patient_header_pill_insurrance_private);

                animateView(privateView);
                break;
            }
            case STATUS_COLOR_CODE_VIEW_TYPE: {

                // The long label is read from the bound patient at tap time, while the button
                // itself was filled with the short label.
                String statusColorCode = patient.getStatusColorCode();
                String statusColorCodeLongLabel = patient.getStatusColorCodeLongLabel();

                // No pill is shown when the code or the long label is null. The string comparisons
                // below are case-sensitive, so only the exact codes RED, YELLOW and GREEN set the
                // colours and text.
                if (statusColorCode != null && statusColorCodeLongLabel != null) {

                    Context ctx = view.getContext();

                    if (statusColorCode.equals("RED")) {

                        statusColorCodeView.setBackgroundColor(ctx.getResources().getColor(
                                R.color.sap_red));

                        statusColorCodeTextView.setTextColor(ctx.getResources().getColor(
                                R.color.sap_white));

                        statusColorCodeTextView.setText(statusColorCodeLongLabel);
                    } else if (statusColorCode.equals("YELLOW")) {

                        statusColorCodeView.setBackgroundColor(ctx.getResources().getColor(
                                R.color.sap_yellow));

                        statusColorCodeTextView.setTextColor(ctx.getResources().getColor(
                                R.color.sap_white));

                        statusColorCodeTextView.setText(statusColorCodeLongLabel);

                    } else if (statusColorCode.equals("GREEN")) {
                        statusColorCodeView.setBackgroundColor(ctx.getResources().getColor(
                                R.color.sap_green));

                        statusColorCodeTextView.setTextColor(ctx.getResources().getColor(
                                R.color.sap_white));

                        statusColorCodeTextView.setText(statusColorCodeLongLabel);
                    }
                    animateView(statusColorCodeView);
                }

                break;
            }
        }

    }

    /**
     * Make the given view animate: first shown, then hidden.
     */
    private void animateView(final View view) {
        // The view becomes visible before the animation starts, and onAnimationEnd sets it back to
        // GONE, so the pill appears only while the pill animation resource plays.
        view.setVisibility(View.VISIBLE);

        Animation pillViewAnimation =
                AnimationUtils.loadAnimation(ctx, R.anim.pillview_animation);
        pillViewAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(pillViewAnimation);
    }

    private void handleStatusColourCode(String statusColorCode, String statusColorCodeShortLabel) {

        // Both values are required. A null in either one, or a code other than RED, YELLOW or
        // GREEN, hides the button, and that can in turn hide the whole actions container.
        if (statusColorCode != null && statusColorCodeShortLabel != null) {
            Context ctx = view.getContext();

            String statusColorCodeLabelShortened = statusColorCodeShortLabel;

            // The short label is cut to its first three characters. For example, code YELLOW with
            // the short label "Urgent" shows a button with yellow text "Urg", while a label of
            // three or fewer characters is shown whole.
            if (statusColorCodeShortLabel.length() > 3) {
                statusColorCodeLabelShortened = statusColorCodeShortLabel.substring(0, 3);
            }

            if (statusColorCode.equals("RED")) {
                statusColorCodeButton.setVisibility(View.VISIBLE);

                statusColorCodeButton
                        .setTextColor(ctx.getResources().getColor(R.color.sap_red));

                statusColorCodeButton.setText(statusColorCodeLabelShortened);

            } else if (statusColorCode.equals("YELLOW")) {
                statusColorCodeButton.setVisibility(View.VISIBLE);

                statusColorCodeButton.setTextColor(ctx.getResources().getColor(
                        R.color.sap_yellow));

                statusColorCodeButton.setText(statusColorCodeLabelShortened);

            } else if (statusColorCode.equals("GREEN")) {
                statusColorCodeButton.setVisibility(View.VISIBLE);

                statusColorCodeButton.setTextColor(ctx.getResources().getColor(R.color.sap_green));
                statusColorCodeButton.setText(statusColorCodeLabelShortened);

            } else {
                statusColorCodeButton.setVisibility(View.GONE);
            }

        } else {
            statusColorCodeButton.setVisibility(View.GONE);
        }

    }

    /**
     * Cancels each fade animator that is present and hides the view it was animating. The
     * reference is then cleared, so a second call only logs.
     */
    public void cancelAnimations() {
        logger.debug("cancelAnimations");
        if (fadeInAnimator != null) {
            fadeInAnimator.cancel();
        }
        if (fadeOutAnimator != null) {
            fadeOutAnimator.cancel();
        }
        if (viewToAnimate != null) {
            viewToAnimate.setVisibility(View.GONE);
            viewToAnimate = null;
        }
    }

    @Override
    public void onPatientModified(ClientPatient patient) {
        // The views are refilled from the bound patient field rather than from the argument, so
        // the header keeps showing the patient passed to setPatient.
        fillViews(this.patient);
    }
}
