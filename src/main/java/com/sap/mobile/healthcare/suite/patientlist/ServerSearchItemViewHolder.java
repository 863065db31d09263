/*
 * Holds a fixed server-search row whose text comes from its layout. Branding colours are applied
 * once at construction, and fill does nothing.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.R;

public class ServerSearchItemViewHolder extends ViewHolderBase<Void> {

	public ServerSearchItemViewHolder(LayoutInflater inflater, ViewGroup parent, BrandingManager brandingManager) {
		super(inflater, parent);
		// getBaseView returns the view inflated by the base constructor, so it is already
		// available here.
		final TextView text = (TextView) getBaseView().findViewById(R.id.text);
		text.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());
		text.setTextColor(brandingManager.getColorStateListHighlight());
	}

	@Override
	public void fill(Void nothingToFile) {
		//do nothing here. item does not have any variable content.
	}

	@Override
	protected int getBaseViewResource() {
		return R.layout.server_search_item;
	}
	
}
