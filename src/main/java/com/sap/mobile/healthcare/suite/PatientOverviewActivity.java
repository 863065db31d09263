package com.sap.mobile.healthcare.suite;

import android.content.Intent;
import android.os.Bundle;

import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.suite.patientlist.PatientListFragment;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * Activity managing the patient list view. Without a patient header
 * the patient list and detail information card are shown in consecutive
 * steps: first the {@link PatientListFragment} is displayed.
 * When a patient is selected by the user, the method
 * {@link PatientOverviewBaseActivity#onPatientSelected(ClientPatient)}
 * is called with the selected patient and in response,
 * the {@link PatientOverviewBaseActivity} will get launched.
 * 
 * 
 */
public class PatientOverviewActivity extends PatientOverviewBaseActivity implements
	PatientListFragment.OnPatientSelectedListener,
	ClientPatient.ClientPatientListener {
	
	private static final int MAIN_LAYOUT = R.layout.patient_overview_activity;

	/** The logger object. */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientOverviewActivity.class);

	private PatientListFragment patientListFragment;

	@Override
	public void onCreate(Bundle bundle) {
		logger.debug("onCreate called.");

		super.onCreate(bundle);

		// Must run after super.onCreate, which sets the content view that contains this fragment.
		patientListFragment=(PatientListFragment) getFragmentManager().findFragmentById(R.id.patientListFragment);

		// A patient header means a layout where the list and the details are shown together, so
		// auto-selecting the first patient follows the user preference.
		if (patientHeaderFragment != null) {
			// Auto-select or show just "click to select" in patient list:
			boolean isSelectPatient = preferences.isSelectPatient();
			logger.debug("Auto-Select first patient is set to: " + isSelectPatient);
			patientListFragment.autoSelectFirstPatient(isSelectPatient);
		} else {
			// Without a patient header always show just "click to select", so disable auto-selection:
			patientListFragment.disableAutoSelection(true);
		}
	}

	protected void initContentView() {
		setContentView(MAIN_LAYOUT);
	}

	@Override
	public void onBackPressed() {
		//If we are currently in the server search mode, restore the list instead of logout
		if (patientListFragment.returnFromServerSearch()) return;
		else
			showLogoutConfirmationDialog();
	}

	protected boolean ignoreSelectedPatientOnCreate() {
		return true;
	}

	public void onPatientSelected(ClientPatient selectedPatient) {
		super.onPatientSelected(selectedPatient);
		// Without a header there is no room for details in this layout, so a selection opens a
		// separate activity; a null selection opens nothing.
		if(patientHeaderFragment == null && selectedPatient != null) {
			Intent baseActivityIntent = new Intent(getApplicationContext(), PatientOverviewBaseActivity.class);

			startActivity(baseActivityIntent);
		}
	}

    @Override
    public void onPatientModified(ClientPatient patient) {
		super.onPatientModified(patient);
        if(patientListFragment != null){
            patientListFragment.reloadPatientImages();
        }
    }

	@Override
	protected boolean hideFavoriteColorCodeMenu() {
		// The favorite color menu is hidden when only the list is shown.
		return patientHeaderFragment == null;
	}

    @Override
    protected boolean shouldDisplayHomeAsUp() {
        return false;
    }

	@Override
	public void onRefreshFinished() {
		// Nothing to do here
	}
}
