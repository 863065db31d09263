package com.sap.mobile.healthcare.charting.listeners;

import com.sap.mobile.healthcare.charting.vo.PointWithValue;

/**
 * Value selected listener.
 *
 */
public interface SelectedPointListener {

    /**
     * Callback method for the selected point changed.
     * @param lastPoint the old point
     * @param newPoint the new point
     */
    void onSelectedValueChange(PointWithValue lastPoint, PointWithValue newPoint);
}
