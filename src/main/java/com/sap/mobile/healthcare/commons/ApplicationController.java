/*
 * Gives callers one point of access to the app-wide branding manager, user settings, preferences
 * and model; implementations decide how each one is created.
 */
package com.sap.mobile.healthcare.commons;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.model.Model;

public interface ApplicationController {
	
	BrandingManager getBrandingManager();
	
	UserSettings getUserSettings();
	
	Preferences getPreferences();
	
	Model getModel();

}
