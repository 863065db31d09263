/*
 * Shows the time intervals passed in the launching intent and returns the user's choice as an
 * index into that same input list. On each resume it reads the serialized list from the extras. If
 * the list is empty it shows the empty-state view; otherwise it sorts the entries into current,
 * case and plain groups for the adapter. A click maps the adapter row back to the input list by
 * matching IDs, returns that index under IE_SELECTED_TIME_INTERVAL and finishes; header rows are
 * ignored. The timeIntervals field is shared by the loading and the click lookup.
 */
package com.sap.mobile.healthcare.suite.commons.timeinterval;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class TimeIntervalActivity extends ListActivity {

	/**
	 * Result extra key; its value is an int position in the input list, or -1 when no ID matched.
	 */
	public static final String IE_SELECTED_TIME_INTERVAL = "com.sap.mobile.healthcare.suite.SelectedTimeInterval";
	/**
	 * Input extra key; it is expected to hold a serializable ArrayList of TimeInterval.
	 */
	public static final String IE_TIME_INTERVALS = "com.sap.mobile.healthcare.suite.TimeIntervals";

	private static final int TIME_INTERVAL_SECTION_HEADER_COUNT = 1;

	private static final SAPLogger logger = SAPLogManager.getCategoryLogger(TimeIntervalActivity.class);

	private ArrayList<TimeInterval> timeIntervals;

	private SuiteFramework application;
	private TimeIntervalListAdapter timeintervalListAdapter;
	private View timeIntervalProgressIndicator;
	private View noTimeIntervalsFoundTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeinterval_listview);
		application = (SuiteFramework) getApplication();
		timeIntervalProgressIndicator = findViewById(R.id.timeintervalLoadingIndicator);
		noTimeIntervalsFoundTextView = findViewById(R.id.noTimeIntervalsFoundTextView);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		timeintervalListAdapter = new TimeIntervalListAdapter(application, inflater, application.getBrandingManager());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both views are hidden first so that an empty-state view from an earlier resume does not
		// linger once entries exist.
		hideNoTimeIntervalsView();
		hideProgressIndicator();
		// Re-read from the launching intent on every resume; a missing or wrongly typed extra
		// yields an empty list, never null.
		timeIntervals = getTimeIntervalsFromIntentExtras(getIntent());
		if (timeIntervals.isEmpty()) {
			hideProgressIndicator();
			showNoTimeIntervalsView();
		}

		else {
			// fillAdapter ends with notifyDataSetChanged, which builds the adapter's row list.
			// That must happen before setListAdapter, because getCount reads that list.
			fillAdapter(timeIntervals);
			// Make ListAdapter get populated the ListActivity
			setListAdapter(timeintervalListAdapter);
		}
	}

	/**
	 * assigns the time intervals to the associated sections (time interval,
	 * case)
	 *
	 * @param timeIntervals
	 */
	private void fillAdapter(ArrayList<TimeInterval> timeIntervals) {
		ArrayList<ClientTimeInterval> currentTimeIntervalList = new ArrayList<ClientTimeInterval>();
		ArrayList<ClientTimeInterval> casesList = new ArrayList<ClientTimeInterval>();
		ArrayList<ClientTimeInterval> timeIntervalList = new ArrayList<ClientTimeInterval>();

		HashMap<String, TimeInterval> map = new HashMap<String, TimeInterval>();

		ClientTimeInterval clientTimeInterval;

		// A default interval goes into the current group and also into exactly one of cases or
		// plain intervals, so it is listed twice. For example, a default interval with case ID C1
		// lands in both current and cases.
		for (TimeInterval timeinterval : timeIntervals) {
			if (timeinterval.isDefault()) {
				clientTimeInterval = new ClientTimeInterval(timeinterval);
				currentTimeIntervalList.add(clientTimeInterval);
			}
			if (timeinterval.getCaseId() != null) {
				clientTimeInterval = new ClientTimeInterval(timeinterval);
				casesList.add(clientTimeInterval);
			}

			else {
				clientTimeInterval = new ClientTimeInterval(timeinterval);
				timeIntervalList.add(clientTimeInterval);
			}
		}
		timeintervalListAdapter.setCurrentTimeIntervals(currentTimeIntervalList);
		timeintervalListAdapter.setCases(casesList);
		timeintervalListAdapter.setTimeIntervals(timeIntervalList);
		timeintervalListAdapter.notifyDataSetChanged();
	}

	private ArrayList<TimeInterval> getTimeIntervalsFromIntentExtras(Intent intent) {
		ArrayList<TimeInterval> timeIntervals;
		Bundle extras = intent.getExtras();
		if (extras == null) {
			timeIntervals = new ArrayList<TimeInterval>();
		}
		else {
			// The instanceof test guards the unchecked cast below against an extra of another
			// type; element types are not checked.
			if (extras.getSerializable(TimeIntervalActivity.IE_TIME_INTERVALS) instanceof ArrayList<?>) {
				timeIntervals = (ArrayList<TimeInterval>) extras.getSerializable(TimeIntervalActivity.IE_TIME_INTERVALS);
				this.timeIntervals = timeIntervals;
			}
			else {
				timeIntervals = new ArrayList<TimeInterval>();
			}
		}
		return timeIntervals;
	}

	private void showProgressIndicator() {
		timeIntervalProgressIndicator.setVisibility(View.VISIBLE);
	}

	private void hideProgressIndicator() {
		timeIntervalProgressIndicator.setVisibility(View.GONE);
	}

	private void showNoTimeIntervalsView() {
		noTimeIntervalsFoundTextView.setVisibility(View.VISIBLE);
	}

	private void hideNoTimeIntervalsView() {
		noTimeIntervalsFoundTextView.setVisibility(View.GONE);
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// getTimeInterval returns null for header rows, which are string markers in the adapter.
		ClientTimeInterval selectedTimeInterval = timeintervalListAdapter.getTimeInterval(position);
		
		if (selectedTimeInterval == null) {
			logger.debug("User clicked on list item that was a header. Ignoring click");
		}
		
		else {
			TimeInterval selectedModelTimeInterval = selectedTimeInterval.getTimeinterval();
			// Adapter positions count header rows and repeated default intervals, so the row
			// position is not the input index. Take input [A default, B] with no cases: the rows
			// are current header, A, intervals header, A, B. Clicking row 4 (B) returns 1.
			int selectedTimeIntervalPositionInInputArray = getPositionForTimeInterval(selectedModelTimeInterval);
			
			logger.debug("User clicked on list item at position: " + position);
	
			logger.debug("User selected Time Interval with Label \"" + selectedModelTimeInterval.getLabel() + "\" and case ID \"" + selectedModelTimeInterval.getCaseId() + "\"");
			logger.debug("Selected Time Interval corresponds to position " + selectedTimeIntervalPositionInInputArray + " in input array. Returning that index.");
			
			Intent data = new Intent();
			data.putExtra(IE_SELECTED_TIME_INTERVAL,selectedTimeIntervalPositionInInputArray);
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	/**
	 * Linear scan that returns the index of the first entry whose ID equals the selected one, or
	 * -1 if none match.
	 */
	private int getPositionForTimeInterval(TimeInterval selectedInterval) {
		int pos = 0;
		for (TimeInterval timeInterval : timeIntervals) {
			if (timeInterval.getId().equals(selectedInterval.getId())) {
				return pos;	
			}
			pos++;
		}
		return -1;
	}
}
