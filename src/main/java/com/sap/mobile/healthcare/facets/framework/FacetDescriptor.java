/*
 * Holds one facet's settings as a mutable, serializable copy of a FacetConfig, so merge code can
 * overwrite single attributes without touching the source config. The raw facet type string and
 * its parsed FacetType are kept in step by setFacetType and setFacetConfig. The position getters
 * turn null into zero, and the transient icon bitmap is not carried over by the copy constructor.
 */
package com.sap.mobile.healthcare.facets.framework;

import android.graphics.Bitmap;

import com.sap.mobile.healthcare.model.services.configuration.FacetConfig;

/**
 * Facet Descriptor which contains information about properties of a facet or
 * facet view (if they exist).
 * 
 */
@SuppressWarnings("javadoc")
public final class FacetDescriptor implements FacetConfig {
	
	@Override
	public String getFacetType() {
		return this.facetType;
	}
	
	/**
	 * Sets the string and the parsed enum together so getFacetTypeQualified matches getFacetType;
	 * a null or unrecognised string gives UNKNOWN.
	 */
	public void setFacetType(final String facetType) {
		this.facetType = facetType;
		this.facetTypeQualified = FacetType.from(facetType);
	}
	
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -4344512519293007608L;
	
	/**
	 * Kept by reference; the copy constructor shares this object instead of copying it.
	 */
	private FacetConfig facetConfig;
	
	private String id;
	private String name;
	private String label;
	private Integer position;
	private Integer previewPosition;
	private Boolean previewDisabled;
	private Boolean facetDisabled;
	private Boolean hasIcon;
	
	/**
	 * Data which must never be serialized.
	 */
	private transient Bitmap icon;
	
	/**
	 * Derived only from facetType via FacetType.from; changing id or other fields leaves it as is.
	 */
	private FacetType facetTypeQualified;
	private String facetType;
	
	/**
	 * Supported Facet Types
	 *
	 */
	public enum FacetType {
		NATIVE, WEB, UNKNOWN;
		
		public static FacetType from(final String type) {
			// Matching is exact and case-sensitive, so "web" or null yields UNKNOWN; calling
			// equals on the literal avoids a null check.
			return "NATIVE".equals(type) ? NATIVE : "WEB".equals(type) ? WEB : UNKNOWN;
		}
	}
	
	/**
	 * The Boolean and Integer fields stay null here, so the Boolean getters return null until they
	 * are set.
	 */
	public FacetDescriptor() {
		this.facetTypeQualified = FacetType.UNKNOWN;
	}
	
	/**
	 * Main Constructor. Creates a descriptor from the given facet configuration.
	 */
	public FacetDescriptor(final FacetConfig facetConfig) {
		// setFacetConfig dereferences its argument, so a null config throws NullPointerException.
		setFacetConfig(facetConfig);
	}	
	
	/**
	 * Copy constructor. The icon is not copied.
	 */
	public FacetDescriptor(final FacetDescriptor facetDescriptor) {
		this.facetConfig = facetDescriptor.facetConfig;
		this.id = facetDescriptor.id;
		this.name = facetDescriptor.name;
		this.label = facetDescriptor.label;
		this.position = facetDescriptor.position;
		this.previewPosition = facetDescriptor.previewPosition;
		this.previewDisabled = facetDescriptor.previewDisabled;
		this.facetDisabled = facetDescriptor.facetDisabled;
		this.hasIcon = facetDescriptor.hasIcon;
		this.facetTypeQualified = facetDescriptor.facetTypeQualified;
		this.facetType = facetDescriptor.facetType;
	}	
	
	public void setFacetConfig(final FacetConfig facetConfig) {
		this.facetConfig = facetConfig;
		this.id = facetConfig.getId();
		this.name = facetConfig.getName();
		this.label = facetConfig.getLabel();
		this.position = facetConfig.getPosition();
		this.previewPosition = facetConfig.getPreviewPosition();
		this.previewDisabled = facetConfig.isPreviewDisabled();
		this.facetDisabled = facetConfig.isFacetDisabled();
		this.hasIcon = facetConfig.hasIcon();
		this.facetTypeQualified = FacetType.from(facetConfig.getFacetType());
		this.facetType = facetConfig.getFacetType();
	}

	public FacetConfig getFacetConfig() {
		return this.facetConfig;
	}

	@Override
	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	@Override
	public String getLabel() {
		return this.label;
	}
	
	public void setLabel(final String label) {
		this.label = label;
	}
	
	@Override
	public Integer getPosition() {
		// A null position reads as 0, so sorting by getPosition().intValue() never unboxes null;
		// an unset position sorts together with position 0.
		return position == null ? Integer.valueOf(0) : position;
	}
	
	public void setPosition(final Integer position) {
		this.position = position;
	}
	
	@Override
	public Integer getPreviewPosition() {
		return this.previewPosition == null ? Integer.valueOf(0) : previewPosition;
	}
	
	public void setPreviewPosition(final Integer previewPosition) {
		this.previewPosition = previewPosition;
	}
	
	@Override
	public Boolean isFacetDisabled() {
		// Returns the stored Boolean as is, null when never set, unlike the position getters,
		// which default to zero.
		return this.facetDisabled;
	}
	
	public void setFacetDisabled(final Boolean facetDisabled) {
		this.facetDisabled = facetDisabled;
	}

	@Override
	public Boolean isPreviewDisabled() {
		return previewDisabled;
	}
	
	public void setPreviewDisabled(final Boolean previewDisabled) {
		this.previewDisabled = previewDisabled;
	}
	@Override
	public Boolean hasIcon() {
		return this.hasIcon;
	}
	
	public void setHasIcon(final Boolean hasIcon) {
		this.hasIcon = hasIcon;
	}

	public Bitmap getIcon() {
		return this.icon;
	}
	
	public void setIcon(final Bitmap icon) {
		this.icon = icon;
	}
	
	public FacetType getFacetTypeQualified() {
		return this.facetTypeQualified;
	}

	/**
	 * @return case insensitive id.
	 */
	public String getCaseInsensitiveId() {
		// Used as the map key for matching and for the stored order, e.g. " Labs " becomes "labs";
		// a null id throws NullPointerException.
		final String trimmedId = id.trim().toLowerCase();
		return trimmedId;
	}
}
