/*
 * Layout settings for one facet: label, name, type and icon flag, with separate position and
 * disabled values for the main view and the preview. The wrapper types Boolean and Integer allow
 * null.
 */
package com.sap.mobile.healthcare.model.services.configuration;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface FacetConfig extends Entity
{
    public String getId();

    public String getLabel();

    public String getName();

    public Boolean hasIcon();

    public Integer getPosition();

    public String getFacetType();

    public Boolean isFacetDisabled();

    public Integer getPreviewPosition();

    public Boolean isPreviewDisabled();
}
