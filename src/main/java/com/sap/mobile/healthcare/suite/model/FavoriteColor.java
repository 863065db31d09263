/*
 * Defines the favorite colors a patient can be given, each pairing a stored name with a packed
 * color int, and parses those names back from strings. fromString picks one color by prefix, while
 * fromStringList collects every color whose name occurs anywhere in the text.
 */
package com.sap.mobile.healthcare.suite.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Favorite colors which can be assigned to a patient
 * 
 */
public enum FavoriteColor
{
	NONE("", 0), GREEN("GREEN", 0xFF93C939), YELLOW("YELLOW", 0xFFF0AB00), PURPLE("PURPLE", 0xFF760A85), BLUE("BLUE",
			0xFF008FD3);

	private String colorName = "";
	private int colorCode;

	private FavoriteColor(final String colorName, int colorCode) {
		this.colorName = colorName;
		this.colorCode = colorCode;
	}

	/**
	 * Prefixes are tested in the order GREEN, YELLOW, PURPLE, BLUE and the first hit wins, so
	 * "BLUE_X" gives BLUE; null or no match gives NONE.
	 */
	public static FavoriteColor fromString(String colorName) {
		FavoriteColor color = FavoriteColor.NONE;

		if (colorName != null) {
			if (colorName.startsWith(FavoriteColor.GREEN.colorName)) {
				color = FavoriteColor.GREEN;
			} else if (colorName.startsWith(FavoriteColor.YELLOW.colorName)) {
				color = FavoriteColor.YELLOW;
			} else if (colorName.startsWith(FavoriteColor.PURPLE.colorName)) {
				color = FavoriteColor.PURPLE;
			} else if (colorName.startsWith(FavoriteColor.BLUE.colorName)) {
				color = FavoriteColor.BLUE;
			}
		}
		return color;
	}

	/**
	 * Null input gives null, but unmatched text gives an empty list; list order follows the
	 * checks, not the input, so "BLUE,GREEN" yields [GREEN, BLUE].
	 */
	public static List<FavoriteColor> fromStringList(String colorNames) {
		List<FavoriteColor> favoriteColorList = null;
		if (colorNames != null) {
			favoriteColorList = new ArrayList<FavoriteColor>();
			if (colorNames.contains(FavoriteColor.GREEN.colorName)) {
				favoriteColorList.add(FavoriteColor.GREEN);
			}
			if (colorNames.contains(FavoriteColor.YELLOW.colorName)) {
				favoriteColorList.add(FavoriteColor.YELLOW);
			}
			if (colorNames.contains(FavoriteColor.PURPLE.colorName)) {
				favoriteColorList.add(FavoriteColor.PURPLE);
			}
			if (colorNames.contains(FavoriteColor.BLUE.colorName)) {
				favoriteColorList.add(FavoriteColor.BLUE);
			}
		}
		return favoriteColorList;
	}

	public int value() {
		return this.colorCode;
	}

	public String colorName() {
		return this.colorName;
	}

}
