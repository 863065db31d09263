/*
 * Represents one OData entry: its id, title and entity type, its property values keyed by property
 * name, and its navigation links. It also holds the media resource URI and MIME type used when the
 * entry's type carries a stream. Properties are filled one at a time through addProperty, and
 * getKeyProperties later looks them up by the key names the entity type declares. The object
 * serves as its own media-link view: convertToMediaLinkEntry returns this only when
 * isMediaLinkEntry reports that the type has a stream.
 */
package com.sap.mobile.healthcare.odata.impl;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.ODataLink;
import com.sap.mobile.healthcare.odata.ODataMediaLinkEntry;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default OData Entry implementation.
 *
 */
public class ODataEntryImpl implements ODataEntry, ODataMediaLinkEntry {

	private static final long        serialVersionUID = -11384960310808789L;

	final private static String NEWLINE = "\n";

	private EntityType entityType;

	private String id;
	private String title;

	/**
	 * Keyed by the metadata property name, so a second property with the same name replaces the
	 * first.
	 */
	private final   Map<String, ODataProperty>  propertiesByName;
	final private   List<ODataEntryLink>        links;
	private         Collection<ODataProperty>   keyProperties;

	// Optional media-link specific properties
	private String  mediaResourceURI;
	private String  mimeType;

	/**
	 * Leaves entityType null, so setEntityType must be called before getKeyProperties or toString,
	 * which both read it.
	 */
	public ODataEntryImpl() {
		propertiesByName = new HashMap<String, ODataProperty>();
		links            = new ArrayList<ODataEntryLink>();
	}
	
	public ODataEntryImpl(String id, String title, EntityType entityType) {
		this.id         = id;
		this.title      = title;
		this.entityType = entityType;
		// Presizes the map to the type's property count and the link list to its navigation
		// property count, so this constructor needs a non-null entityType.
		propertiesByName = new HashMap<String, ODataProperty>(entityType.getPropertiesCount());
		links            = new ArrayList<ODataEntryLink>(this.entityType.getNavigationProperties().size());
	}

	@Override
	public ODataProperty getProperty(String name) {
		return propertiesByName.get(name);
	}

	@Override
	public Collection<ODataProperty> getProperties() {
		// Returns the map's live values view, so iteration follows HashMap ordering rather than
		// the order properties were added.
		return propertiesByName.values();
	}

	public void addProperty(ODataProperty property) {
		String name = property.getEntityTypeProperty().getName();
		// The name becomes the map key, so a null or empty name from the metadata is rejected
		// instead of being stored.
		if (name == null || name.length() <= 0) {
			throw new IllegalArgumentException("Property name must not be null or empty! Check metadata.");
		}
		propertiesByName.put(name, property);
	}

	@Override
	public Collection<ODataEntryLink> getLinks() {
		return links;
	}

	public boolean addLink(ODataEntryLink link) {
		return links.add(link);
	}

	@Override
	public EntityType getEntityType() {
		return entityType;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean isMediaLinkEntry() {
		// An entry with no type yet counts as a plain entry instead of failing.
		return entityType == null ? false : entityType.hasStream();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public Collection<ODataProperty> getKeyProperties() {
		// Built on the first call and then cached, so properties added or replaced later are not
		// reflected, and neither is a later setEntityType. Order follows the type's key property
		// list, and a key with no matching property contributes a null element.
		if (keyProperties == null) {
			keyProperties = new ArrayList<ODataProperty>();
			Collection<EntityTypeProperty> keyPropertiesDescriptors = this.entityType.getKeyProperties();
			for (EntityTypeProperty keyPropDesc : keyPropertiesDescriptors) {
				String        keyPropName = keyPropDesc.getName();
				ODataProperty keyProp     = getProperty(keyPropName);
				keyProperties.add(keyProp);
			}
		}
		return keyProperties;
	}

	/********************************************************************************************************************
	 * Media resource(s) meta-data
	 *******************************************************************************************************************/

	@Override
	public String getMediaResourceMimeType() {
		return mimeType;
	}

	public void setMediaResourceMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public String getMediaResourceURI() {
		return mediaResourceURI;
	}

	public void setMediaResourceURI(String uri) {
		this.mediaResourceURI = uri;
	}

	@Override
	public ODataMediaLinkEntry convertToMediaLinkEntry() {
		// Returns null for entries whose type has no stream, so callers need to check the result
		// before using the media getters.
		return !isMediaLinkEntry() ? null : this;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("OData Entry:            ").append(entityType.getName()).append(NEWLINE);
		b.append("-- Id:                  ").append(id).append(NEWLINE);
		b.append("-- Title:               ").append(title).append(NEWLINE);
		b.append("-- is Media Link Entry: ").append(isMediaLinkEntry()).append(NEWLINE);
		b.append("-- Properties:          ").append(NEWLINE);
		Set<Map.Entry<String,ODataProperty>> props = propertiesByName.entrySet();
		for (Map.Entry<String,ODataProperty> entry : props) {
			ODataProperty property = entry.getValue();
			b.append(entry.getKey()).append(" = ").append(property.toString()).append(NEWLINE);
		}
		b.append("-- Links:      ").append(NEWLINE);
		for (ODataLink link : links) {
			b.append(link.toString()).append(NEWLINE);
		}
		return b.toString();
	}
}
