package com.sap.mobile.healthcare.charting;

import android.view.View;

/**
 * Interface for a implementation which listens to changes of the selected
 * section in the charting view.
 */
public interface SectionChangeListener {

	/**
	 * Called when the view finds a new section to be selected.
	 * 
	 * @param sender
	 * @param sectionOld
	 * @param sectionNew
	 */
	void onSectionChange(View sender, int sectionOld, int sectionNew);
}
