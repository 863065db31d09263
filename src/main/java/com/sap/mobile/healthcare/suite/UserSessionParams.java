package com.sap.mobile.healthcare.suite;

/**
 * This class can be used to share data about an application's state across
 * Activities that are associated with the same user&client session.
 */
public interface UserSessionParams {

    /**
     * Key for the selected patient in the user session.
     */
    final static String SELECTED_PATIENT = "com.sap.mobile.healthcare.session.SelectedPatient";

    /**
     * Key for the selected name / type of facet in the user session.
     */
    final static String SELECTED_FACET   = "com.sap.mobile.healthcare.session.SelectedFacet";

    /**
     * Key for the selected time interval in the user session.
     */
    final static String SELECTED_TIME_INTERVAL = "com.sap.mobile.healthcare.session.SelectedTimeInterval";
}
