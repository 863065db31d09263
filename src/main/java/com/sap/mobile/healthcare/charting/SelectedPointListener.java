package com.sap.mobile.healthcare.charting;

import com.sap.mobile.healthcare.model.services.vitalsigns.Measurement;

/**
 * Either argument may be null when no point was selected before or after the change.
 */
public interface SelectedPointListener {

    /**
     * Informs a listener that the selected point (by user touch action) has
     * changed to another point.
     *
     * @param previousValue
     * @param currentValue
     */
    void onSelectedValueChange(Measurement previousValue, Measurement currentValue);
}
