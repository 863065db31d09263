package com.sap.mobile.healthcare.facets.entitydisplay;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.R;

/**
 * A grid card for one entity: title, subtitle, details, extra information and status lines and
 * an icon. Subclasses fill the lines; the child views are looked up on first access and cached.
 */
public abstract class DefaultEntityDisplayItemViewHolder<EntityType> extends EntityViewHolder<EntityType> {

	protected BrandingManager brandingManager;

	private TextView title;
	private TextView subtitle;
	private TextView details;
	private TextView extraInfo;
	private TextView statusLine;
	private ImageView image;

	public DefaultEntityDisplayItemViewHolder(LayoutInflater inflater, ViewGroup parent,
			BrandingManager brandingManager) {
		super(inflater, parent);
		this.brandingManager = brandingManager;
	}

	/**
	 * The title takes the main brand colour; a subclass may set another colour after this call.
	 */
	protected TextView getTitleLine() {
		// Looked up on the first call and cached. baseView must be set before any getter runs.
		if (title == null) {
			title = (TextView) baseView.findViewById(R.id.titleTextView);
		}
		// The colour is set again on every call, so a colour a subclass sets lasts only until the
		// next getTitleLine call.
		title.setTextColor(brandingManager.getMainBrandColor());
		return title;
	}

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

	protected TextView getExtraInfosLine() {
		if (extraInfo == null) {
			extraInfo = (TextView) baseView.findViewById(R.id.extraInfoTextView);
		}
		return extraInfo;
	}

	protected TextView getStatusLine() {
		if (statusLine == null) {
			statusLine = (TextView) baseView.findViewById(R.id.statusTextView);
		}
		return statusLine;
	}

	protected ImageView getImage() {
		if (image == null) {
			image = (ImageView) baseView.findViewById(R.id.gridviewItemImage);
		}
		return image;
	}

	@Override
	protected int getBaseViewResource() {
		// The getters look up their ids in this layout. A subclass returning another layout needs
		// the same ids, or the getters return null and getTitleLine throws.
		return R.layout.entity_display_grid_item;
	}

}
