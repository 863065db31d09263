package com.sap.mobile.healthcare.charting.listeners;

import android.view.View;

/**
 * Listener - interface for listening to a section change.
 *
 */
public interface SectionChangeListener {

	/**
	 * Callback onSectionChange.
	 * @param view new section the view according to the selected index.
	 * @param sectionIndex index of the passed section view
	 * @param totalSections total number of sections that exist
	 */
	void onSectionChange(View view, int sectionIndex, int totalSections);
	
}
