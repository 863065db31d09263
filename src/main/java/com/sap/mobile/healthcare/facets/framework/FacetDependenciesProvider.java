package com.sap.mobile.healthcare.facets.framework;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.model.Model;

/**
 * A FacetDependenciesProvider provides the externally managed dependencies
 * used by facets.
 * 
 */
public interface FacetDependenciesProvider {

	/**
	 * Gets branding manager.
	 * 
	 * @return branding manager.
	 */
	BrandingManager getBrandingManager();

	/**
	 * Gets the user settings.
	 * 
	 * @return user settings instance.
	 */
	UserSettings getUserSettings();
	
	/**
	 * Gets {@link Preferences}.
	 * @return {@link Preferences}.
	 */
	Preferences getPreferences();

	/**
	 * Gets {@link Model}.
	 * @return {@link Model}.
	 */
	Model getModel();
	
}
