package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import android.support.v4.view.ViewPager;

/**
 * This interface is for a view that is a form of indicator of the current 
 * page of a view pager. 
 */
public interface ImagesComparePageIndicator extends ViewPager.OnPageChangeListener {

	/**
	 * Bind the indicator to a ViewPager.
	 */
	public abstract void setViewPager(ViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 */
	public abstract void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Set the current page of both the ViewPager and indicator.
	 */
	public abstract void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 */
	public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	/**
	 * Asks the indicator to redraw after the pager's page count has changed.
	 */
	public abstract void notifyDataSetChanged();

}
