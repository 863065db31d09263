package com.sap.mobile.healthcare.suite.patientlist;

import android.content.Context;

import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.suite.R;

import java.util.List;

/**
 * Delivers details of a {@link PatientList}.
 * 
 */
public class ClientPatientList implements PatientList {

	/**
	 * Wrapped list supplying every value except localized default sub names.
	 */
	private PatientList patientList;
	public final static String LIST_PLACEHOLDER = "-";

	private Context context;

	private static final long serialVersionUID = -4319574053854443650L;
	/**
	 * Null until setFilters is called; getFilters returns the same list instance that was passed
	 * in, not a copy.
	 */
	private List<ClientPatientListFilter> filters;
	
	
	//search names of the default patient lists
	private static final String MY_APPOINTMENTS = "my_appointments";
	private static final String PATIENTS_BY_WARD = "patients_by_ward";
	private static final String MY_PATIENTS = "my_patients";
	public static final String MY_FAVORITES = "my_favorites";

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Application context. Required to resolve the
	 *            string-resources.
	 * @param patientList
	 *            PatientList provided by the data model. Data source for the
	 *            view item.
	 */
	public ClientPatientList(Context context, PatientList patientList) {
		// All PatientList getters delegate here, so a null list fails on the first call rather
		// than here.
		this.patientList = patientList;
		this.context = context;

	}

	/**
	 * @return the {@link PatientList}.
	 */
	public PatientList getPatientList() {
		return patientList;
	}

	@Override
	public String getIdentifier() {
		return patientList.getIdentifier();
	}

	@Override
	public String getSearchName() {
		return patientList.getSearchName();
	}

	@Override
	public String getSearchParameter() {
		return patientList.getSearchParameter();
	}

	@Override
	/**
	 * Returns the name of the wrapped patient list.
	 */
	public String getName() {
		return patientList.getName();
	}

	@Override
	/**
	 * Returns a sub title. This is specified by the server service or by the logic below
	 * if it is a default filter (indicated by the searchName of the filter).
	 */
	public String getSubName() {
		// A non-blank sub name from the wrapped list always wins; whitespace-only counts as blank.
		// Otherwise the search name picks a localized default, and any other search name yields
		// LIST_PLACEHOLDER.
		return patientList.getSubName() != null
				&& patientList.getSubName().trim().length() > 0 ? patientList
				.getSubName()
				: PATIENTS_BY_WARD.equals(getSearchName()) ? context.getString(R.string.patient_selection_mywards)
				: "my_favorites".equals(getSearchName()) ? context.getString(R.string.patient_selection_myfavourites)
						: MY_APPOINTMENTS.equals(getSearchName()) ? context.getString(R.string.patient_selection_myappointments)
						: MY_PATIENTS.equals(getSearchName()) ? context.getString(R.string.patient_selection_mypatients)
								: LIST_PLACEHOLDER;
	}

	/**
	 * @return The collection of filter instances.
	 */
	public List<ClientPatientListFilter> getFilters() {
		return filters;
	}

	/**
	 * Sets a collection of filter instances.
	 * 
	 * @param filters
	 *            Collection of filter instances.
	 */
	public void setFilters(List<ClientPatientListFilter> filters) {
		this.filters = filters;
	}

}
