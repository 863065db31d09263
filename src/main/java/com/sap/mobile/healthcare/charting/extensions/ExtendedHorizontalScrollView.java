/*
 * Hands each scroll change to every registered listener, in the order they were added, after the
 * platform has handled it. The view passes itself along, so one listener shared by several views
 * can tell which one moved.
 */
package com.sap.mobile.healthcare.charting.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal scroll view that tells its listeners about every scroll change, so several charts
 * can be scrolled together.
 */
public class ExtendedHorizontalScrollView extends HorizontalScrollView {

    private final List<ScrollViewListener> scrollViewListeners = new ArrayList<ScrollViewListener>();

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addScrollViewListener(ScrollViewListener listener) {
        // Null and an already registered listener are ignored, so each listener is called at most
        // once per scroll change.
        if (listener != null && !scrollViewListeners.contains(listener)) {
            scrollViewListeners.add(listener);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        for (ScrollViewListener listener : scrollViewListeners) {
            listener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
