/*
 * Builds a Branding from a JSON string whose "colors" object maps color names to color strings.
 * The constructor parses once: initWithJSON turns that object into a map through JSONUtils.toMap
 * and overwrites eight of the fields, each through applyColorFromMap. The other fields keep the
 * fixed values declared here. After construction the getters only return fields, several of them
 * as aliases of others.
 */
package com.sap.mobile.healthcare.commons.branding;

import android.graphics.Color;

import com.sap.mobile.healthcare.commons.utils.JSONUtils;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONBasedBranding implements Branding {
	
	private static final long serialVersionUID = -5695579399981626312L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(JSONBasedBranding.class);
	private static final int LEAVE_UNCHANGED = -1;

	/**
	 * No JSON key feeds this field, titleLabelDisabled, highlightColor, highlightColorLight or
	 * listItemSelectedTextColor, so they keep these values whatever the JSON holds.
	 */
	private int mainBrandColorDark = Color.rgb(60, 85, 85);

	private int titleLabelColor = Color.parseColor("#0062a9");
	private int titleLabelDisabled = Color.parseColor("#333333");
	private int highlightColor = Color.parseColor("#008FD3");
	private int highlightColorLight = Color.rgb(180, 230, 230);
	private int loginBarColor = Color.parseColor("#F0AB00");
	private int navigationbarBackgroundColor = Color.BLACK;

	private int listItemSelectedTextColor = Color.WHITE;
	private int listSectionHeaderTextColor = Color.parseColor("#0062a9");
	private int listSectionHeaderColor = Color.parseColor("#e4ebf1");

	private int sidepanelFragmentColor = Color.parseColor("#33b5e5");
	private int imageSeriesSelectionColor = Color.parseColor("#33b5e5");
	
	/**
	 * Transparent unless the JSON supplies "iconColor", so by default BrandingManager leaves icons
	 * unfiltered.
	 */
	private int iconColor = Color.TRANSPARENT;
	

	/**
	 * Null is rejected here; malformed text is handled inside initWithJSON.
	 */
	public JSONBasedBranding(String jsonBranding) {
		if(jsonBranding == null) {
			throw new IllegalArgumentException("JSON String must not be null!");
		}
		initWithJSON(jsonBranding);
	}

	private void initWithJSON(String jsonBranding) {
		if(jsonBranding == null) {
			return;
		}

		try {
			// Text that is not valid JSON, or a root without a "colors" entry, raises
			// JSONException, which is logged and leaves every field at its default.
			JSONObject root = new JSONObject(jsonBranding);
			// If "colors" holds something other than an object, this cast throws
			// ClassCastException, which the catch below does not handle.
			JSONObject colors = (JSONObject) root.get("colors");

			Map<String, Object> colorsMap = JSONUtils.toMap(colors);
			if(colorsMap == null) {
				return;
			}

			// Keys not listed here are ignored. For example, {"colors":{"iconColor":"#FF0000"}}
			// changes only iconColor, and BrandingManager then starts tinting icons with it.
			loginBarColor = applyColorFromMap(colorsMap, "loginBarColor", loginBarColor);
			navigationbarBackgroundColor = applyColorFromMap(colorsMap,
					"navigationbarBackgroundColor", navigationbarBackgroundColor);
			titleLabelColor = applyColorFromMap(colorsMap,
					"titleLabelColor", titleLabelColor);
			iconColor = applyColorFromMap(colorsMap,
					"iconColor", iconColor);
			listSectionHeaderColor =  applyColorFromMap(colorsMap,
					"listSectionHeaderColor", listSectionHeaderColor);
			listSectionHeaderTextColor =  applyColorFromMap(colorsMap,
					"listSectionHeaderTextColor", listSectionHeaderTextColor);
			sidepanelFragmentColor = applyColorFromMap(colorsMap,
					"sidepanelFragmentColor", sidepanelFragmentColor);
			imageSeriesSelectionColor = applyColorFromMap(colorsMap,
					"imageSeriesSelectionColor", imageSeriesSelectionColor);
			
		} catch (JSONException e) {
			logger.error("Error! Could not read branding from JSON.", e);
		}
	}

	private int applyColorFromMap(Map<String, Object> colorsMap,
			String key, int defaultColor) {
		if(colorsMap.containsKey(key)) {
			// A present value must be a string that Color.parseColor accepts, such as "#RRGGBB" or
			// "#AARRGGBB". Otherwise a ClassCastException or IllegalArgumentException propagates
			// out of the constructor.
			String jsonColorValue = (String) colorsMap.get(key);
			defaultColor = Color.parseColor(jsonColorValue);
		}
		return defaultColor;
	}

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
		// Uses the light highlight color, unlike the default branding, which returns the full
		// highlight color here.
		return getHighlightColorLight();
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
		// Aliases titleLabelColor, so a JSON "titleLabelColor" changes the main brand color, the
		// highlight text color and the list backgrounds BrandingManager builds from them.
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
