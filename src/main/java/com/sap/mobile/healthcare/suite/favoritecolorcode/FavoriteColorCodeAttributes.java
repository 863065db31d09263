/*
 * Lists the four supported favorite colors, each with its code string, default label resource,
 * layout row, and star drawables for selected and unselected states. The activity matches server
 * codes to getColorCode ignoring case, and the holder picks a star drawable from the selection
 * state.
 */
package com.sap.mobile.healthcare.suite.favoritecolorcode;

import com.sap.mobile.healthcare.suite.R;

public enum FavoriteColorCodeAttributes
{
    /**
     * Rows follow declaration order: YELLOW row 1, GREEN 2, BLUE 3, PURPLE 4.
     */
    YELLOW("YELLOW", R.string.Favorite_Yellow,
            R.id.relativeLayout1_ref, R.drawable.star_yellow,
            R.drawable.star_yellow_deactive), GREEN("GREEN", R.string.Favorite_Green,
            R.id.relativeLayout2_ref, R.drawable.star_green,
            R.drawable.star_green_deactive), BLUE("BLUE", R.string.Favorite_Blue,
            R.id.relativeLayout3_ref, R.drawable.star_blue,
            R.drawable.star_blue_deactive), PURPLE("PURPLE",
            R.string.Favorite_Purple, R.id.relativeLayout4_ref,
            R.drawable.star_purple,
            R.drawable.star_purple_deactive);

    /**
     * Compared with server codes, and what holders return as the code joined into the patient's
     * favorite string.
     */
    private final String colorCode;
    private int defaultStringID;
    private int baseViewResourceID;
    private int colorSelectedResourceID;
    private int colorUnselectedResourceID;




    FavoriteColorCodeAttributes(String colorCode, int defaultString, int baseViewResourceID, int colorSelect, int colorUnselect)
    {
        this.colorCode = colorCode;
        this.defaultStringID = defaultString;
        this.baseViewResourceID = baseViewResourceID;
        this.colorSelectedResourceID = colorSelect;
        this.colorUnselectedResourceID = colorUnselect;
    }

    public String getColorCode()
    {
        return colorCode;
    }

    public int getColorSelectResourceID()
    {
        return colorSelectedResourceID;
    }

    public int getColorUnselectedResourceID()
    {
        return colorUnselectedResourceID;
    }

    public int getBaseViewResourceID()
    {
        return baseViewResourceID;
    }

    public int getDefaultStringID()
    {
        return defaultStringID;
    }


}
