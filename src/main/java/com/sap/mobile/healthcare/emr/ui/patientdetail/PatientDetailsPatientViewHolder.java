/*
 * PatientViewHolder that inflates the patient details navigation menu header layout instead of its
 * own.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.suite.patientlist.PatientViewHolder;

public class PatientDetailsPatientViewHolder extends PatientViewHolder {
	
	public PatientDetailsPatientViewHolder(LayoutInflater layoutInflater, ViewGroup parent,
	        BrandingManager brandingManager, boolean isPatientPhotoEnabled, Context context) {
		super(layoutInflater, parent, brandingManager, isPatientPhotoEnabled, context);
	}
	
	@Override
	protected int getBaseViewResource(){
		// Overriding this layout hook is the only change; construction and filling stay in
		// PatientViewHolder.
		return R.layout.patient_details_navigation_menu_header;
	}
	
}
