/*
 * Represents one key-value setting with a read-only flag and converts it to and from DataEntry
 * under the type name MOBILE_EMR.Setting. The static MAPPING_STRATEGY fills a fresh setting from
 * an entry's four keyed values and its associations. It writes the same four keys and associations
 * into a factory-made entry, and resolves one property by attribute name. The value is kept as a
 * plain string, and the class only carries the read-only flag without enforcing it in its own
 * setters.
 */
package com.sap.mobile.healthcare.model.impl.services.configuration;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.configuration.Setting;

import java.util.Set;

public class EMRSetting extends EMREntity implements Setting {

	private static final long serialVersionUID = -1623251037881913489L;

	/**
	 * Public, unlike the type names of the other configuration entities here, so code outside this
	 * class can refer to it.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.Setting";

	private static final String K_ID = "Id";
	/**
	 * The key and value properties map to the data keys "SettingKey" and "SettingValue", so
	 * attribute lookups must use those names.
	 */
	private static final String K_KEY = "SettingKey";
	private static final String K_VALUE = "SettingValue";
	private static final String K_READONLY = "ReadOnly";
	
	public static final MappingStrategy<EMRSetting> MAPPING_STRATEGY = new MappingStrategy<EMRSetting>() {

		@Override
		public EMRSetting map(DataEntry dataEntry) {

			EMRSetting emrSetting = new EMRSetting();

			emrSetting.setId(dataEntry.getString(K_ID));
			emrSetting.setKey(dataEntry.getString(K_KEY));
			emrSetting.setReadonly(dataEntry.getBoolean(K_READONLY));
			emrSetting.setValue(dataEntry.getString(K_VALUE));

			// setting associations
			final Set<String> associationKeys = dataEntry.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = dataEntry
						.getAssociation(associationKey);
				emrSetting.setAssociation(associationKey, association);
			}
			return emrSetting;
		}

		@Override
		public DataEntry map(EMRSetting t, DataEntry.Factory dataEntryFactory) {

			DataEntry dataEntry = dataEntryFactory.newDataEntry(ENTITY_TYPE);

			dataEntry.setString(K_ID, t.getId());
			dataEntry.setString(K_KEY, t.getKey());
			dataEntry.setString(K_VALUE, t.getValue());
			dataEntry.setBoolean(K_READONLY, t.isReadonly());
			
			// setting associations
			final Set<String> associationKeys = t.getAssociationKeys();
			for (String associationKey : associationKeys) {
				DataEntry.Association association = t.getAssociation(associationKey);
				dataEntry.addAssociation(associationKey, association);
			}
			return dataEntry;
		}

		@Override
		public Object getEntityAttribute(EMRSetting t, String oDataAttributeName) {

			Object ret = null;

			if (K_ID.equals(oDataAttributeName)) {
				ret = t.getId();
			} else if (K_KEY.equals(oDataAttributeName)) {
				ret = t.getKey();
			} else if (K_VALUE.equals(oDataAttributeName)) {
				ret = t.getValue();
			} else if (K_READONLY.equals(oDataAttributeName)){
				ret = t.isReadonly();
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
	private String key;
	private String value;
	/**
	 * Boxed, so an unset flag is null rather than false.
	 */
	private Boolean readonly;
	
	
	public EMRSetting() {
		super();
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public Boolean isReadonly() {
		return readonly;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setReadonly(Boolean readonly) {
		this.readonly = readonly;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Setting:").append("\n");
		b.append("--id:       ").append(this.id).append("\n");
		b.append("--key:      ").append(this.key).append("\n");
		b.append("--value:    ").append(this.value).append("\n");
		b.append("--readonly: ").append(this.readonly).append("\n");
		return b.toString();
	}
}
