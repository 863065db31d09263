package com.sap.mobile.healthcare.commons.branding;

import java.io.Serializable;

/**
 * Provides access to the color values. This allows different ways 
 * to determine the color values, e.g. defaults or JSON.
 */
public interface Branding extends Serializable {
	
	/**
	 * All values are packed ARGB ints as used by android.graphics.Color.
	 */
	int getMainBrandColor();
	
	int getHighlightColor();
	
	int getHighlightColorLight();
	
	int getHighlightTextColor();
	
	int getHighlightTextColorDisabled();
	
	int getActionBarColor();
	
	int getListItemSelectedColor();
	
	int getListItemSelectedTextColor();
	
	int getListSectionHeaderColor();
	
	int getListSectionHeaderTextColor();
	
	int getLabResultsSectionHeaderBackgroundColor();
	
	int getLabResultsSectionHeaderFontColor();
	
	int getChartsHighlightColor();
	
	/**
	 * Returning Color.TRANSPARENT tells BrandingManager to leave image views unfiltered.
	 */
	int getIconColor();
	
	int getLoginStripeColor();
	
	int getSidepanelFragmentColor();
	
	int getImageSeriesSelectionColor();

}
