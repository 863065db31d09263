/*
 * Exposes a facet descriptor's id, label and position as a read-only handle; each getter reads the
 * wrapped descriptor at call time, so later descriptor changes show through.
 */
package com.sap.mobile.healthcare.facets.framework;

import com.sap.mobile.healthcare.facets.FacetHandle;

/**
 * Without equals or hashCode overrides, handles compare by identity, so map lookups need the same
 * handle instance.
 */
public final class FacetHandleImpl implements FacetHandle {
	private FacetDescriptor facetConfig;
	
	public FacetHandleImpl(FacetDescriptor facetConfig) {
		this.facetConfig = facetConfig;
	}
	
	@Override
	public String getFacetId() {
		return this.facetConfig.getId();
	}

	@Override
	public String getFacetLabel() {
		return this.facetConfig.getLabel();
	}

	@Override
	public int getFacetOrder() {
		return this.facetConfig.getPosition();
	}
	
}
