/*
 * Builds one disabled, non-clickable row with two text lines and a loading spinner, and hands its
 * root view to the caller. The spinner and the first line are never visible together: showing the
 * spinner hides the first line, and hiding it brings the line back. The second line stays visible
 * in both states, and the constructor leaves the row in the state where the spinner is hidden.
 */
package com.sap.mobile.healthcare.emr.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.model.R;

public class AllergiesRisksItemViewHolder {

	private static final int VIEW_HOLDER_RESOURCE = R.layout.preview_allergies_risks_item;

	private View baseView;
	private TextView firstLineTextView;
	private TextView secondLineTextView;
	private ProgressBar loadingIndicator;

	public AllergiesRisksItemViewHolder(LayoutInflater inflater, ViewGroup parent, BrandingManager brandingManager) {
		// Passing false uses the parent only for layout parameters, so the caller must add the
		// view from getBaseView itself.
		this.baseView = inflater.inflate(VIEW_HOLDER_RESOURCE, parent, false);
		baseView.setEnabled(false);
		baseView.setClickable(false);

		this.firstLineTextView = (TextView) baseView.findViewById(R.id.first_line);
		this.secondLineTextView = (TextView) baseView.findViewById(R.id.second_line);
		this.loadingIndicator = (ProgressBar) baseView.findViewById(R.id.allergies_risks_loading_indicator);

		firstLineTextView.setTextColor(brandingManager.getHighlightTextColor());

		hideLoadingIndicator();
	}

	/**
	 * Only the text changes here, so a row filled while loading still shows the spinner until it
	 * is hidden.
	 */
	public void fill(String firstLine, String secondLine) {
		firstLineTextView.setText(firstLine);
		secondLineTextView.setText(secondLine);
	}

	public void showLoadingIndicator(boolean show) {
		if (show) {
			showLoadingIndicator();
		} else {
			hideLoadingIndicator();
		}
	}

	public View getBaseView() {
		return baseView;
	}

	private void showLoadingIndicator() {
		this.loadingIndicator.setVisibility(View.VISIBLE);
		this.firstLineTextView.setVisibility(View.GONE);
	}

	private void hideLoadingIndicator() {
		this.loadingIndicator.setVisibility(View.GONE);
		this.firstLineTextView.setVisibility(View.VISIBLE);
	}

}
