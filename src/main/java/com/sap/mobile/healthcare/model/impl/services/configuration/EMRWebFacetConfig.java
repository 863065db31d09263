/*
 * Holds the settings of a facet backed by a URL: the URL and whether the navigation bar and scroll
 * bar are shown. It converts them to and from DataEntry under MOBILE_EMR.WebFacet. The static
 * MAPPING_STRATEGY copies the four keyed properties and all associations in both directions,
 * creating the outbound entry through the supplied factory. It also maps single attribute names to
 * properties. The class has only the implicit no-argument constructor, which the inbound map uses
 * to start from an empty object.
 */
package com.sap.mobile.healthcare.model.impl.services.configuration;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;

import java.util.Set;

public class EMRWebFacetConfig extends EMREntity implements 
		WebFacetConfig {

	private static final long serialVersionUID = -5594043410664325295L;

	private static final String ENTITY_TYPE = "MOBILE_EMR.WebFacet";

	private static final String K_ID = "Id";
	private static final String K_URL = "Url";
	/**
	 * Data keys differ from property names: "ShowScrollbar" fills scrollBarShown and
	 * "ShowNavigationBar" fills navigationBarShown, and attribute lookups must use the key form.
	 */
	private static final String K_SCROLL_BAR_SHOWN= "ShowScrollbar";
	private static final String K_NAV_BAR_SHOWN = "ShowNavigationBar";

	public static final MappingStrategy<EMRWebFacetConfig> MAPPING_STRATEGY = new MappingStrategy<EMRWebFacetConfig>() {

		@Override
		public EMRWebFacetConfig map(DataEntry dataEntry) {

			EMRWebFacetConfig emrFacetConfig = new EMRWebFacetConfig();

			emrFacetConfig.setId(dataEntry.getString(K_ID));
			emrFacetConfig.setUrl(dataEntry.getString(K_URL));
			emrFacetConfig.setNavigationBarShown(dataEntry.getBoolean(K_NAV_BAR_SHOWN));
			emrFacetConfig.setScrollBarShown(dataEntry.getBoolean(K_SCROLL_BAR_SHOWN));

			// setting associations
			final Set<String> associationKeys = dataEntry.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = dataEntry
						.getAssociation(associationKey);
				emrFacetConfig.setAssociation(associationKey, association);
			}
			return emrFacetConfig;
		}

		@Override
		public DataEntry map(EMRWebFacetConfig t,
				DataEntry.Factory dataEntryFactory) {

			DataEntry dataEntry = dataEntryFactory.newDataEntry(ENTITY_TYPE);

			dataEntry.setString(K_ID, t.getId());
			dataEntry.setString(K_URL, t.getUrl());
			dataEntry.setBoolean(K_NAV_BAR_SHOWN, t.isNavigationBarShown());
			dataEntry.setBoolean(K_SCROLL_BAR_SHOWN, t.isScrollBarShown());

			// setting associations
			final Set<String> associationKeys = t.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = t.getAssociation(associationKey);
				dataEntry.addAssociation(associationKey, association);
			}
			return dataEntry;
		}

		@Override
		public Object getEntityAttribute(EMRWebFacetConfig t,
				String oDataAttributeName) {

			Object ret = null;

			if (K_ID.equals(oDataAttributeName)) {
				ret = t.getId();
			} else if (K_URL.equals(oDataAttributeName)) {
				ret = t.getUrl();
			} else if (K_NAV_BAR_SHOWN.equals(oDataAttributeName)) {
				ret = t.isNavigationBarShown();
			} else if (K_SCROLL_BAR_SHOWN.equals(oDataAttributeName)) {
				ret = t.isScrollBarShown();
			} else {
				throw new IllegalArgumentException(
						"Error! The OData Attribute name '"
								+ oDataAttributeName
								+ "' cannot be mapped to an entity property.");
			}
			return ret;
		}
	};

	private String id;
	private String url;
	/**
	 * Boxed flags stay null until set, and toString prints them as "null".
	 */
	private Boolean scrollBarShown;
	private Boolean navigationBarShown;
	
	/**
	 * Prints the navigation bar flag before the scroll bar flag, the same order the mappings use.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Web Facet Config:").append("\n");
		b.append("-- id:                 ").append(this.id).append("\n");
		b.append("-- url:                ").append(this.url).append("\n");
		b.append("-- navigationBarShown: ").append(this.navigationBarShown).append("\n");
		b.append("-- scrollBarShown:     ").append(this.scrollBarShown).append("\n");
		return b.toString();
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getId() {

		return id;
	}

	@Override
	public Boolean isNavigationBarShown() {

		return navigationBarShown;
	}

	@Override
	public Boolean isScrollBarShown() {

		return scrollBarShown;
	}

	
	public void setScrollBarShown(Boolean scrollBarShown) {
		this.scrollBarShown = scrollBarShown;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNavigationBarShown(Boolean navigationBarShown) {
		this.navigationBarShown = navigationBarShown;
	}
}
