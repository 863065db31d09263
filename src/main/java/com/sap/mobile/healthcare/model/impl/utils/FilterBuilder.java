package com.sap.mobile.healthcare.model.impl.utils;

import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

/**
 * Utility class for the creation of oData filters.
 */
public class FilterBuilder {
    private static final String EMPTY_STRING = "";

    private static final String TIME_INTERVAL_PREFIX = "TimeInterval eq ";

    private static final String APPLICATION_PREFIX = "Application eq ";

    private static final String SINGLE_QUOTE = "'";

    /**
     * Generates an OData filter based on Time Interval ID for Foundation Layer queries.
     * 
     * @param timeInterval
     *            Time Interval to generate the filter for.
     * @return OData filter expression for the supplied time interval.
     */
    public static final String getTimeIntervalFilter(TimeInterval timeInterval) {
        StringBuilder builder = new StringBuilder();

        // A null id yields the filter TimeInterval eq '' rather than failing.
        String id = timeInterval.getId() != null ? timeInterval.getId() : EMPTY_STRING;

        builder.append(TIME_INTERVAL_PREFIX).append(SINGLE_QUOTE).append(escapeLiteral(id)).append(SINGLE_QUOTE);

        return builder.toString();
    }

    /**
     * A null name is appended as the text "null" because escapeLiteral returns null, e.g.
     * Application eq 'null'.
     */
    public static final String getApplicationFilter(String applicationName) {
        StringBuilder builder = new StringBuilder();

        builder.append(APPLICATION_PREFIX).append(SINGLE_QUOTE).append(escapeLiteral(applicationName)).append(SINGLE_QUOTE);

        return builder.toString();
    }

    // OData string literals escape a single quote by doubling it
    private static String escapeLiteral(String value) {
        // For example O'Brien becomes O''Brien.
        return value == null ? null : value.replace(SINGLE_QUOTE, SINGLE_QUOTE + SINGLE_QUOTE);
    }
}
