/*
 * Supplies the fixed colors that BrandingManager applies on construction, before any other
 * Branding replaces them. Each color is a field set once at creation; the getters return these
 * fields directly or through another getter. The aliases tie several colors together: one field
 * can drive more than one getter.
 */
package com.sap.mobile.healthcare.commons.branding;

import android.graphics.Color;

/**
 * Default branding, used until another branding is applied. 
 */
public class SAPDefaultBranding implements Branding {
	
	private static final long serialVersionUID = 467728938695976465L;
	private static final int LEAVE_UNCHANGED = -1;

	private int mainBrandColorDark = Color.rgb(60, 85, 85);

	private int titleLabelColor = Color.parseColor("#0062a9");
	private int titleLabelDisabled = Color.parseColor("#333333");
	private int highlightColor = Color.parseColor("#0071a9");
	private int highlightColorLight = Color.rgb(180, 230, 230);
	private int loginBarColor = Color.parseColor("#F0AB00");
	private int navigationbarBackgroundColor = Color.BLACK;

	private int listItemSelectedTextColor = Color.WHITE;
	private int listSectionHeaderTextColor = Color.parseColor("#0062a9");
	private int listSectionHeaderColor = Color.parseColor("#e4ebf1");

	private int sidepanelFragmentColor = Color.parseColor("#33b5e5");
	private int imageSeriesSelectionColor = Color.parseColor("#33b5e5");
	
	private int iconColor = Color.TRANSPARENT;
	
	@Override
	public int getMainBrandColor() {
		return titleLabelColor;
	}

	@Override
	public int getHighlightColor() {
		return highlightColor;
	}

	@Override
	public int getHighlightColorLight() {
		return highlightColorLight;
	}
	
	@Override
	public int getListItemSelectedColor() {
		// Returns the full highlight color, whereas the JSON branding uses the light variant for
		// this getter.
		return getHighlightColor();
	}

	@Override
	public int getListSectionHeaderColor() {
		return listSectionHeaderColor;
	}

	@Override
	public int getListSectionHeaderTextColor() {
		return listSectionHeaderTextColor;
	}
	
	@Override
	public int getHighlightTextColor() {
		// Aliases the main brand color, so titleLabelColor drives the main brand color, the
		// highlight text color and the list backgrounds built from them.
		return getMainBrandColor();
	}

	@Override
	public int getLoginStripeColor() {
		return loginBarColor;
	}

	@Override
	public int getActionBarColor() {
		return navigationbarBackgroundColor;
	}

	@Override
	public int getLabResultsSectionHeaderBackgroundColor() {
		// Lab results section headers reuse the list section header colors for both background and
		// font.
		return getListSectionHeaderColor();
	}

	@Override
	public int getLabResultsSectionHeaderFontColor() {
		return getListSectionHeaderTextColor();
	}

	@Override
	public int getChartsHighlightColor() {
		return mainBrandColorDark;
	}

	@Override
	public int getListItemSelectedTextColor() {
		return listItemSelectedTextColor;
	}
	
	@Override
	public int getIconColor() {
		// Transparent, so BrandingManager leaves icons as drawn by default.
		return iconColor;
	}

	@Override
	public int getHighlightTextColorDisabled() {
		return titleLabelDisabled;
	}
	
	@Override
	public int getSidepanelFragmentColor() {
		return sidepanelFragmentColor;
	}
	
	@Override
	public int getImageSeriesSelectionColor() {
		return imageSeriesSelectionColor;
	}

}
