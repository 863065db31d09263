/*
 * Holds one facet configuration record and converts it to and from the generic DataEntry form
 * under the entity type MOBILE_EMR.Facet. The shared MAPPING_STRATEGY does all the conversion. One
 * map reads each property from a DataEntry by its key constant and copies every association
 * across. The other creates a new DataEntry through the supplied factory and writes the same keys
 * back. getEntityAttribute answers single-property lookups by attribute name. The K_ constants are
 * the only place where property names meet data keys, so all three methods depend on them staying
 * in step, and a property that is never set stays null.
 */
package com.sap.mobile.healthcare.model.impl.services.configuration;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.configuration.FacetConfig;

import java.util.Set;

public class EMRFacetConfig extends EMREntity implements FacetConfig {

	private static final long serialVersionUID = -5952114286935863365L;

	/**
	 * Type name passed to the factory when building a DataEntry; only the outbound map uses it,
	 * and the inbound map does not check the type of the entry it reads.
	 */
	private static final String ENTITY_TYPE = "MOBILE_EMR.Facet";
	
	private static final String K_ID = "Id";
	private static final String K_NAME = "Name";
	private static final String K_LABEL = "Label";
	/**
	 * The position property is stored under the key "Order", not "Position", so an attribute
	 * lookup for "Order" returns getPosition() while "Position" throws.
	 */
	private static final String K_POSITION = "Order";
	private static final String K_PREVIEW_POSITION = "PreviewOrder";
	private static final String K_FACET_TYPE = "FacetType";
	private static final String K_FACET_DISABLED = "FacetDisabled";
	private static final String K_PREVIEW_DISABLED = "PreviewDisabled";
	private static final String K_HAS_ICON = "HasIcon";
	
	/**
	 * The anonymous strategy has no fields and each call builds a fresh object, so one shared
	 * instance serves every caller.
	 */
	public static final MappingStrategy<EMRFacetConfig> MAPPING_STRATEGY = new MappingStrategy<EMRFacetConfig>() {

		@Override
		public EMRFacetConfig map(DataEntry dataEntry) {
			
			EMRFacetConfig emrFacetConfig = new EMRFacetConfig();
			
			emrFacetConfig.setId(dataEntry.getString(K_ID));
			emrFacetConfig.setName(dataEntry.getString(K_NAME));
			emrFacetConfig.setLabel(dataEntry.getString(K_LABEL));
			emrFacetConfig.setPosition(dataEntry.getInt(K_POSITION));
			emrFacetConfig.setPreviewPosition(dataEntry.getInt(K_PREVIEW_POSITION));
			emrFacetConfig.setFacetDisabled(dataEntry.getBoolean(K_FACET_DISABLED));
			emrFacetConfig.setPreviewDisabled(dataEntry.getBoolean(K_PREVIEW_DISABLED));
			emrFacetConfig.setFacetType(dataEntry.getString(K_FACET_TYPE));
			emrFacetConfig.setHasIcon(dataEntry.getBoolean(K_HAS_ICON));
			// setting associations
			final Set<String> associationKeys = dataEntry.getAssociationKeys();
			// Each association is attached to the new facet under the same key it had in the
			// entry, so related data read with the entry survives the conversion; an entry with no
			// association keys adds nothing here.
			for (String associationKey : associationKeys) {
				DataEntry.Association association = dataEntry.getAssociation(associationKey);
				emrFacetConfig.setAssociation(associationKey, association);
			}
			return emrFacetConfig;
		}

		@Override
		public DataEntry map(EMRFacetConfig t, DataEntry.Factory dataEntryFactory) {

			DataEntry dataEntry = dataEntryFactory.newDataEntry(ENTITY_TYPE);

			dataEntry.setString(K_ID, t.getId());
			dataEntry.setString(K_NAME, t.getName());
			dataEntry.setString(K_LABEL, t.getLabel());
			dataEntry.setInt(K_POSITION, t.getPosition());
			dataEntry.setInt(K_PREVIEW_POSITION, t.getPreviewPosition());
			dataEntry.setBoolean(K_FACET_DISABLED, t.isFacetDisabled());
			dataEntry.setBoolean(K_PREVIEW_DISABLED, t.isPreviewDisabled());
			dataEntry.setString(K_FACET_TYPE, t.getFacetType());
			dataEntry.setBoolean(K_HAS_ICON, t.hasIcon());

			// setting associations
			final Set<String> associationKeys = t.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = t.getAssociation(associationKey);
				dataEntry.addAssociation(associationKey, association);
			}
			return dataEntry;
		}

