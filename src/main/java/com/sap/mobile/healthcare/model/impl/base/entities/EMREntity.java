/*
 * Base for model entities that keeps named data-entry associations in a per-instance map, so
 * mappers can copy them between entities and data entries, and supplies the namespace pieces
 * subclasses join into entity type names.
 */
package com.sap.mobile.healthcare.model.impl.base.entities;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.base.entities.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class EMREntity implements Entity {

	private static final long serialVersionUID = -4322302257233546024L;

	protected static final String MODEL_NAMESPACE = "MOBILE_EMR";
	protected static final String NAMESPACE_SEPARATOR = ".";
	
	/**
	 * One association per key; setting an existing key replaces the earlier one.
	 */
	protected Map<String, DataEntry.Association> associations = new HashMap<String, DataEntry.Association>();

	public DataEntry.Association getAssociation(String key) {
		return associations.get(key);
	}

	public void setAssociation(String key, DataEntry.Association value) {
		associations.put(key, value);
	}
	
	public Set<String> getAssociationKeys() {
		return associations.keySet();
	}
}
