package com.sap.mobile.healthcare.suite.patientlist;

import android.content.Context;

import com.sap.mobile.healthcare.model.services.patientlists.PatientListFilter;
import com.sap.mobile.healthcare.suite.R;

public class ClientPatientListFilter implements PatientListFilter {

	private PatientListFilter patientListFilter;
	private Context context;

	private static final long serialVersionUID = 5472896051928622167L;

	private static final String ATTENTION_FILTER_INDICATOR = "attention";
	private static final String TODOS_FILTER_INDICATOR = "todos";
	private static final String PRIVATE_FILTER_INDICATOR = "private";
	
	public ClientPatientListFilter(Context context,
			PatientListFilter patientListFilter) {
		// Required non-null: every getter delegates to it, and getShortName and getLongName
		// dereference its id.
		this.patientListFilter = patientListFilter;
		this.context = context;
	}

	@Override
	public String getId() {
		return patientListFilter.getId();
	}

	@Override
	/**
	 * Returns the filter user friendly short name.
	 * For the predefined filters a localized name is provided, otherwise the filter's own name.
	 */
	public String getShortName() {
		// Predefined ids get localized text from resources; every other id falls through to the
		// wrapped filter's own name. getId must not return null or equals throws.
		return this.getId().equals(PRIVATE_FILTER_INDICATOR) ? context.getString(R.string.patientlistfilter_private_shortName)
				: this.getId().equals(ATTENTION_FILTER_INDICATOR) ? context.getString(R.string.patientlistfilter_attention_shortName)
				: this.getId().equals(TODOS_FILTER_INDICATOR) ? context.getString(R.string.patientlistfilter_todo_shortName)
				: patientListFilter.getShortName();
	}

	@Override
	/**
	 * Returns the filter user friendly long name.
	 * For the predefined filters a localized name is provided, otherwise the filter's own name.
	 */
	public String getLongName() {
		// Same id order as getShortName; keep both in step when adding a predefined filter.
		return this.getId().equals(PRIVATE_FILTER_INDICATOR) ? context.getString(R.string.patientlistfilter_private_longName)
				: this.getId().equals(ATTENTION_FILTER_INDICATOR) ? context.getString(R.string.patientlistfilter_attention_longName)
				: this.getId().equals(TODOS_FILTER_INDICATOR) ? context.getString(R.string.patientlistfilter_todo_longName)
				: patientListFilter.getLongName();
	}

	@Override
	public Integer getPatientFilterKey() {
		return patientListFilter.getPatientFilterKey();
	}

	/**
	 * @return the {@link PatientListFilter}.
	 */
	public PatientListFilter getPatientListFilter() {
		return patientListFilter;
	}
}
