/*
 * Hides or shows the soft keyboard through the system InputMethodManager, passing no flags in
 * either method.
 */
package com.sap.mobile.healthcare.commons.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * Convenience Class with some utility methods for Keyboard handling
 * 
 *
 */
public class KeyboardUtils {
	
    static final private SAPLogger logger = SAPLogger.getCategoryLogger(KeyboardUtils.class);
    
    public static void hideKeyboard(Context ctx, View v) {
    	InputMethodManager imm = (InputMethodManager)ctx.getSystemService(
    		  Context.INPUT_METHOD_SERVICE);
    	// Hiding goes by the view's window token, so any view attached to the target window will
    	// serve.
    	imm.hideSoftInputFromWindow(v.getWindowToken(),0);
    }
    
    public static void showKeyboard(Context ctx, View v) {
    	InputMethodManager imm = (InputMethodManager)ctx.getSystemService(
    		      Context.INPUT_METHOD_SERVICE);
    		    // Showing passes the view itself rather than a window token.
    		    imm.showSoftInput(v, 0);
    }
}
