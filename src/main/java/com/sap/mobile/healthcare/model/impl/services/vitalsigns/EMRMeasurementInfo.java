/*
 * Converts between DataEntry records of type "MOBILE_EMR.VitalSignType" and EMRMeasurementInfo
 * objects describing one kind of vital sign: its label, lower, normal and upper range values, and
 * unit. The ranges are strings in the entry and are parsed leniently, so a missing, empty or
 * unparseable range becomes null rather than failing the mapping. The reverse direction writes
 * null ranges as null strings. Associations are copied both ways, and toString also lists them.
 */
package com.sap.mobile.healthcare.model.impl.services.vitalsigns;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.vitalsigns.MeasurementInfo;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Map;
import java.util.Set;

public class EMRMeasurementInfo extends EMREntity implements MeasurementInfo {
	/**
	 * Used only by parseDouble to report range strings that cannot be parsed.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRMeasurementInfo.class);

	public static final MappingStrategy<EMRMeasurementInfo> MAPPING_STRATEGY = new MappingStrategy<EMRMeasurementInfo>() {

		@Override
		public EMRMeasurementInfo map(DataEntry entry) {
			EMRMeasurementInfo entity = new EMRMeasurementInfo();
			
			entity.setId(entry.getString(K_ID));
			entity.setLabel(entry.getString(K_LABEL));
			String lowerRangeString = entry.getString(K_LOWER_RANGE);
			String normalRangeString = entry.getString(K_NORMAL_RANGE);
			String upperRangeString = entry.getString(K_UPPER_RANGE);
			// Each range is parsed on its own, so one bad range leaves just that field null while
			// the rest of the entity is still filled in.
			Double lowerRange = this.parseDouble(lowerRangeString);
			Double normalRange = this.parseDouble(normalRangeString);
			Double upperRange = this.parseDouble(upperRangeString);
			entity.setLowerRange(lowerRange);
			entity.setNormalRange(normalRange);
			entity.setUpperRange(upperRange);
			entity.setUnit(entry.getString(K_UNIT));
			entity.setUnitName(entry.getString(K_UNIT_NAME));
			
			//Add all associations
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String k : associationKeys) {
				DataEntry.Association a = entry.getAssociation(k);
				entity.setAssociation(k, a);
			}
			
			return entity;
		}

		// Returns null without logging for null or "" input, and returns 12.5 for "12.5". Because
		// Double.parseDouble trims surrounding whitespace, " 7 " yields 7.0, but a blank " " or
		// text like "abc" throws NumberFormatException, which is logged and yields null.
		private Double parseDouble(String string) {
			Double d = null;
			if(string != null && !string.isEmpty()) {
				try {
					d = Double.parseDouble(string);
				} catch (NumberFormatException e) {
					logger.error("Error! There was an exception trying to parse a Double value from the measurement string " + string, e);
				}
			}
			return d;
		}

		@Override
		public DataEntry map(EMRMeasurementInfo object, DataEntry.Factory factory) {
			DataEntry entry = factory.newDataEntry(EMRMeasurementInfo.ENTITY_TYPE);
			
			entry.setString(K_ID, object.getId());
			entry.setString(K_LABEL, object.getLabel());
			
			Double
				lowerRange = object.getLowerRange(),
				normalRange = object.getNormalRange(),
				upperRange = object.getUpperRange();
			
			// Null ranges stay null instead of turning into the text "null". A non-null range uses
			// Double.toString, so an entry read as "120" is written back as "120.0".
			String 
				lowerRangeString = lowerRange == null ? null : lowerRange.toString(),
				normalRangeString = normalRange == null ? null : normalRange.toString(),
				upperRangeString = upperRange == null ? null : upperRange.toString();
			
			entry.setString(K_LOWER_RANGE, lowerRangeString);
			entry.setString(K_NORMAL_RANGE, normalRangeString);
			entry.setString(K_UPPER_RANGE, upperRangeString);
			entry.setString(K_UNIT, object.getUnit());
			entry.setString(K_UNIT_NAME, object.getUnitName());
			
			//associations
			Set<String> associationKeys = object.getAssociationKeys();
			for(String k : associationKeys) {
				DataEntry.Association a = object.getAssociation(k);
				entry.addAssociation(k, a);
			}
			
			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRMeasurementInfo vitalSignMetadata,
				String oDataAttributeName) {
			Object result;
			// Ranges come back as Double objects, or null, rather than the strings stored in the
			// entry; any name outside the seven property names throws IllegalArgumentException.
			if (K_ID.equals(oDataAttributeName)) result = vitalSignMetadata.getId();
			else if (K_LABEL.equals(oDataAttributeName)) result = vitalSignMetadata.getLabel();
			else if (K_LOWER_RANGE.equals(oDataAttributeName)) result = vitalSignMetadata.getLowerRange();
			else if (K_NORMAL_RANGE.equals(oDataAttributeName)) result = vitalSignMetadata.getNormalRange();
			else if (K_UPPER_RANGE.equals(oDataAttributeName)) result = vitalSignMetadata.getUpperRange();
			else if (K_UNIT.equals(oDataAttributeName)) result = vitalSignMetadata.getUnit();
			else if (K_UNIT_NAME.equals(oDataAttributeName)) result = vitalSignMetadata.getUnitName();
			else throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			return result;
		}
	};

	/**
	 * The vital-signs service uses this to clear cached type data.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.VitalSignType";
	
	private static final long serialVersionUID = -7370799759769165176L;

	//OData entry properties
	private static final String K_ID = "Id";
	private static final String K_LABEL = "Label";
	private static final String K_LOWER_RANGE = "LowerRange";
	private static final String K_NORMAL_RANGE = "NormalRange";
	private static final String K_UPPER_RANGE = "UpperRange";
	/**
	 * The property names in the entry differ from the field names here, for example unit is stored
	 * under "UnitOfMeasure".
	 */
	private static final String K_UNIT = "UnitOfMeasure";
	private static final String K_UNIT_NAME = "UnitOfMeasureName";

	
	//MeasurementInfo properties
	private String id;
	private String label;
	private Double lowerRange;
	private Double normalRange;
	private Double upperRange;
	private String unit;
	private String unitName;


