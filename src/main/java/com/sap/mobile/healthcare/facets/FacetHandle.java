package com.sap.mobile.healthcare.facets;

/**
 * Handle that identifies a facet.
 */

public interface FacetHandle {
    /**
     * Get the facet id.
     *
     * @return The facet id.
     */
    String getFacetId();

    /**
     * Get the facet label.
     *
     * @return the facet label.
     */
    String getFacetLabel();

    /**
     * Get the app developer defined order of the facet.
     *
     * @return the order of the facet.
     */
    int getFacetOrder();
}
