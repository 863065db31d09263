/*
 * Renders one ImageGroup album into the album_container layout. fill reads the title, diagnostic
 * timestamp, creator, type, image count and status from the entity and writes them into the
 * layout's views. Each view is looked up in baseView on first access and then cached in a field.
 * The BrandingManager colours the title and brands the image view, and the Context supplies the
 * plural string resource for the image count.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.images.R;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.model.services.images.ImageGroup;

import java.text.DateFormat;

public class ImageAlbumViewHolder extends EntityViewHolder<ImageGroup> {

	/**
	 * Shared by all holders: short date plus short time in the default locale, fixed when the
	 * class loads.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat
			.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	private TextView details;
	private TextView subtitle;
	private TextView title;
	private ImageView image;
	private TextView extraInfo;
	private TextView statusLine;
	private ImageView shared;

	private Context context;
	private BrandingManager brandingManager;

	public ImageAlbumViewHolder(LayoutInflater inflater, Context context,
			BrandingManager brandingManager) {
		super(inflater, null);
		this.brandingManager = brandingManager;
		this.context = context;
	}

	/**
	 * The brand colour is applied on every call, not only on the first lookup, so a changed main
	 * brand colour takes effect the next time fill runs.
	 */
	protected TextView getTitleLine() {
		if (title == null) {
			title = (TextView) baseView.findViewById(R.id.titleTextView);
		}

		title.setTextColor(brandingManager.getMainBrandColor());
		return title;
	};

	protected TextView getSubtitleLine() {
		if (subtitle == null) {
			subtitle = (TextView) baseView.findViewById(R.id.subtitleTextView);
		}
		return subtitle;
	}

	protected TextView getDetailsLine() {
		if (details == null) {
			details = (TextView) baseView.findViewById(R.id.detailsTextView);
		}
		return details;
	}

	protected ImageView getImage() {
		if (image == null) {
			image = (ImageView) baseView.findViewById(R.id.gridviewItemImage);
		}
		return image;
	};

	protected TextView getExtraInfosLine() {
		if (extraInfo == null) {
			extraInfo = (TextView) baseView
					.findViewById(R.id.extraInfoTextView);
		}
		return extraInfo;
	}

	protected TextView getStatusLine() {

		if (statusLine == null) {
			statusLine = (TextView) baseView.findViewById(R.id.statusTextView);
		}

		return statusLine;

	}

	protected ImageView getSharedImageView() {
		if (shared == null) {
			shared = (ImageView) baseView.findViewById(R.id.shared);
		}
		return shared;
	}

	@Override
	public void fill(ImageGroup entity) {

		getTitleLine().setText(entity.getTitle());

		// getDiagnosticTimestamp must not be null here, because DateFormat cannot format a null
		// date.
		String subtitle = DEFAULT_DATE_FORMAT.format(entity
				.getDiagnosticTimestamp());
		getSubtitleLine().setText(subtitle);

		// Builds the details text from the creator. Name "A" with phone "1" gives "A, 1", a name
		// alone gives "A", a phone alone gives "1", and neither gives an empty line.
		StringBuilder content = new StringBuilder();
		if (entity.getCreatorName() != null) {
			content.append(entity.getCreatorName());
			if (entity.getCreatorPhoneNumber() != null) {
				content.append(", ");
			}

		}
		if (entity.getCreatorPhoneNumber() != null) {
			content.append(entity.getCreatorPhoneNumber());
		}

		// A null isUpdateAllowed counts as false. The shared icon is shown for albums that cannot
		// be updated and hidden for those that can.
		boolean updateable;

		if (entity.isUpdateAllowed() != null) {
			updateable = entity.isUpdateAllowed();
		} else {
			updateable = false;
		}
		if (updateable) {
			getSharedImageView().setVisibility(View.GONE);
		} else {
			getSharedImageView().setVisibility(View.VISIBLE);
		}
		getDetailsLine().setText(content);
		// The type is followed by a space and then the plural count text, for example type "CT"
		// with 3 images gives "CT " followed by the plural form for 3.
		StringBuilder fourthLine = new StringBuilder();
		if (entity.getType() != null) {
			fourthLine.append(entity.getType()).append(" ");
		}
		int numberOfImages;
		// A null count falls back to 0 only for choosing the plural form. The raw value is still
		// passed as the format argument.
		if (entity.getNumberOfImages() == null) {
			numberOfImages = 0;
		} else {
			numberOfImages = entity.getNumberOfImages().intValue();
		}
		fourthLine.append(context.getResources().getQuantityString(
				R.plurals.images_count, numberOfImages,
				entity.getNumberOfImages()));
		getExtraInfosLine().setText(fourthLine);

		brandingManager.brandImageView(getImage(), true);

		// A null or empty status shows the images_no_info string instead.
		if (entity.getStatus() == null || entity.getStatus().length() == 0) {
			getStatusLine().setText(R.string.images_no_info);
		} else {
			getStatusLine().setText(entity.getStatus());
		}

	}

	@Override
	protected final int getBaseViewResource() {
		return R.layout.album_container;
	}

}
