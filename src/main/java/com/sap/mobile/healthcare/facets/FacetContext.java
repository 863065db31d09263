package com.sap.mobile.healthcare.facets;

import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.io.Serializable;

/**
 * A generic interface for context data passed to facets.
 */
public interface FacetContext extends Serializable {

    /**
     * Get the patient that the context refers to.
     *
     * @return Patient instance.
     */
    Patient getPatient();

    /**
     * Get the time interval that the context refers to.
     *
     * @return The time interval
     */
    TimeInterval getTimeInterval();

    /**
     * Get the facet context data. It is passed on to the facets and can be used to provide additional information,
     * e.g. a specific observation ID.
     *
     * @return The facet context data.
     */
    Object getData();
}