		@Override
		public Object getEntityAttribute(EMRFacetConfig t, String oDataAttributeName) {

			Object ret = null;

			if (K_ID.equals(oDataAttributeName)) {
				ret = t.getId();
			} else if (K_NAME.equals(oDataAttributeName)) {
				ret = t.getName();
			} else if (K_LABEL.equals(oDataAttributeName)) {
				ret = t.getLabel();
			} else if (K_POSITION.equals(oDataAttributeName)) {
				ret = t.getPosition();
			} else if (K_PREVIEW_POSITION.equals(oDataAttributeName)) {
				ret = t.getPreviewPosition();
			} else if (K_HAS_ICON.equals(oDataAttributeName)) {
				ret = t.hasIcon();
			} else if (K_FACET_TYPE.equals(oDataAttributeName)) {
				ret = t.getFacetType();
			} else if (K_FACET_DISABLED.equals(oDataAttributeName)) {
				ret = t.isFacetDisabled();
			} else if (K_PREVIEW_DISABLED.equals(oDataAttributeName)) {
				ret = t.isPreviewDisabled();
			} else {
				// Any name outside the nine keys is refused, so adding a property needs a new
				// branch here as well as in both map methods.
				throw new IllegalArgumentException(
						"Error! The OData Attribute name '"
								+ oDataAttributeName
								+ "' cannot be mapped to an entity property.");
			}
			return ret;
		}
	};

	/**
	 * Boxed types let each property stay null when it was never set.
	 */
	private String id;
	private String name;
	private String label;
	private Integer position;
	private Integer previewPosition;
	private String facetType;
	private Boolean facetDisabled;
	private Boolean previewDisabled;
	private Boolean hasIcon;



	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public Integer getPosition() {
		return position;
	}

	@Override
	public Integer getPreviewPosition() {
		return previewPosition;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getFacetType() {
		return facetType;
	}

	@Override
	public Boolean isFacetDisabled() {
		return facetDisabled;
	}

	@Override
	public Boolean isPreviewDisabled() {
		return previewDisabled;
	}

	@Override
	public Boolean hasIcon() {
		return hasIcon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public void setPreviewPosition(Integer previewPosition) {
		this.previewPosition = previewPosition;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setFacetType(String facetType) {
		this.facetType = facetType;
	}

	public void setFacetDisabled(Boolean facetDisabled) {
		this.facetDisabled = facetDisabled;
	}

	public void setPreviewDisabled(Boolean previewDisabled) {
		this.previewDisabled = previewDisabled;
	}

	public void setHasIcon(Boolean hasIcon) {
		this.hasIcon = hasIcon;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		// Builds a multi-line dump with one labelled line per field; an unset field prints as
		// "null".
		StringBuilder b = new StringBuilder();
		b.append("Facet Config:").append("\n");
		b.append("-- id:              ").append(this.id).append("\n");
		b.append("-- name:            ").append(this.name).append("\n");
		b.append("-- label:           ").append(this.label).append("\n");
		b.append("-- position:        ").append(this.position).append("\n");
		b.append("-- previewPosition: ").append(this.previewPosition).append("\n");
		b.append("-- facetType:       ").append(this.facetType).append("\n");
		b.append("-- facetDisabled:   ").append(this.facetDisabled).append("\n");
		b.append("-- previewDisabled: ").append(this.previewDisabled).append("\n");
		b.append("-- hasIcon:         ").append(this.hasIcon).append("\n");
		return b.toString();
	}

}
