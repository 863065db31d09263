/*
 * Holds one time interval record and converts it to and from the generic DataEntry form. A record
 * has three labels or ids, a case id, a start and end Date, a nullable Boolean default flag, and
 * associations. MAPPING_STRATEGY reads and writes each field under the matching K_ key with the
 * typed getter or setter (string, date, boolean) and copies every association under its key.
 * getEntityAttribute returns one field by its attribute name. No method here checks that the start
 * date comes before the end date or that any field is present; values pass through as given.
 */
package com.sap.mobile.healthcare.model.impl.services.timeintervals;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.Date;
import java.util.Set;

/**
 * This class is the EMR implementation of the {@link TimeInterval} interface.
 */
public class EMRTimeInterval extends EMREntity implements TimeInterval
{
	//Entity type of this entity
	public static final String ENTITY_TYPE = "MOBILE_EMR.TimeInterval";
	
	private static final long serialVersionUID = -3051290313665807354L;

	///////////////////////////////////////////////////////////////
	//// Constant definitions
	///////////////////////////////////////////////////////////////
	private static final String K_ID = "Id";
	private static final String K_LABEL = "Label";
	private static final String K_SECOND_LABEL = "SecondLabel";
	private static final String K_CASE_ID = "CaseId";
	private static final String K_START_DATE = "StartDate";
	private static final String K_END_DATE = "EndDate";
	/**
	 * The same key is used for reading, writing and attribute lookup, so the entry key and the
	 * lookup name stay in step.
	 */
	private static final String K_ISDEFAULT = "IsDefault";
	
	
	///////////////////////////////////////////////////////////////
	//// Attribute definitions
	///////////////////////////////////////////////////////////////
	private String id;
	private String label;
	private String secondLabel;
	private Date startDate;
	private Date endDate;
	private String caseId;
	/**
	 * A Boolean object rather than a primitive, so an absent flag can stay null instead of being
	 * forced to false.
	 */
	private Boolean isDefault;
	
	
	///////////////////////////////////////////////////////////////
	//// Getters and Setters
	///////////////////////////////////////////////////////////////
	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public String getLabel()
	{
		return label;
	}
	
	@Override
	public String getSecondLabel()
	{
		return secondLabel;
	}
	
	@Override
	public Date getStartDate()
	{
		return startDate;
	}
	
	@Override
	public Date getEndDate()
	{
		return endDate;
	}
	
	@Override
	public String getCaseId()
	{
		return caseId;
	}
	
	/**
	 * Callers must handle null; unboxing the result into a boolean throws NullPointerException
	 * when the flag was never set.
	 */
	@Override
	public Boolean isDefault()
	{
		return isDefault;
	}
	
	public void setId(String id)
	{
		this.id = id;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public void setSecondLabel(String secondLabel)
	{
		this.secondLabel = secondLabel;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public void setCaseId(String caseId)
	{
		this.caseId = caseId;
	}

	/**
	 * Stores the reference as given, including null.
	 */
	public void setDefault(Boolean isDefault)
	{
		this.isDefault = isDefault;
	}

	
	///////////////////////////////////////////////////////////////
	//// String representation
	///////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		// Dates are printed through Date.toString, so the output depends on the default time zone.
		StringBuilder b = new StringBuilder();
		b.append("TimeInterval:\n");
		b.append("-- Id:          ").append(this.id).append("\n");
		b.append("-- Label:       ").append(this.label).append("\n");
		b.append("-- SecondLabel: ").append(this.secondLabel).append("\n");
		b.append("-- CaseId:      ").append(this.caseId).append("\n");
		b.append("-- StartDate:   ").append(this.startDate).append("\n");
		b.append("-- EndDate:     ").append(this.endDate).append("\n");
		b.append("-- isDefault:").append(this.isDefault).append("\n");
		return b.toString();
	}
	
	///////////////////////////////////////////////////////////////
	//// Mapping strategy
	///////////////////////////////////////////////////////////////
	public final static MappingStrategy<EMRTimeInterval> MAPPING_STRATEGY = new MappingStrategy<EMRTimeInterval>()
	{
		@Override
		public EMRTimeInterval map(DataEntry entry)
		{
			EMRTimeInterval ti = new EMRTimeInterval();
			// map simple attributes
			ti.setId(entry.getString(K_ID));
			ti.setLabel(entry.getString(K_LABEL));
			ti.setSecondLabel(entry.getString(K_SECOND_LABEL));
			// Dates go through getDate/setDate rather than strings, so the DataEntry owns the date
			// format.
			ti.setStartDate(entry.getDate(K_START_DATE));
			ti.setEndDate(entry.getDate(K_END_DATE));
			ti.setCaseId(entry.getString(K_CASE_ID));
			// The Boolean read here is stored as is; no default is substituted.
			ti.setDefault(entry.getBoolean(K_ISDEFAULT));
			// map associations
			Set<String> associationKeys = entry.getAssociationKeys();
			// Every association on the entry is copied under its key, including the one the time
			// interval service follows.
			for (String key : associationKeys)
			{
				DataEntry.Association assoc = entry.getAssociation(key);
				ti.setAssociation(key, assoc);
			}
			return ti;
		}
		
		@Override
		public DataEntry map(EMRTimeInterval ti, DataEntry.Factory factory)
		{
			// Creates an entry tagged with ENTITY_TYPE, the same type string the service purges
			// from the cache.
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);
			// map simple attributes
			entry.setString(K_ID, ti.getId());
			entry.setString(K_LABEL, ti.getLabel());
			entry.setString(K_SECOND_LABEL, ti.getSecondLabel());
			entry.setDate(K_START_DATE, ti.getStartDate());
			entry.setDate(K_END_DATE, ti.getEndDate());
			entry.setString(K_CASE_ID, ti.getCaseId());
			// Passes the possibly null Boolean straight to the entry.
			entry.setBoolean(K_ISDEFAULT, ti.isDefault());
			// map associations
			Set<String> associationKeys = ti.getAssociationKeys();
			for (String key : associationKeys)
			{
				DataEntry.Association assoc = ti.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			return entry;
		}
		
		@Override
		public Object getEntityAttribute(EMRTimeInterval ti, String oDataAttributeName)
		{
			Object value;
			// Exact, case-sensitive dispatch, e.g. "StartDate" returns the Date object and
			// "IsDefault" returns the Boolean, both typed only as Object.
			if (K_ID.equals(oDataAttributeName))
			{
				value = ti.getId();
			}
			else if (K_LABEL.equals(oDataAttributeName))
			{
				value = ti.getLabel();
			}
			else if (K_SECOND_LABEL.equals(oDataAttributeName))
			{
				value = ti.getSecondLabel();
			}
			else if (K_START_DATE.equals(oDataAttributeName))
			{
				value = ti.getStartDate();
			}
			else if (K_END_DATE.equals(oDataAttributeName))
			{
				value = ti.getEndDate();
			}
			else if (K_CASE_ID.equals(oDataAttributeName))
			{
				value = ti.getCaseId();
			}
			else if (K_ISDEFAULT.equals(oDataAttributeName))
			{
				value = ti.isDefault();
			}
			else
			{
				// Unknown or null names end here with an unchecked exception.
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName + "' cannot be mapped to an entity property.");
			}
			return value;
		}
	};

}
