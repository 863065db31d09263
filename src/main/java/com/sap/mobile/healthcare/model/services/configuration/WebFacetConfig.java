/*
 * Web facet holding a URL, plus Boolean flags for showing the navigation bar and the scroll bar.
 */
package com.sap.mobile.healthcare.model.services.configuration;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface WebFacetConfig extends Entity
{
    public String getId();

    public String getUrl();

    public Boolean isNavigationBarShown();

    public Boolean isScrollBarShown();
}