	@Override
	public String getId() { return id; }
	@Override
	public String getLabel() { return label; }
	@Override
	public Double getLowerRange() { return lowerRange; }
	@Override
	public Double getNormalRange() { return normalRange; }
	@Override
	public Double getUpperRange() { return upperRange; }
	@Override
	public String getUnit() { return unit; }
	@Override
	public String getUnitName() { return unitName; }

	
	public void setId(String id) { this.id = id; }
	public void setLabel(String label) { this.label = label; }
	public void setLowerRange(Double lowerRange) { this.lowerRange = lowerRange; }
	public void setNormalRange(Double normalRange) { this.normalRange = normalRange; }
	public void setUpperRange(Double upperRange) { this.upperRange = upperRange; }
	public void setUnit(String unit) { this.unit = unit; }
	public void setUnitName(String unitName) { this.unitName = unitName; }

	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Measurement Info:\n");
		b.append("-- Id:           ").append(id).append("\n");
		b.append("-- Label:        ").append(label).append("\n");
		b.append("-- Lower Range:  ").append(lowerRange).append("\n");
		b.append("-- Normal Range: ").append(normalRange).append("\n");
		b.append("-- Upper Range:  ").append(upperRange).append("\n");
		b.append("-- Unit:         ").append(unit).append("\n");
		b.append("-- Unit Name:    ").append(unitName).append("\n");
		// associations is inherited from EMREntity; each entry prints its key and then the
		// association's own toString, in the map's iteration order.
		for(Map.Entry<String, DataEntry.Association> e : this.associations.entrySet()) {
			String key = e.getKey();
			DataEntry.Association a = e.getValue();
			b.append("-- ").append("Association(name=").append(key).append("):").append("\n");
			b.append("-- ").append(a).append("\n");
		}
		return b.toString();
	}
}
