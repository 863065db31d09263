package com.sap.mobile.healthcare.emr.ui.facets.labresults;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.sap.mobile.healthcare.model.services.labresults.LabResultMeasurementInfo;

/**
 * Shows the additional information of one measurement date of the lab results grid: the date as
 * the screen title, then the info's title and text. Opened by tapping a column header.
 */
public class LabResultsMeasurementInfoActivity extends Activity {

	/**
	 * Intent extra keys; LabResultsFacet puts the values under these exact names.
	 */
	public static final String IE_TITLE = "com.sap.mobile.healthcare.emr.labresults.mesurement.info.Title";
	public static final String IE_MEASUREMENT_INFO = "com.sap.mobile.healthcare.emr.labresults.mesurement.info.MeasurementInfo";

	private static final String DASH = "-";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.labresults_measurement_info_activity);
		TextView titleTextView = (TextView) findViewById(R.id.measurement_info_title);
		TextView textTextView = (TextView) findViewById(R.id.measurement_info_text);

		Intent callingIntent = getIntent();
		String title = callingIntent.getStringExtra(IE_TITLE);
		// A missing title gives an empty screen title.
		setTitle(title == null ? "" : title);

		LabResultMeasurementInfo info = (LabResultMeasurementInfo) callingIntent.getSerializableExtra(IE_MEASUREMENT_INFO);
		String infoTitle = info == null ? null : info.getTitle();
		String infoText = info == null ? null : info.getText();
		// A missing info, or a title or text that is only whitespace, is shown as a dash. For
		// example, "  " shows "-".
		titleTextView.setText(infoTitle == null || infoTitle.trim().isEmpty() ? DASH : infoTitle);
		textTextView.setText(infoText == null || infoText.trim().isEmpty() ? DASH : infoText);
	}
}
