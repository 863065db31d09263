/*
 * Shows patient lists as single-line rows in the platform simple_list_item_1 layout, one row per
 * ClientPatientList in the given list. Each row shows the sub name if it is non-empty, else the
 * name, else a fallback string resource. The list is held by reference and read on each call, so
 * its size and order drive the rows.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.suite.R;

import java.util.List;

/**
 * Adapter for holding all sub lists
 */
public class PatientListCollectionAdapter extends BaseAdapter {

	/**
	 * Held by reference; getCount and getItem read it directly, so it must not be null.
	 */
	private List<ClientPatientList> patientListCollection;
	private Context context;

	/**
	 * Caches the text1 lookup so reused rows skip findViewById.
	 */
	private class ListEntryHolder {

		private TextView label;

		public ListEntryHolder(final View convertView) {
			this.label = (TextView) convertView.findViewById(android.R.id.text1);
		}

		public TextView getLabel() {
			return this.label;
		}
	}

	/**
	 * <p>
	 * Instantiation of adapter.
	 *
	 * @param context Needed to get the string resources later on.
	 * @param patientListCollection All sub lists to show.
	 */
	public PatientListCollectionAdapter(final Context context, final List<ClientPatientList> patientListCollection) {
		super();
		this.patientListCollection = patientListCollection;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.patientListCollection.size();
	}

	/**
	 *
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(final int position) {
		return this.patientListCollection.get(position);
	}

	/**
	 *
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// New rows are inflated without a parent and tagged with their holder; reused rows get
		// their holder back from the tag.
		ListEntryHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
			holder = new ListEntryHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ListEntryHolder) convertView.getTag();
		}

		ClientPatientList clientPatientList = (ClientPatientList) this.getItem(position);
		String listName = clientPatientList.getName();
		String listSubName = clientPatientList.getSubName();

		// The sub name wins over the name; an empty string counts as missing.
		if (listSubName != null && listSubName.length() > 0) {
			holder.getLabel().setText(listSubName);
		} else if (listName != null && listName.length() > 0) {
			holder.getLabel().setText(listName);
		} else {
			holder.getLabel().setText(this.context.getString(R.string.patient_overview_patient_list_no_name));
		}

		// TextView.setTextSize(float) takes scaled pixels, so 18 means 18sp.
		holder.getLabel().setTextSize(18);

		return convertView;
	}
}
