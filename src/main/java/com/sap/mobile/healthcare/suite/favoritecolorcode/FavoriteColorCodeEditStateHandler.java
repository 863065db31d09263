package com.sap.mobile.healthcare.suite.favoritecolorcode;

/**
 * Shared by all rows so that at most one row is in label edit mode at a time.
 */
public class FavoriteColorCodeEditStateHandler
{
    private FavoriteColorCodeHolder favHolder = null;
    private boolean isEditing = false;
    
    public Boolean requestEdit(FavoriteColorCodeHolder favoriteHolder)
    {
        if (favHolder != null)
        {
            // This compares by reference. It works because every code is the same enum constant
            // string.
            if (favHolder.getFavoriteColorCode() == favoriteHolder.getFavoriteColorCode())
            {
                // Do nothing, the same holder requested editing again
            }
            else
            {   // Another holder requests editing, so the old one goes back to display mode
                // and the new reference is remembered
                favHolder.stopEditing();
                // The previous row is switched back to display first, so two rows never edit at
                // once.
                favHolder = favoriteHolder;
            }
        }
        else
        {
            favHolder = favoriteHolder;
        }
        
        isEditing = true;
        // Always grants the request. The caller still checks the result.
        return true;
    }
    
    public void endEditing()
    {
        isEditing = false;
    }
    
    public Boolean isEditing()
    {
        return isEditing;
    }

}
