/*
 * Receives brightness and contrast as formatted percentage strings such as "75 %".
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

public interface TouchImageViewEditListener {

	void onContrastChanged(String progressString);

	void onBrightnessChanged(String progressString);
}
