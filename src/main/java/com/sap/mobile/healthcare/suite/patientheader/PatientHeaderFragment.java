/*
 * Shows a patient header inside an Android fragment. When attached, it takes the branding manager
 * and header click listener from the application object, which must be a SuiteFramework. When its
 * view is created, it builds a PatientHeaderHolder with those two values and returns the holder's
 * root view. After that, callers change the patient or the clickable state through setPatient and
 * setClickable, which pass the call to the holder. Both methods log a warning and do nothing until
 * onCreateView has created the holder.
 */
package com.sap.mobile.healthcare.suite.patientheader;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.suite.PatientHeaderClickListener;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

public class PatientHeaderFragment extends Fragment {

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientHeaderFragment.class);

    private BrandingManager brandingManager;
    private PatientHeaderClickListener headerClickListener;
    private PatientHeaderHolder patientHeader;
    private SuiteFramework applicationController;


    public PatientHeaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the hosting application is not a SuiteFramework.
        // The two values read here are used in onCreateView, which the fragment lifecycle runs
        // after onAttach.
        applicationController = (SuiteFramework) activity.getApplication();
        brandingManager = applicationController.getBrandingManager();
        headerClickListener = applicationController.getHeaderClickListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        patientHeader = new PatientHeaderHolder(getActivity(), inflater, brandingManager);
        // The listener can still be null at this point; the holder checks for null before
        // forwarding a click.
        patientHeader.setListener(headerClickListener);
        return patientHeader.getView();
    }

    public void setPatient(ClientPatient patient) {
        if (patientHeader != null) {
            patientHeader.setPatient(patient);
            // Runs after the views are refilled. It stops any running fade animator of the holder
            // and hides the view it was animating.
            patientHeader.cancelAnimations();
        } else {
            logger.warn("PatientHeaderFragment.setPatient() was called, but fragment is not attached. Ignoring call.");
        }
    }

    /**
     * Sets the Can-I-Touch-You-Flag of this Fragment.
     */
    public void setClickable(boolean clickable) {
        if (patientHeader != null) {
            // This only switches whether the header's root view reacts to taps; the three flag
            // buttons keep their own handlers.
            patientHeader.setActive(clickable);
        } else {
            logger.warn("PatientHeaderFragment.setClickable() was called, but fragment is not attached. Ignoring call.");
        }
    }
}
