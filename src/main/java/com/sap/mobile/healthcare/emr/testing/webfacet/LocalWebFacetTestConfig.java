/*
 * Test configuration for a web facet that always shows the scroll bar and the navigation bar and
 * always loads one fixed page bundled in the app's assets.
 */
package com.sap.mobile.healthcare.emr.testing.webfacet;

import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;

public class LocalWebFacetTestConfig implements WebFacetConfig {

    private static final long serialVersionUID = 8728434389405075359L;
    /**
     * Facet id given at construction; getId returns it unchanged.
     */
    private String id;

    public LocalWebFacetTestConfig(String facetId) {
        this.id = facetId;
    }

    @Override
    public Boolean isScrollBarShown() {
        return true;
    }

    @Override
    public Boolean isNavigationBarShown() {
        return true;
    }

    @Override
    public String getUrl() {
        return "file:///android_asset/webview-document.html";
    }

    @Override
    public String getId() {
        return this.id;
    }

}
