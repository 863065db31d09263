/*
 * Backs the compact patient summary preview as a plain list adapter. Each row is a two-line
 * preview item with its right-hand lines hidden, showing one entry's label and text. Rows use the
 * holder pattern: a PatientSummaryPreviewHolder is stored as the row view's tag, so recycled views
 * skip both inflation and view lookups.
 */
package com.sap.mobile.healthcare.emr.ui.facets.patientsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryEntry;

import java.util.List;

public class PatientSummaryPreviewAdapter extends BaseAdapter {

    private List<PatientSummaryEntry> patientSummaryEntryList;
    private BrandingManager brandingManager;
    
    public PatientSummaryPreviewAdapter(List<PatientSummaryEntry> patientSummaryEntryList, BrandingManager brandingManager) {
    	this.patientSummaryEntryList = patientSummaryEntryList;
    	this.brandingManager = brandingManager;
    }
    
	@Override
	public int getCount() {
		// A null list is treated as empty and reports a count of 0.
		return (patientSummaryEntryList == null) ? 0 : patientSummaryEntryList.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list yields null here, and getView then skips fill for that row.
		return (patientSummaryEntryList == null) ? null : patientSummaryEntryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids only stay valid while the list order is
		// unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		PatientSummaryPreviewHolder holder;
		
		// A new row gets a holder that is attached as its tag. A recycled row reuses that tag, so
		// this relies on convertView being a row this adapter created.
		if (convertView == null) {
			// create layout inflater
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new PatientSummaryPreviewHolder(inflater, parent);
			// set tag/holder at view for later usage (re-use at the holder!)
			convertView = holder.getBaseView();
			convertView.setTag(holder);
		} else {
	  	    holder = (PatientSummaryPreviewHolder) convertView.getTag();
		}
		
		PatientSummaryEntry patientSummaryEntry = (PatientSummaryEntry) getItem(position);

		if (patientSummaryEntry != null) {
		    holder.fill(patientSummaryEntry);
		}
		
		return convertView;
	}
	
	private class PatientSummaryPreviewHolder extends EntityViewHolder<PatientSummaryEntry> {

		private TextView titleLabel = null;
		private TextView textLabel = null;

		public PatientSummaryPreviewHolder(LayoutInflater inflater,
		        ViewGroup parent) {
		    super(inflater, parent);
		    // The right-hand lines are hidden once per inflated row; since holders are reused with
		    // their views, fill never has to touch them.
		    baseView.findViewById(R.id.right_first_line)
		            .setVisibility(android.view.View.GONE);
		    baseView.findViewById(R.id.right_second_line)
		            .setVisibility(android.view.View.GONE);
		}
		private TextView getTitle() {
			if (titleLabel == null) {
				titleLabel = (TextView) baseView.findViewById(R.id.first_line);
				// The colour is applied only once, on first lookup. Disabling the label makes the
				// colour state list resolve to its disabled-state colour.
				titleLabel.setTextColor(brandingManager.getColorStateListHighlight());
				titleLabel.setEnabled(false);
			}
			return titleLabel;
		}
		private TextView getText() {
			if (textLabel == null) {
				textLabel = (TextView) baseView.findViewById(R.id.second_line);
			}
			return textLabel;
		}
		@Override
		public void fill(PatientSummaryEntry entity) {
			// Unlike the detail adapter, no placeholder is substituted for a null label or text.
			getTitle().setText(entity.getLabel());
			getText().setText(entity.getText());
		}

		@Override
		protected int getBaseViewResource() {
			return R.layout.preview_item;
		}
	}
}
