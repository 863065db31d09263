/*
 * Holds the two text views of one interval row and fills them. The title gets the interval's
 * label; the second line gets an optional case ID prefix followed by the start and end dates. The
 * branding background is applied once, when the holder wraps a newly inflated row.
 */
package com.sap.mobile.healthcare.suite.commons.timeinterval;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;

public class TimeIntervalViewHolder  {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(TimeIntervalViewHolder.class);
	
	/**
	 * Shared static formatter using the default locale's short date style, created when the class
	 * loads.
	 */
	private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);

	public View base = null;

	public TextView titleTextView = null;
	public TextView timeTextView = null;

	public TimeIntervalViewHolder(View base, BrandingManager brandingManager) {

		this.base = base;

		this.base.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());
		titleTextView = (TextView) base.findViewById(R.id.timeInterval_TitleTextView);
		timeTextView = (TextView) base.findViewById(R.id.timeInterval_TimeTextView);
	}

	public void setTimeInterval(ClientTimeInterval clientTimeInterval, Context ctx) {
		// A null item leaves the row's previous text unchanged.
		if (clientTimeInterval != null) {
			titleTextView.setText(clientTimeInterval.getTimeinterval().getLabel());
			timeTextView.setText(getLowerLabel(clientTimeInterval.getTimeinterval()));
		}

	}

	/**
	 * Each part is empty when its value is missing, and the dash appears only when both dates
	 * exist. For example, case C7 with only a start date gives "C7: " followed by the short start
	 * date; both dates give "start - end".
	 */
	private String getLowerLabel(TimeInterval ti) {
		String startDateString = ti.getStartDate() == null ? "" : DEFAULT_DATE_FORMAT.format(ti.getStartDate());
		if(ti.getStartDate() != null && ti.getEndDate() != null) {
			startDateString = startDateString + " - ";
		}
		
		String endDateString = ti.getEndDate() == null ? "" : DEFAULT_DATE_FORMAT.format(ti.getEndDate());
		String caseIdString = ti.getCaseId() == null ? "" : ti.getCaseId() + ": ";
		
		return caseIdString + startDateString + endDateString;
	}
}
