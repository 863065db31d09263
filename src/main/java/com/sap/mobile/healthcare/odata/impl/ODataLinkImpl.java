/*
 * Represents an OData link, used both for a collection's plain links and, through ODataEntryLink,
 * for an entry's navigation links. The rel string decides the self, edit and edit-media
 * predicates. A navigation property, when set, supplies the source and target entity types. For an
 * expanded navigation the link also carries inline entries, which addInlineEntry accepts only when
 * their type matches the target type by fully qualified name.
 */
package com.sap.mobile.healthcare.odata.impl;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.ODataLink;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ODataLinkImpl implements ODataLink, ODataEntryLink {

	private static final long       serialVersionUID        = -233970397814010350L;

	private 	  static final String       SELF = "self"; // Indicates a link to the ODataEntryImpl it appears in.
	private 	  static final String       EDIT = "edit"; // Indicates a link that can be used, using the PUT method,
	// to update the ODataEntryImpl it appears in.
	private 	  static final String       EDIT_MEDIA = "edit-media"; // Indicates a link that can be used, using the PUT method,
	// to update the media associated with this ODataEntryImpl.
	private       String href;
	/**
	 * The relation name read by the isSelfLink, isEditLink and isEditMediaLink checks. They call
	 * equals on it, so it must be set before they run.
	 */
	private       String rel;
	private       String title;
	private       String contentType;

	// This link was resolved for a particular association, therefore it must have being selected
	// from a navigation property.
	private       NavigationProperty navigationProperty;

	// Non-entity expand specific member(s)
	private       List<ODataEntry>   inlineEntries;

	@Override
	public String getHref() {
		return href;
	}

	@Override
	public String getRel() {
		return rel;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public boolean isSelfLink() {
		return rel.equals(SELF);
	}

	@Override
	public boolean isEditLink() {
		return rel.equals(EDIT);
	}

	@Override
	public boolean isEditMediaLink() {
		return rel.equals(EDIT_MEDIA);
	}

	/********************************************************************************************************************
	 * Method(s) exposed by ODataEntryLink
	 *******************************************************************************************************************/

	@Override
	public EntityType getTargetType() {
		// The target type is the type of the navigation property's to-role, and without a
		// navigation property there is none.
		return navigationProperty == null ? null : navigationProperty.getToRole().getType();
	}

	@Override
	public EntityType getSourceType() {
		return navigationProperty == null ? null : navigationProperty.getFromRole().getType();
	}

	@Override
	public NavigationProperty getNavigationProperty() {
		return navigationProperty;
	}

	@Override
	public boolean hasInlineEntries() {
		// False both when no list exists and when a list was set but is empty.
		return inlineEntries != null && inlineEntries.size() > 0;
	}

	@Override
	public List<ODataEntry> getInlineEntries() {
		// Returns null, not an empty list, when nothing was expanded, and otherwise a read-only
		// view.
		return inlineEntries == null ? null : Collections.unmodifiableList(inlineEntries);
	}

	@Override
	public boolean addInlineEntry(ODataEntry entry) {
		// Sanity checks
		if (entry == null) {
			throw new IllegalArgumentException("Entry must not be null.");
		}
		if (!(entry instanceof ODataEntryImpl)) {
			throw new IllegalArgumentException("Unsupported ODataEntry implementation.");
		}
		EntityType entryType       = entry.getEntityType();
		// getTargetType depends on the navigation property, so one must be set before inline
		// entries are added, and the entry must also have an entity type.
		EntityType targetEntityType = getTargetType();
		boolean    entityTypesMatch = entryType.getFullyQualifiedName().equals(targetEntityType.getFullyQualifiedName());
		if (!entityTypesMatch) {
			throw new IllegalArgumentException("ODataEntry entity type does not match target entity type of this link.");
		}
		// Created lazily, so a link without expansion keeps inlineEntries null and
		// getInlineEntries reports null.
		if (inlineEntries == null) {
			inlineEntries = new ArrayList<ODataEntry>();
		}
		return inlineEntries.add(entry);
	}

	public void setHref(String href) {
		this.href = href;
	}

	public void setRel(String rel) {
		this.rel = rel;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setNavigationProperty(NavigationProperty navigationProperty) {
		this.navigationProperty = navigationProperty;
	}

	public void setExpandedEntries(List<ODataEntry> entries) {
		if (entries != null) {
			// Null is ignored, so existing inline entries cannot be cleared this way. A non-null
			// list is stored as given without type checks, and later changes to it show through
			// the link.
			this.inlineEntries = entries;
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Link(").
		  append(" href=").append(href).
		  append(" rel=").append(rel).
		  append(" title=").append(title).
		  append(" tpye=").append(contentType).
		  append(" isSelfLink=").append(isSelfLink()).
		  append(" isEditLink=").append(isEditLink());
		// The arrow between source and target names appears only when a navigation property
		// supplies both types.
		if (getSourceType() != null && getTargetType() != null) {
			b.append(" [");
			b.append(getSourceType().getName()).append(" --> ").append(getTargetType().getName());
			b.append("]");
		}
		b.append(")");
		return b.toString();
	}
}
