/*
 * Turns three groups of wrapped time intervals into one flat list for a ListView, with string
 * markers standing in for section headers. Callers set the groups and then call
 * notifyDataSetChanged, which rebuilds the flat list. getCount, getItem and getItemViewType all
 * read that list, so none of them work before the first notify. Rows use two recycled view types,
 * a header text view and an interval row, each keeping its views in a holder stored as the view's
 * tag.
 */
package com.sap.mobile.healthcare.suite.commons.timeinterval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.R;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;

public class TimeIntervalListAdapter extends BaseAdapter {

	/**
	 * Marker objects placed in the flat list. A row is treated as a header because it is not a
	 * ClientTimeInterval, and its title is chosen by comparing it against these keys.
	 */
	private static final String HEADER_CURRENT_CASE = "com.sap.mobile.healthcare.HEADER_CURRENT_CASE";
	private static final String HEADER_CASES = "com.sap.mobile.healthcare.HEADER_CASES";
	private static final String HEADER_TIME_INTERVALS = "com.sap.mobile.healthcare.HEADER_TIME_INTERVALS";

	private static final int TYPE_SECTION_HEADER = 0;
	private static final int TYPE_TIME_INTERVAL = 1;

	/**
	 * Must match the number of distinct values getItemViewType returns, so recycled views come
	 * back with the holder type their row expects.
	 */
	private static final int VIEW_TYPE_COUNT = 2;

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(TimeIntervalListAdapter.class);

	private ArrayList<Object> listObjects;

	private Context context;

	private LayoutInflater layoutInflater;
	private BrandingManager brandingManager;

	private ArrayList<ClientTimeInterval> currentTimeIntervals;
	private ArrayList<ClientTimeInterval> cases;
	private ArrayList<ClientTimeInterval> timeIntervals;

	public TimeIntervalListAdapter(Context context, LayoutInflater layoutInflater, BrandingManager brandingManager) {
		this.context = context;
		this.layoutInflater = layoutInflater;
		this.brandingManager = brandingManager;
	}

	public void setCurrentTimeIntervals(ArrayList<ClientTimeInterval> currentTimeIntervals) {
		this.currentTimeIntervals = currentTimeIntervals;
	}

	public void setCases(ArrayList<ClientTimeInterval> cases) {
		this.cases = cases;
	}

	public void setTimeIntervals(ArrayList<ClientTimeInterval> timeIntervals) {
		this.timeIntervals = timeIntervals;
	}

	/**
	 * Returns null for header rows so callers can tell headers from intervals.
	 */
	public ClientTimeInterval getTimeInterval(int position) {
		Object selectedItem = listObjects.get(position);
		if(!(selectedItem instanceof ClientTimeInterval)){
			selectedItem = null;
		}
		else {
			selectedItem = (ClientTimeInterval)selectedItem;
		}
		
		return (ClientTimeInterval) selectedItem;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Object holder = null;

		int type = getItemViewType(position);

		// A new view gets a holder for its type. A recycled view reuses the holder in its tag,
		// because the list only hands back views of the same view type.
		if (view == null) {
			switch (type) {
			case TYPE_SECTION_HEADER:
				view = layoutInflater.inflate(R.layout.timeinterval_section_header, null);
				holder = new SectionHeaderViewHolder(view);
				break;

			case TYPE_TIME_INTERVAL:
				view = layoutInflater.inflate(R.layout.timeinterval_listview_item, null);
				holder = new TimeIntervalViewHolder(view,brandingManager);
				break;

			default:
				logger.error("Wrong View Type returned by getItemViewType(position) for position: " + position);
				logger.error("This is a bug and will fail the app.");
				break;
			}
			view.setTag(holder);
		}

		else {
			holder = view.getTag();
		}

		if (type == TYPE_SECTION_HEADER) {
			updateSectionHeaderViewHolder(position, holder);
		}

		else if (type == TYPE_TIME_INTERVAL) {
			updateTimeIntervalViewHolder(position, holder);
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Object itemAtPosition = listObjects.get(position);

		return (itemAtPosition instanceof ClientTimeInterval) ? TYPE_TIME_INTERVAL : TYPE_SECTION_HEADER;
	}

	@Override
	public int getCount() {
		return listObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return listObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable across rebuilds.
		return position;
	}

	private void updateSectionHeaderViewHolder(int position, Object holder) {
		SectionHeaderViewHolder viewHolder = (SectionHeaderViewHolder) holder;
		Object sectionHeaderType = getItem(position);

		if (HEADER_TIME_INTERVALS.equals(sectionHeaderType)) {
			viewHolder.setText(context.getString(R.string.timeinterval_timeintervals_section_title));
		}

		else if (HEADER_CASES.equals(sectionHeaderType)) {
			viewHolder.setText(context.getString(R.string.timeinterval_cases_section_title));
		}

		else if (HEADER_CURRENT_CASE.equals(sectionHeaderType)) {
			viewHolder.setText(context.getString(R.string.timeinterval_current_case_section_title));
		}

		else {
			// An unrecognised marker gives a blank header.
			viewHolder.setText("");
		}
	}

	private void updateTimeIntervalViewHolder(int position, Object holder) {
		TimeIntervalViewHolder viewHolder = (TimeIntervalViewHolder) holder;
		ClientTimeInterval clientTimeInterval = (ClientTimeInterval) getItem(position);
		viewHolder.setTimeInterval(clientTimeInterval, context);
	}

	@Override
	public void notifyDataSetChanged() {
		// The rows are rebuilt before the superclass notifies observers, so they see the new
		// count.
		fillListObjects();
		super.notifyDataSetChanged();
	}

	private void fillListObjects() {
		listObjects = new ArrayList<Object>();

		// The current-case header is always added, even when that group is empty; the other
		// headers appear only if their group has an entry. The order is current, time intervals,
		// cases. For example, two cases and nothing else give current header, cases header, case,
		// case, so the count is 4.
		listObjects.add(HEADER_CURRENT_CASE);
		if (currentTimeIntervals != null && !currentTimeIntervals.isEmpty()) {
			listObjects.addAll(currentTimeIntervals);
		}

		if (timeIntervals != null && !timeIntervals.isEmpty()) {
			listObjects.add(HEADER_TIME_INTERVALS);
			listObjects.addAll(timeIntervals);
		}

		if (cases != null && !cases.isEmpty()) {
			listObjects.add(HEADER_CASES);
			listObjects.addAll(cases);
		}
	}

	/**
	 * ViewHolder to hold SectionHeader Table Views.
	 * 
	 */
	private class SectionHeaderViewHolder {

		private TextView textView;

		public SectionHeaderViewHolder(View base) {
			textView = (TextView) base;
			// Branding colours are applied once when the holder is created, and recycled header
			// views keep them.
			textView.setBackgroundColor(brandingManager.getListSectionHeaderColor());
			textView.setTextColor(brandingManager.getListSectionHeaderTextColor());
		}

		public void setText(CharSequence text) {
			textView.setText(text);
		}

	}

}
