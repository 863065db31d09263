/*
 * Holds a section header row: the base class inflates patient_list_section_header as baseView,
 * which is cast to TextView, colored from the branding manager when the holder is created, and
 * given the section title in fill.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.R;

public class PatientListSectionHeaderViewHolder extends ViewHolderBase<String> {

	public PatientListSectionHeaderViewHolder(final LayoutInflater inflater, final ViewGroup parent,
			final BrandingManager brandingManager) {
		super(inflater, parent);

		// The header layout's root must be a TextView for this cast and the one in fill.
		TextView baseAsTextView = (TextView) baseView;
		baseAsTextView.setBackgroundColor(brandingManager.getListSectionHeaderColor());
		baseAsTextView.setTextColor(brandingManager.getListSectionHeaderTextColor());
	}

	@Override
	public void fill(final String title) {
		TextView baseAsTextView = (TextView) baseView;
		baseAsTextView.setText(title);
	}

	@Override
	protected int getBaseViewResource() {
		return R.layout.patient_list_section_header;
	}
}
