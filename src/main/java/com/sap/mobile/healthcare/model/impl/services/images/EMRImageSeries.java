/*
 * Converts image-series records between the generic DataEntry form of type MOBILE_EMR.ImageSeries
 * and a typed entity, in both directions, through the one shared MAPPING_STRATEGY instance.
 * Reading an entry copies six scalar attributes by their OData names into the setters, then stores
 * every association of the entry on the entity. Writing fills a fresh entry from the caller's
 * factory and adds the associations back. getEntityAttribute looks up one property by its OData
 * name, and toString gives a multi-line dump for debugging.
 */
package com.sap.mobile.healthcare.model.impl.services.images;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.images.ImageSeries;

import java.util.Date;
import java.util.Set;

public class EMRImageSeries extends EMREntity implements ImageSeries {
	private static final long serialVersionUID = -8428427437945058611L;

	/**
	 * Type name passed to the factory when an outgoing entry is built, so the produced record
	 * carries this entity type.
	 */
	public static final String ENTITY_TYPE = "MOBILE_EMR.ImageSeries";
	
	/**
	 * OData attribute names; the same constants drive both mapping directions and the attribute
	 * lookup, so changing one here changes all three together.
	 */
	private static final String K_ID                                     = "Id";
	private static final String K_DESCRIPTION                            = "Description";
	private static final String K_TIMESTAMP                              = "Timestamp";
	private static final String K_TYPE                                   = "Type";
	private static final String K_NO_OF_IMAGES                           = "NumberOfImages";
	private static final String K_SERIES_NUMBER                          = "SeriesNumber";

	private String id;
	private String description;
	private Date timestamp;
	private String type;
	private Integer numberOfImages;
	private Integer seriesNumber;
	
	/**
	 * Keeps no state of its own, so a single static instance is reused for every conversion.
	 */
	public static final MappingStrategy<EMRImageSeries> MAPPING_STRATEGY = new MappingStrategy<EMRImageSeries>() {
		@Override
		public EMRImageSeries map(DataEntry entry) {
			EMRImageSeries is = new EMRImageSeries();

			is.setId( entry.getString(K_ID) );
			is.setDescription( entry.getString(K_DESCRIPTION) );
			is.setNumberOfImages( entry.getInt(K_NO_OF_IMAGES) );
			is.setSeriesNumber( entry.getInt(K_SERIES_NUMBER) );
			is.setTimestamp( entry.getDate(K_TIMESTAMP) );
			is.setType( entry.getString(K_TYPE) );
			// handle associations
			Set<String> associationKeys = entry.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = entry.getAssociation(key);
				is.setAssociation(key, assoc);
			}
			
			return is;
		}

		@Override
		public DataEntry map(EMRImageSeries is, DataEntry.Factory factory) {
			// Each call makes a new entry; the entity is only read, never changed.
			DataEntry entry = factory.newDataEntry(ENTITY_TYPE);

			entry.setString( K_ID, is.getId() );
			entry.setString( K_DESCRIPTION, is.getDescription() );
			entry.setInt( K_NO_OF_IMAGES, is.getNumberOfImages() );
			entry.setInt( K_SERIES_NUMBER, is.getSeriesNumber() );
			entry.setDate( K_TIMESTAMP, is.getTimestamp() );
			entry.setString( K_TYPE, is.getType() );
			
			// The entity's associations go back under the same keys, so an entity read by the
			// other map and written out again keeps its links.
			Set<String> associationKeys = is.getAssociationKeys();
			for(String key : associationKeys) {
				DataEntry.Association assoc = is.getAssociation(key);
				entry.addAssociation(key, assoc);
			}
			
			return entry;
		}

		@Override
		public Object getEntityAttribute(EMRImageSeries is, String oDataAttributeName) {
			Object value;
			
			if (K_ID.equals(oDataAttributeName)) {
				value = is.getId();
			} else if (K_DESCRIPTION.equals(oDataAttributeName)) {
				value = is.getDescription();
			} else if (K_NO_OF_IMAGES.equals(oDataAttributeName)) {
				value = is.getNumberOfImages();
			} else if (K_SERIES_NUMBER.equals(oDataAttributeName)) {
				value = is.getSeriesNumber();
			} else if (K_TIMESTAMP.equals(oDataAttributeName)) {
				value = is.getTimestamp();
			} else if (K_TYPE.equals(oDataAttributeName)) {
				value = is.getType();
			} else {
				throw new IllegalArgumentException("Error! The OData Attribute name '" + oDataAttributeName +"' cannot be mapped to an entity property.");
			}
			
			return value;
		}
	};
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Integer getNumberOfImages() {
		return numberOfImages;
	}

	@Override
	public Integer getSeriesNumber() {
		return seriesNumber;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setNumberOfImages(Integer numberOfImages) {
		this.numberOfImages = numberOfImages;
	}
	public void setSeriesNumber(Integer seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	@Override
	public String toString() {
		// Each field goes on its own labelled line; a field that was never set prints as "null",
		// because that is how StringBuilder.append writes a null value.
		StringBuilder b = new StringBuilder();
		
		b.append("Image Series:\n");
		b.append("-- Id:               ").append(id).append("\n");
		b.append("-- Type:             ").append(type).append("\n");
		b.append("-- Number Of Images: ").append(numberOfImages).append("\n");
		b.append("-- Description:      ").append(description).append("\n");
		b.append("-- Timestamp:        ").append(timestamp).append("\n");
		b.append("-- Series Number:    ").append(seriesNumber).append("\n");
		
		return b.toString();
	}
}
