/*
 * Inflates a coding header layout, colors its labels with the branding highlight color and fills
 * it with a patient's DRG code and trim values. The constructor inflates the layout and looks up
 * all subviews once. `getView` hands out that same root view, and `setPatient` can be called again
 * to refill the same views. `setPatient` converts day counts into dates by stepping back from
 * today to an entry date and then forward from that entry date by each trim's day count.
 */
package com.sap.mobile.healthcare.emr.ui.facets.coding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.text.DateFormat;

import org.joda.time.DateTime;

public class ExtendedDRGHeaderViewHolder {

	/**
	 * Short date style of the default locale, built once and shared by every instance of this
	 * class.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	private TextView currentDRGLabel;
	private TextView currentTrim;
	private TextView currentTrimLabel;
	private TextView drgCode;
	private TextView drgCodeLabel;
	private TextView entryDateLabel;
	private TextView entryDateValue;
	private TextView lowerTrimLabel;
	private TextView lowerTrimValue;
	private TextView middleTrimLabel;
	private TextView middleTrimValue;
	private ImageView titleLine;
	private TextView upperTrimLabel;
	private TextView upperTrimValue;
	/**
	 * Root of the inflated layout; `withDaysAttached` reads the context and resources through it.
	 */
	private View base;
	private BrandingManager brandingManager;

	public ExtendedDRGHeaderViewHolder(LayoutInflater inflater, BrandingManager brandingManager) {
		// Inflated with no parent, so the returned view is not attached to anything until the
		// caller adds it.
		base = inflater.inflate(R.layout.coding_header, null);
		// Must be assigned before `initializeSubviews`, which reads the highlight color from it.
		this.brandingManager = brandingManager;
		initializeSubviews(base);
	}

	public View getView() {
		return base;
	}

	/**
	 * Returns true when at least one of the four day counts is non-zero; each missing (null) value
	 * is treated as 0 days.
	 */
	public boolean setPatient(Patient patient) {
		int currentTrimDays = 0;
		int lowerTrimDays = 0;
		int middleTrimDays = 0;
		int upperTrimDays = 0;

		if (patient.getDrgActualValue() != null)
			currentTrimDays = patient.getDrgActualValue();

		if (patient.getDrgLowerTrim() != null)
			lowerTrimDays = patient.getDrgLowerTrim();

		if (patient.getDrgMiddleTrim() != null)
			middleTrimDays = patient.getDrgMiddleTrim();

		if (patient.getDrgUpperTrim() != null)
			upperTrimDays = patient.getDrgUpperTrim();

		// All four comparisons are always evaluated here; the result is true if any of them is
		// true.
		boolean hasTrim = currentTrimDays != 0 | lowerTrimDays != 0 | middleTrimDays != 0 | upperTrimDays != 0;

		DateTime today = new DateTime();
		// Example: today the 10th, actual value 5, lower 2, middle 7, upper 12 give entry date the
		// 5th and trim dates the 7th, 12th and 17th.
		DateTime start = today.minusDays(currentTrimDays);
		DateTime lower = start.plusDays(lowerTrimDays);
		DateTime middle = start.plusDays(middleTrimDays);
		DateTime upper = start.plusDays(upperTrimDays);

		// String concatenation turns the code into text for `setText`.
		this.drgCode.setText(patient.getDrgCode() + "");
		// Shows the current value as a day count only; the other three trim rows append a date in
		// parentheses.
		this.currentTrim.setText(withDaysAttached(currentTrimDays) + "");
		this.entryDateValue.setText(DEFAULT_DATE_FORMAT.format(start.toDate()));
		this.lowerTrimValue.setText(withDaysAttached(lowerTrimDays) + " (" + DEFAULT_DATE_FORMAT.format(lower.toDate()) + ")");
		this.middleTrimValue.setText(withDaysAttached(middleTrimDays) + " (" + DEFAULT_DATE_FORMAT.format(middle.toDate()) + ")");
		this.upperTrimValue.setText(withDaysAttached(upperTrimDays) + " (" + DEFAULT_DATE_FORMAT.format(upper.toDate()) + ")");

		return hasTrim;
	}

	/**
	 * The plural resource is chosen by `days`, and `days` is also passed as the format argument,
	 * so the count is inserted into the selected form.
	 */
	private String withDaysAttached(int days) {
		return base.getContext().getResources().getQuantityString(R.plurals.days_lowercase, days, days);
	}

	private void initializeSubviews(View base) {
		this.titleLine = (ImageView) base.findViewById(R.id.title);

		this.drgCode = (TextView) base.findViewById(R.id.drg_value);
		this.currentTrim = (TextView) base.findViewById(R.id.current_trim_value);
		this.lowerTrimValue = (TextView) base.findViewById(R.id.lower_trim_value);
		this.middleTrimValue = (TextView) base.findViewById(R.id.middle_trim_value);
		this.upperTrimValue = (TextView) base.findViewById(R.id.upper_trim_value);
		this.entryDateValue = (TextView) base.findViewById(R.id.entry_date_value);

		this.currentDRGLabel = (TextView) base.findViewById(R.id.current_drg_label);
		this.drgCodeLabel = (TextView) base.findViewById(R.id.drg_label);
		this.currentTrimLabel = (TextView) base.findViewById(R.id.current_trim_label);
		this.lowerTrimLabel = (TextView) base.findViewById(R.id.lower_trim_label);
		this.middleTrimLabel = (TextView) base.findViewById(R.id.middle_trim);
		this.upperTrimLabel = (TextView) base.findViewById(R.id.upper_trim_label);
		this.entryDateLabel = (TextView) base.findViewById(R.id.entry_date_label);

		// The label text taken from the layout is upper-cased once, when the view is set up.
		this.currentDRGLabel.setText(currentDRGLabel.getText().toString().toUpperCase());

		// All seven labels and the title line share one highlight color, read from the branding
		// manager at construction time.
		this.currentDRGLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.drgCodeLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.currentTrimLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.lowerTrimLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.middleTrimLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.upperTrimLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.entryDateLabel.setTextColor(brandingManager.getHighlightTextColor());
		this.titleLine.setBackgroundColor(brandingManager.getHighlightTextColor());
	}
}
