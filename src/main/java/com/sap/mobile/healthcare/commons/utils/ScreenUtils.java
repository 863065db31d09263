package com.sap.mobile.healthcare.commons.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

/**
 * Convenience Class with some utility methods for the screen
 */
public class ScreenUtils {

	/**
	 * Tells the orientation the screen of the activity has now, as one of the
	 * ActivityInfo.SCREEN_ORIENTATION_* values, so that it can be passed to
	 * Activity.setRequestedOrientation to lock the screen in its current orientation.
	 * 
	 * @param activity the activity whose screen is asked for
	 * @return SCREEN_ORIENTATION_PORTRAIT, _LANDSCAPE, _REVERSE_PORTRAIT or _REVERSE_LANDSCAPE
	 */
	public static int getScreenOrientation(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Rotations 0 and 180 keep the device's natural orientation, 90 and 270 turn it; the
		// current sizes tell which of the two the natural orientation is.
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		// Example: a phone held sideways at ROTATION_90 reports 1920 x 1080, so width > height
		// gives naturalPortrait true. A square display counts as natural portrait at 0 or 180, but
		// as natural landscape at 90 or 270.
		boolean naturalPortrait = turned ? width > height : height >= width;

		switch (rotation) {
		case Surface.ROTATION_90:
			// On a naturally landscape device a quarter turn gives a portrait screen, so each case
			// switches between the landscape and portrait values.
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		case Surface.ROTATION_180:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		case Surface.ROTATION_270:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		case Surface.ROTATION_0:
		// Any rotation value outside the four constants is treated as ROTATION_0.
		default:
			return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
	}
}
