/*
 * Mutable holder for one keyboard shortcut: its name, long text and favourite flag. The name is
 * the key used in preference files and in name lookups. Equals is not overridden, so list searches
 * such as indexOf and contains compare object identity.
 */
package com.sap.mobile.healthcare.smartkeyboardextension.extender.model;

/*
 * Helper class to hold data needed inside the button list.
 */
public class ShortCutButtonVO {

    private String name;
    private String longtext;
    private boolean isFavorite = false;

    public ShortCutButtonVO(String name, String longtext, boolean isFavorite) {
        this.name = name;
        this.longtext = longtext;
        this.isFavorite = isFavorite;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongtext() {
        return longtext;
    }

    public void setLongtext(String longtext) {
        this.longtext = longtext;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

}
