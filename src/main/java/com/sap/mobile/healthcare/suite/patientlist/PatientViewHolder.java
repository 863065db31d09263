/*
 * Binds one ClientPatient to an inflated patient list row. The constructor finds the child views
 * in baseView, which ViewHolderBase inflated from getBaseViewResource, and makes the attention
 * button briefly show a warning message. It also applies the branding colours. fill then sets the
 * name, the second and third lines, up to four favorite stripes, the attention marker and the
 * photo. Each step sets its views on every call, so filling the same holder for another patient
 * leaves nothing from the previous one.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.model.FavoriteColor;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class PatientViewHolder extends ViewHolderBase<ClientPatient> {

	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(PatientViewHolder.class);

	private TextView patientName;
	private TextView thirdLine;
	private TextView secondLine;
	private ImageView patientImage;
	/**
	 * The four stripes are filled in order, one per favorite colour, by fillFavorites.
	 */
	private View[] favoriteStripes = new View[4];
	private View attention;
	private Button attentionButton;
	private View messageView;
	private TextView messageTextView;

	/**
	 * Only toggles the image view's visibility; fillPatientImage still sets a bitmap either way.
	 */
	private boolean showPatientPhotos;
	/**
	 * Source of the placeholder string and of the default patient image.
	 */
	private Context context;

	public PatientViewHolder(LayoutInflater inflater, ViewGroup parent,
			BrandingManager brandingManager, boolean showPatientPhotos,
			Context context) {
		super(inflater, parent);
		this.showPatientPhotos = showPatientPhotos;
		this.context = context;
		this.patientImage = (ImageView) baseView.findViewById(R.id.img);
		this.patientName = (TextView) baseView.findViewById(R.id.patient_name);
		this.secondLine = (TextView) baseView.findViewById(R.id.line2);
		this.thirdLine = (TextView) baseView.findViewById(R.id.line3);
		this.favoriteStripes[0] = baseView.findViewById(R.id.fav1);
		this.favoriteStripes[1] = baseView.findViewById(R.id.fav2);
		this.favoriteStripes[2] = baseView.findViewById(R.id.fav3);
		this.favoriteStripes[3] = baseView.findViewById(R.id.fav4);
		this.attention = baseView.findViewById(R.id.attention);
		this.attentionButton = (Button) baseView
				.findViewById(R.id.attention_button);
		// Each click resolves the warning text from the button's resources and runs the fade
		// sequence in animateMessageView.
		this.attentionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateMessageView(messageView, messageTextView,
						v.getResources()
								.getText(R.string.patient_header_pill_warning_text)
								.toString());
			}
		});
		this.messageView = baseView.findViewById(R.id.patientlist_item_message);
		this.messageTextView = (TextView) baseView
				.findViewById(R.id.patientlist_message_textview);
		// Initial text; animateMessageView sets the text again before each animation.
		messageTextView.setText(R.string.patient_header_pill_warning_text);
		applyBranding(brandingManager);
	}

	private void applyBranding(BrandingManager brandingManager) {
		final View itemback = baseView
				.findViewById(R.id.patientlist_item_content);
		itemback.setBackgroundDrawable(brandingManager
				.getStateListDrawableBackground());
		patientName.setTextColor(brandingManager.getColorStateListHighlight());
		attentionButton.setBackgroundDrawable(brandingManager
				.getStateListDrawableBackground());
	}

	private void animateMessageView(final View viewToAnimate,
			final TextView textView, String messageText) {
		// The message only animates when its view is GONE. It stays VISIBLE for the whole
		// sequence, so clicks during the animation are ignored.
		if (viewToAnimate.getVisibility() != View.GONE) {
			return;
		}
		textView.setText(messageText);

		// Fade in over 1000 ms, then fade out over 1000 ms, played one after the other: about two
		// seconds in all.
		ObjectAnimator objectAnimatorFadeIn = ObjectAnimator.ofFloat(
				viewToAnimate, "alpha", 1.0f);
		objectAnimatorFadeIn.setDuration(1000);
		objectAnimatorFadeIn.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
				// Alpha is forced to 0 before the view is shown, so it fades in from fully
				// transparent.
				viewToAnimate.setAlpha(0.0f);
				viewToAnimate.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				viewToAnimate.clearAnimation();
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		ObjectAnimator objectAnimatorFadeOut = ObjectAnimator.ofFloat(
				viewToAnimate, "alpha", 0.0f);
		objectAnimatorFadeOut.setDuration(1000);
		objectAnimatorFadeOut.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator arg0) {
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				viewToAnimate.clearAnimation();
				// Returning to GONE lets the guard at the top accept the next click.
				viewToAnimate.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator arg0) {
			}
		});

		AnimatorSet animSet = new AnimatorSet();
		animSet.playSequentially(objectAnimatorFadeIn, objectAnimatorFadeOut);
		animSet.start();
	}

	private Bitmap getPatientImage(ClientPatient clientPatient) {
		// Falls back to the patient's default image when no photo is loaded.
		return clientPatient.getImage() != null ? clientPatient.getImage()
				: clientPatient.getDefaultImage(context);
	}

	@Override
	public void fill(ClientPatient clientPatient) {
		// A null patient leaves the views showing whatever they held before.
		if (clientPatient == null) {
			logger.error("Error! Patient is null. Not filling patient view holder.");
			return;
		}

		this.fillPatientName(clientPatient);
		this.fillSecondLine(clientPatient);
		this.fillThirdLine(clientPatient);
		this.fillFavorites(clientPatient);
		this.fillAttentionFlag(clientPatient);
		this.fillPatientImage(clientPatient);

	}

	private void fillAttentionFlag(ClientPatient clientPatient) {
		attention
				.setVisibility(clientPatient.needsAttention() ? View.VISIBLE
						: View.GONE);
	}

	private void fillPatientImage(ClientPatient clientPatient) {
		patientImage.setImageBitmap(getPatientImage(clientPatient));
		patientImage.setVisibility(showPatientPhotos ? View.VISIBLE
				: View.GONE);
	}

	private void fillFavorites(ClientPatient clientPatient) {
		// Reset first: stripe 0 stays INVISIBLE so it keeps its space, and the rest collapse. For
		// example, two parsed colours make stripes 0 and 1 visible in those colours, while 2 and 3
		// stay GONE.
		this.favoriteStripes[0].setVisibility(View.INVISIBLE);
		this.favoriteStripes[1].setVisibility(View.GONE);
		this.favoriteStripes[2].setVisibility(View.GONE);
		this.favoriteStripes[3].setVisibility(View.GONE);

		String favouriteColourCode = clientPatient.getFavoriteColorCode();
		// A null code or a null parsed list leaves all stripes hidden.
		if (favouriteColourCode != null) {
			List<FavoriteColor> colors = FavoriteColor
					.fromStringList(favouriteColourCode);
			if (colors != null) {
				int pos = 0;
				for (FavoriteColor color : colors) {
					favoriteStripes[pos].setBackgroundColor(color.value());
					favoriteStripes[pos++].setVisibility(View.VISIBLE);
				}
			}
		} else {
			logger.debug("Favourite Color Code for patient is not set.");
		}
	}

	private void fillThirdLine(ClientPatient clientPatient) {
		String thirdLineText = clientPatient.getThirdLine();
		// Null or empty text is shown as the placeholder string; fillSecondLine does the same for
		// the second line.
		if (thirdLineText == null || thirdLineText.isEmpty()) {
			thirdLineText = context.getString(R.string.patientlist_na);
		}
		thirdLine.setText(thirdLineText);
	}

	private void fillSecondLine(ClientPatient clientPatient) {
		String secondLineText = clientPatient.getSecondLine();
		if (secondLineText == null || secondLineText.isEmpty()) {
			secondLineText = context.getString(R.string.patientlist_na);
		}
		secondLine.setText(secondLineText);
	}

	private void fillPatientName(ClientPatient clientPatient) {
		// The placeholder is handed to ClientPatient, which builds the label itself.
		patientName.setText(clientPatient
				.getPatientListNameLabel(context
						.getString(R.string.patientlist_na)));
		
	}

	@Override
	protected int getBaseViewResource() {
		// The base constructor inflates this layout; it must contain every id looked up in the
		// constructor.
		return R.layout.patient_list_item;
	}

}
