package com.sap.mobile.healthcare.charting.extensions;

// call back listener for scrolling
public interface ScrollViewListener {
    /**
     * Called with the current horizontal and vertical offsets and the ones before the change.
     */
    void onScrollChanged(ExtendedHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
}
