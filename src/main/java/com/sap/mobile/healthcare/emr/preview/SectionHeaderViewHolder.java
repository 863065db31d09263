package com.sap.mobile.healthcare.emr.preview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.model.R;

/**
 * Holds one section header row of the patient preview: the icon and label of a facet (or of the
 * allergies and risks section) and a spinner shown while the section's content is loading.
 */
public class SectionHeaderViewHolder {

	private static final int VIEW_HOLDER_RESOURCE = R.layout.preview_section_header;

	private Resources resources;

	private View baseView;
	private ImageView iconImageView;
	private TextView labelTextView;
	private ProgressBar loadingIndicator;

	public SectionHeaderViewHolder(LayoutInflater inflater, ViewGroup parent, BrandingManager brandingManager,
			Resources resources) {
		this.resources = resources;
		// attachToRoot is false, so the row comes back unattached for the list to add; the parent
		// still supplies the layout params.
		this.baseView = inflater.inflate(VIEW_HOLDER_RESOURCE, parent, false);

		this.iconImageView = (ImageView) baseView.findViewById(R.id.preview_section_header_icon);
		this.labelTextView = (TextView) baseView.findViewById(R.id.preview_section_header_label);
		this.loadingIndicator = (ProgressBar) baseView.findViewById(R.id.preview_section_header_loading_indicator);

		// Colours are set once; recycled header views keep them.
		baseView.setBackgroundColor(brandingManager.getListSectionHeaderColor());
		labelTextView.setTextColor(brandingManager.getListSectionHeaderTextColor());

		// Headers start without a spinner; callers turn it on while the section loads.
		showLoadingSpinner(false);
	}

	public View getBaseView() {
		return baseView;
	}

	/**
	 * A null icon leaves the icon slot empty.
	 */
	public void fill(String label, Bitmap icon) {
		labelTextView.setText(label);
		if (icon != null) {
			// The bitmap is wrapped with the resources, so it is scaled for the screen density.
			iconImageView.setImageDrawable(new BitmapDrawable(resources, icon));
		} else {
			// Cleared so that a reused header does not keep the icon of the previous section.
			iconImageView.setImageDrawable(null);
		}
	}

	public void showLoadingSpinner(boolean show) {
		// GONE rather than INVISIBLE, so the spinner takes no room in the row while hidden.
		loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
	}

}
