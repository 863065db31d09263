/*
 * Renders patient summary entries as full-detail rows for the facet's list. Each row holder looks
 * up its title, text and divider views on first use, caches them, fills them from one entry and
 * colours the title and divider with the branding highlight colour. The branding manager given to
 * the constructor is shared by every holder this adapter creates.
 */
package com.sap.mobile.healthcare.emr.ui.facets.patientsummary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryEntry;

public class PatientSummaryAdapter extends
    EntityDisplayAdapter<PatientSummaryEntry> {

    /**
     * Read inside every holder's fill, so it has to be set before any row is bound.
     */
    private BrandingManager brandingManager;
    
    public PatientSummaryAdapter(BrandingManager brandingManager) {
    	this.brandingManager = brandingManager;
    }
    
    @Override
    protected EntityViewHolder<PatientSummaryEntry> createViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return new EntityViewHolder<PatientSummaryEntry>(inflater, parent) {

            // Cached on first lookup so that later fill calls on the same holder skip
            // findViewById.
            private TextView titleLabel = null;
            private TextView textLabel = null;
            private View line = null;
            
            private TextView getTitle() {
                if (titleLabel == null) {
                	titleLabel = (TextView) baseView.findViewById(R.id.patient_summary_item_title_label);
                }
                return titleLabel;
            }
            private TextView getText() {
                if (textLabel == null) {
                	textLabel = (TextView) baseView.findViewById(R.id.patient_summary_item_text_label);
                }
                return textLabel;
            }
            private View getLine() {
                if (line == null) {
                	line = baseView.findViewById(R.id.titleLine);
                }
                return line;
            }
            @Override
            public void fill(PatientSummaryEntry entity) {
            	// Each view is null-checked, so a layout without one of these ids simply leaves
            	// that part unfilled instead of failing.
            	if (getTitle() != null) {
                	String title = entity.getLabel();
                	// A null label falls back to a localized placeholder; either way the title is
                	// shown upper-cased in the default locale, e.g. "allergies" becomes
                	// "ALLERGIES".
                	if (title == null) {
                	    title = baseView.getContext().getResources().getString(R.string.notes_noTitle);
                	}
                	getTitle().setText(title.toUpperCase());
                	getTitle().setTextColor(brandingManager.getHighlightTextColor());
            	}
                if (getText() != null) {
                	// A null text is swapped for a placeholder string, so the label always gets
                	// text rather than being left with whatever it showed before.
                	if (entity.getText() != null) {
                		getText().setText(entity.getText());
                	} else {
                		getText().setText(baseView.getContext().getResources().getString(R.string.notes_noText));
                	}
                }
                if (getLine() != null) {
                	getLine().setBackgroundColor(brandingManager.getHighlightTextColor());
                }
            }

            @Override
            protected int getBaseViewResource() {
                return R.layout.patient_summary_item;
            }
        };
    }

	/**
	 * Returns false for every entry and position, so all rows are reported as not enabled.
	 */
	@Override
	protected boolean isItemEnabled(PatientSummaryEntry e, int position) {
		return false;
	}
}
