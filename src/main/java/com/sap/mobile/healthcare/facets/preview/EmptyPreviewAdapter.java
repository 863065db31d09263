package com.sap.mobile.healthcare.facets.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.facets.R;

/**
 * Preview adapter of a facet that has nothing to preview (no data, or loading failed): a single
 * disabled row that says no items are available.
 */
public class EmptyPreviewAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		// Always one row, so the preview shows the message instead of an empty list.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		// The row has no item behind it.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// The message row can never be selected.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is always built anew: a recycled view may come from another preview's layout.
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.preview_item, parent, false);
		TextView firstLine = (TextView) row.findViewById(R.id.first_line);
		firstLine.setText(R.string.patient_detail_noItemsAvailable);
		firstLine.setEnabled(false);
		row.setEnabled(false);
		return row;
	}

}
