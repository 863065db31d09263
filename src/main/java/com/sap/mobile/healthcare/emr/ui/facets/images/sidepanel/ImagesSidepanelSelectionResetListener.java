package com.sap.mobile.healthcare.emr.ui.facets.images.sidepanel;

/**
 * Lets the host react when the side panel clears its image selection.
 */
public interface ImagesSidepanelSelectionResetListener {

	/**
	 * This callback method is called when the sidepanel has reset its selection and cleared all 
	 * currently selected images.
	 */
	public void onSidepanelDidResetSelection();
}
