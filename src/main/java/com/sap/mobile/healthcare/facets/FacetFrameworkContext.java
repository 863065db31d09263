/*
 * Exposes the framework services a facet receives through Facet.init: showing another facet with
 * transfer data, listing facet handles, reaching the model, preferences, user settings and
 * branding, and querying or toggling retention of the current facet.
 */
package com.sap.mobile.healthcare.facets;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.commons.preferences.Preferences;
import com.sap.mobile.healthcare.commons.usersettings.UserSettings;
import com.sap.mobile.healthcare.model.Model;

import java.util.List;

public interface FacetFrameworkContext {
    void showFacet(FacetHandle facet, Object transferData);

    Model getModel();

    List<FacetHandle> getFacets();

    Preferences getPreferences();

    UserSettings getUserSettings();

    BrandingManager getBrandingManager();

    boolean isCurrentFacetRetained();

    void retainCurrentFacet();

    void unRetainCurrentFacet();

}
