package com.sap.mobile.healthcare.foundation.impl.odata.utils;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.Key;
import com.sap.mobile.healthcare.foundation.impl.DataEntryImpl;
import com.sap.mobile.healthcare.foundation.impl.KeyImpl;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.ODataEntityFactory;
import com.sap.mobile.healthcare.odata.parser.utils.ODataKeyPredicateFactory;
import com.sap.mobile.healthcare.odata.properties.ODataBinaryProperty;
import com.sap.mobile.healthcare.odata.properties.ODataBooleanProperty;
import com.sap.mobile.healthcare.odata.properties.ODataByteProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDateTimeOffsetProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDateTimeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDecimalProperty;
import com.sap.mobile.healthcare.odata.properties.ODataDoubleProperty;
import com.sap.mobile.healthcare.odata.properties.ODataGUIDProperty;
import com.sap.mobile.healthcare.odata.properties.ODataInt16Property;
import com.sap.mobile.healthcare.odata.properties.ODataInt32Property;
import com.sap.mobile.healthcare.odata.properties.ODataInt64Property;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;
import com.sap.mobile.healthcare.odata.properties.ODataSByteProperty;
import com.sap.mobile.healthcare.odata.properties.ODataSingleProperty;
import com.sap.mobile.healthcare.odata.properties.ODataStringProperty;
import com.sap.mobile.healthcare.odata.properties.ODataTimeProperty;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Helper class to convert between the SAP Healthcare Foundation model of objects and their OData representation.
 * 
 */
public class ODataEntryConverter {
	
	
	/** Prefix used to state related links to other entities. */
	private static final String RELATED_LINKS_PREFIX = "http://schemas.microsoft.com/ado/2007/08/dataservices/relatedlinks/";
	/** Logger for this class. */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(ODataEntryConverter.class);
	
	
	/**
	 * Transforms an ODataEntry object into a DataEntry as defined by the HCFoundation.
	 * 
	 * @param oDataEntry The OData entry to convert.
	 * @param schema The OData metadata.
	 * @param serviceDocument The ODataServiceDocument.
	 * @return The HCF DataEntry.
	 */
	public static DataEntry convert(ODataEntry oDataEntry, Schema schema, ServiceDocument serviceDocument) {
		
		String entryType = oDataEntry.getEntityType().getFullyQualifiedName();
		DataEntryImpl dataEntry = new DataEntryImpl(entryType);
		
		Collection<ODataProperty> properties = oDataEntry.getProperties();
		for(ODataProperty property : properties) {
			setProperty(property, dataEntry);
		}
		
		Collection<ODataEntryLink> links = oDataEntry.getLinks();
		for(ODataEntryLink link : links) {
			// Self, edit and edit-media links carry no navigation property. They are stored under
			// their rel as associations whose target is the entry's own type.
			if(link.isSelfLink() || link.isEditLink() || link.isEditMediaLink()) {
				
				// The target type is the source entry's own type, because these links point back
				// at the entry itself.
				String targetEntityType = oDataEntry.getEntityType().getFullyQualifiedName();
				String rel = link.getRel();
				String title = link.getTitle();
				String href = link.getHref();
				
				DataEntryImpl.AssociationImpl association = new DataEntryImpl.AssociationImpl(entryType, targetEntityType, rel, title, href);
				
				// The key here is the rel string, while navigation links are keyed by navigation
				// property name. A rel that equals a property name would share one key.
				dataEntry.addAssociation(rel, association);
			} else {
				// Any other link is treated as a navigation link. Related-links entries are
				// dropped inside setAssociation.
				setAssociation(link, dataEntry, schema, serviceDocument);
			}
		}
		
		return dataEntry;
	}
	
	
	/**
	 * Transforms a DataEntry as defined by the HCFoundation into an ODataEntry.
	 * 
	 * @param dataEntry The DataEntry to convert.
	 * @param schema The OData metadata.
	 * @param serviceDocument The ODataServiceDocument.
	 * @return The ODataEntry.
	 */
	public static ODataEntry convert(DataEntry dataEntry, Schema schema, ServiceDocument serviceDocument) {
		
		// Only work with known DataEntry implementations.
		if(!(dataEntry instanceof DataEntryImpl)) {
			throw new IllegalArgumentException("Unsupported DataEntry implementation.");
		}
		
		DataEntryImpl dataEntryImpl = (DataEntryImpl)dataEntry;
		
		ODataEntityFactory oDataEntityFactory = new ODataEntityFactory(schema, serviceDocument);
		
		String entityType = dataEntryImpl.getEntityType();
		
		// The factory builds the entry from the metadata for this type name, so the type must
		// exist in the schema.
		ODataEntry entry = oDataEntityFactory.newODataEntry(entityType);

		// Properties are mapped before associations. Only properties declared on the entity type
		// are copied, and values stored under other names are ignored.
		mapPropertyValues(dataEntryImpl, entry, oDataEntityFactory);
		
		mapAssociations(dataEntryImpl, entry, oDataEntityFactory, schema, serviceDocument);

		return entry;
	}
	



	/**
	 * Creates the String representation of the key predicate of a given Key.
	 * 
	 * @param key The Key to calculate the key predicate for.
	 * @param targetEntityType The target entity type on which the key predicate should be applied.
	 * @param schema The OData metadata.
	 * @param serviceDocument The ODataServiceDocument.
	 * @return The String representation of the key predicate for the given key.
	 */
	public static String getKeyPredicate(Key key, EntityType targetEntityType, Schema schema, ServiceDocument serviceDocument) {
		
		// Guard against null and unknown implementations.
		if(key == null) {
			throw new IllegalArgumentException("Key must not be null.");
		}

		if(!(key instanceof KeyImpl)) {
			throw new IllegalArgumentException("Unsupported Key implementation.");
		}
		
		KeyImpl keyImpl = (KeyImpl) key;
		
		// Begin with creating a fresh ODataEntry.
		ODataEntityFactory factory = new ODataEntityFactory(schema, serviceDocument);
		// Only the key properties of this fresh entry are filled; all other properties stay at
		// their defaults.
		ODataEntry entry = factory.newODataEntry(targetEntityType.getFullyQualifiedName(), false, true);
		
		// Fill the OData entry with values from the key.
		Collection<ODataProperty> keyProps = entry.getKeyProperties();
		for(ODataProperty keyProp : keyProps) {
			String propName = keyProp.getEntityTypeProperty().getName();
			EdmType propType = keyProp.getEntityTypeProperty().getDataType();
			
			// The getter on KeyImpl must match the EDM type used here, e.g. BYTE and INT16 read a
			// short, DECIMAL reads a long, and GUID reads a string. Changing one side without the
			// other breaks the key.
			switch (propType) {
			case STRING:
			// Any EDM type not listed is treated as a string, so a key property of another type
			// would fail on this cast.
			default:
				((ODataStringProperty) keyProp).setValue(keyImpl.getStringKey(propName));
				break;
			case BINARY:
				((ODataBinaryProperty) keyProp).setValue(keyImpl.getByteArrayKey(propName));
				break;
			case BOOLEAN:
				((ODataBooleanProperty) keyProp).setValue(keyImpl.getBooleanKey(propName));
				break;
			case BYTE:
				((ODataByteProperty) keyProp).setValue(keyImpl.getShortKey(propName));
				break;
			case DATETIME:
				((ODataDateTimeProperty) keyProp).setValue(keyImpl.getDateKey(propName));
				break;
			case DATETIMEOFFSET:
				((ODataDateTimeOffsetProperty) keyProp).setValue(keyImpl.getDateKey(propName));
				break;
			case DECIMAL:
				((ODataDecimalProperty) keyProp).setValue(keyImpl.getLongKey(propName));
				break;
			case DOUBLE:
				((ODataDoubleProperty) keyProp).setValue(keyImpl.getDoubleKey(propName));
				break;
			case GUID:
				((ODataGUIDProperty) keyProp).setValue(keyImpl.getStringKey(propName));
				break;
			case INT16:
				((ODataInt16Property) keyProp).setValue(keyImpl.getShortKey(propName));
				break;
			case INT32:
				((ODataInt32Property) keyProp).setValue(keyImpl.getIntegerKey(propName));
				break;
			case INT64:
				((ODataInt64Property) keyProp).setValue(keyImpl.getLongKey(propName));
				break;
			case SBYTE:
				((ODataSByteProperty) keyProp).setValue(keyImpl.getByteKey(propName));
				break;
			case SINGLE:
				((ODataSingleProperty) keyProp).setValue(keyImpl.getFloatKey(propName));
				break;
			case TIME:
				((ODataTimeProperty) keyProp).setValue(keyImpl.getDateKey(propName));
				break;
			}
		}
		
		// Calculate the key predicate using the utility method.
		String keyPredicate = ODataKeyPredicateFactory.getKeyPredicate(entry);
		
		return keyPredicate;
	}
	
	
	/**
	 * Based on existing associations all navigation properties are queried and if they exist in DataEntry that is passed
	 * a the modeled in ODataEntry.
	 * 
	 * @param dataEntry The DataEntry to use as basis.
	 * @param entry The ODataEntry to fill.
	 * @param oDataEntityFactory A factory for OData model objects.
	 */
	private static void mapAssociations(DataEntryImpl dataEntry, ODataEntry entry,
			ODataEntityFactory oDataEntityFactory, Schema schema, ServiceDocument serviceDocument) {

		// First check if there are any associations set at all.
		if(!dataEntry.getAssociationKeys().isEmpty()) {
			
			// Loop over all navigation properties on the entry type known by the metamodel.
			Collection<NavigationProperty> navigationProperties = entry.getEntityType().getNavigationProperties();
			// Only navigation properties declared in the metadata are checked. Associations stored
			// under other names, such as rel-keyed self links, are never written out.
			for(NavigationProperty navProp : navigationProperties) {
				String navigationPropertyName = navProp.getName();
				
				// Check if DataEntry contains an association for this navigation property.
				DataEntryImpl.AssociationImpl association = (DataEntryImpl.AssociationImpl) dataEntry.getAssociation(navigationPropertyName);
				if(association != null) {
					
					DataEntryImpl targetDataEntry = association.getTargetEntry();
					// A resolved target entry is converted with its properties only. Its own
					// associations are not followed.
					if(targetDataEntry != null) {

						// Continue to create the target entry as well.
						String entityType = targetDataEntry.getEntityType();
						// The link is created after the target's properties are filled, so it
						// refers to a complete target entry.
						ODataEntry targetEntry = oDataEntityFactory.newODataEntry(entityType);
						
						mapPropertyValues(targetDataEntry, targetEntry, oDataEntityFactory);
						
						// Associate it to the entry we are currently filling up.
						oDataEntityFactory.newODataEntryLink(navigationPropertyName, entry, targetEntry);
						
					} else {
						// Create a binding with an unknown target. If the association is already filled with inline entries, we
						// add these directly.
						ODataEntryLink link = oDataEntityFactory.newODataEntryLink(navigationPropertyName, entry);
						
						// With no target entry, the link is still created, even when there are no
						// inline entries. Each inline entry is converted in full, including its
						// own associations, through recursion.
						if(association.hasInlineEntries()) {
							List<DataEntry> inlineEntries = association.getInlineEntries();
							for(DataEntry inlineEntry: inlineEntries) {
								// This cast assumes every inline entry is a DataEntryImpl. The
								// convert call below would reject any other type anyway.
								DataEntryImpl inlineEntryImpl = (DataEntryImpl) inlineEntry;
								ODataEntry inlineODataEntry = convert(inlineEntryImpl, schema, serviceDocument);
								link.addInlineEntry(inlineODataEntry);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Fills up the ODataEntry with the data in DataEntry.
	 * 
	 * @param dataEntry The DataEntry where to retrieve the data from.
	 * @param oDataEntry The ODataEntry to set the data in with respect to metadata.
	 * @param oDataEntityFactory A factory for OData model objects.
	 */
	private static void mapPropertyValues(DataEntryImpl dataEntry,
			ODataEntry oDataEntry, ODataEntityFactory oDataEntityFactory) {
    	
    	// Iterate over all properties defined by the model of the DataEntry.
		Collection<EntityTypeProperty> propertiesInfoForEntityType = oDataEntry.getEntityType().getProperties();
		for(EntityTypeProperty propertyInfo : propertiesInfoForEntityType) {

			String propertyNameString = propertyInfo.getName();
			EdmType propertyType = propertyInfo.getDataType();

			// A property is created on the OData entry only when the DataEntry holds a non-null
			// value, so absent values are left out rather than written as null.
			switch (propertyType) {
			case STRING:
				String stringValue = dataEntry.getString(propertyNameString);
				if (stringValue != null) {
					ODataStringProperty prop = (ODataStringProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(stringValue);
				}
				break;
			case BINARY:
				byte[] binaryValue = dataEntry.getBytes(propertyNameString);
				if (binaryValue != null) {
					ODataBinaryProperty prop = (ODataBinaryProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(binaryValue);
				}
				break;
			case BOOLEAN:
				Boolean booleanValue = dataEntry.getBoolean(propertyNameString);
				if (booleanValue != null) {
					ODataBooleanProperty prop = (ODataBooleanProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(booleanValue);
				}
				break;
			// BYTE is held as a Short, because its range of 0 to 255 does not fit a signed byte.
			// The DataEntry getter must match the type that setProperty stores.
			case BYTE:
				Short byteValue = dataEntry.getShort(propertyNameString);
				if (byteValue != null) {
					ODataByteProperty prop = (ODataByteProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(byteValue);
				}
				break;
			case DATETIME:
				Date dateTimeValue = dataEntry.getDate(propertyNameString);
				if (dateTimeValue != null) {
					ODataDateTimeProperty prop = (ODataDateTimeProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(dateTimeValue);
				}
				break;
			case DATETIMEOFFSET:
				Date dateTimeOffsetValue = dataEntry.getDate(propertyNameString);
				if (dateTimeOffsetValue != null) {
					ODataDateTimeOffsetProperty prop = (ODataDateTimeOffsetProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(dateTimeOffsetValue);
				}
				break;
			// DECIMAL values are held as a Long on both sides, so fractional digits cannot be
			// represented.
			case DECIMAL:
				Long decimalValue = dataEntry.getLong(propertyNameString);
				if (decimalValue != null) {
					ODataDecimalProperty prop = (ODataDecimalProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(decimalValue);
				}
				break;
			case DOUBLE:
				Double doubleValue = dataEntry.getDouble(propertyNameString);
				if (doubleValue != null) {
					ODataDoubleProperty prop = (ODataDoubleProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(doubleValue);
				}
				break;
			case GUID:
				String guidValue = dataEntry.getString(propertyNameString);
				if (guidValue != null) {
					ODataGUIDProperty prop = (ODataGUIDProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(guidValue);
				}
				break;
			case INT16:
				Short int16Value = dataEntry.getShort(propertyNameString);
				if (int16Value != null) {
					ODataInt16Property prop = (ODataInt16Property) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(int16Value);
				}
				break;
			case INT32:
				Integer int32Value = dataEntry.getInt(propertyNameString);
				if (int32Value != null) {
					ODataInt32Property prop = (ODataInt32Property) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(int32Value);
				}
				break;
			case INT64:
				Long int64Value = dataEntry.getLong(propertyNameString);
				if (int64Value != null) {
					ODataInt64Property prop = (ODataInt64Property) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(int64Value);
				}
				break;
			case SBYTE:
				Byte sbyteValue = dataEntry.getByte(propertyNameString);
				if (sbyteValue != null) {
					ODataSByteProperty prop = (ODataSByteProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(sbyteValue);
				}
				break;
			case SINGLE:
				Float singleValue = dataEntry.getFloat(propertyNameString);
				if (singleValue != null) {
					ODataSingleProperty prop = (ODataSingleProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(singleValue);
				}
				break;
			case TIME:
				Date timeValue = dataEntry.getDate(propertyNameString);
				if (timeValue != null) {
					ODataTimeProperty prop = (ODataTimeProperty) oDataEntityFactory
							.newProperty(propertyNameString, oDataEntry);
					prop.setValue(timeValue);
				}
				break;
			default:
				// Properties of unsupported types are logged and skipped, and conversion goes on.
				logger.warn("Warning! Conversion of Property to ODataEntry found unsupported property type. Ignoring property: " + propertyNameString);
				break;
			}
		}
	}

	/**
	 * Model method to add a single property to a DataEntry.
	 * 
	 * @param oDataProp The ODataProperty to be added.
	 * @param dataEntry The DataEntry to add the ODataProperty to.
	 */
	private static void setProperty(ODataProperty oDataProp, DataEntryImpl dataEntry) {

		// Each EDM type is stored through the setter that mapPropertyValues later reads back. For
		// example, DATETIME, DATETIMEOFFSET and TIME all share setDate, and GUID shares setString.
		EdmType dataType = oDataProp.getEntityTypeProperty().getDataType();
		String key = oDataProp.getEntityTypeProperty().getName();
		
		switch (dataType) {
		case BINARY: {
			byte[] bytes = ((ODataBinaryProperty) oDataProp).getValue();
			dataEntry.setBytes(key, bytes);
			break;
		}
		case BOOLEAN: {
			Boolean bool = ((ODataBooleanProperty) oDataProp).getValue();
			dataEntry.setBoolean(key, bool);
			break;
		}
		case BYTE: {
			Short shortValue = ((ODataByteProperty) oDataProp).getValue();
			dataEntry.setShort(key, shortValue);
			break;
		}
		case DATETIME: {
			Date datetime = ((ODataDateTimeProperty) oDataProp).getValue();
			dataEntry.setDate(key, datetime);
			break;
		}
		case DATETIMEOFFSET: {
			Date datetimeOffset = ((ODataDateTimeOffsetProperty) oDataProp)
					.getValue();
			dataEntry.setDate(key, datetimeOffset);
			break;
		}
		case DECIMAL: {
			Long decimal = ((ODataDecimalProperty) oDataProp).getValue();
			dataEntry.setLong(key, decimal);
			break;
		}
		case DOUBLE: {
			Double doubleValue = ((ODataDoubleProperty) oDataProp).getValue();
			dataEntry.setDouble(key, doubleValue);
			break;
		}
		case GUID: {
			String guid = ((ODataGUIDProperty) oDataProp).getValue();
			dataEntry.setString(key, guid);
			break;
		}
		case INT16: {
			Short int16 = ((ODataInt16Property) oDataProp).getValue();
			dataEntry.setShort(key, int16);
			break;
		}
		case INT32: {
			Integer int32 = ((ODataInt32Property) oDataProp).getValue();
			dataEntry.setInt(key, int32);
			break;
		}
		case INT64: {
			Long int64 = ((ODataInt64Property) oDataProp).getValue();
			dataEntry.setLong(key, int64);
			break;
		}
		case SBYTE: {
			Byte byteValue = ((ODataSByteProperty) oDataProp).getValue();
			dataEntry.setByte(key, byteValue);
			break;
		}
		case SINGLE: {
			Float singlePrecFloat = ((ODataSingleProperty) oDataProp)
					.getValue();
			dataEntry.setFloat(key, singlePrecFloat);
			break;
		}
		case STRING: {
			String string = ((ODataStringProperty) oDataProp).getValue();
			dataEntry.setString(key, string);
			break;
		}
		case TIME: {
			Date time = ((ODataTimeProperty) oDataProp).getValue();
			dataEntry.setDate(key, time);
			break;
		}
		// Unknown types are skipped without any log entry.
		default:
			break;
		}
	}

	/**
	 * Model method to add a single link property to a DataEntry.
	 * 
	 * @param link The ODataEntryLink.
	 * @param dataEntry The DataEntry to add the link to.
	 * @param schema The OData metamodel.
	 * @param serviceDocument The ODataServiceDocument.
	 */
	private static void setAssociation(ODataEntryLink link,	DataEntryImpl dataEntry, Schema schema, ServiceDocument serviceDocument) {

		// The navigation property must be non-null here, which is why self and edit links are
		// routed away by the caller.
		String associationName = link.getNavigationProperty().getName();
		String parentEntityType = dataEntry.getEntityType();
		String targetEntityType = link.getTargetType().getFullyQualifiedName();
		String rel = link.getRel();
		String title = link.getTitle();
		String href = link.getHref();
		
		// Filter out links to relatedLinks.
		if(!rel.startsWith(RELATED_LINKS_PREFIX)) {
		
			// Create the actual association and add it to the DataEntry.
			DataEntryImpl.AssociationImpl association = new DataEntryImpl.AssociationImpl(parentEntityType, targetEntityType, rel, title, href);
			
			// Expanded entries are converted recursively with the full convert, so nested
			// expansions are kept too.
			if(link.hasInlineEntries()) {
				List<ODataEntry> expandedEntries = link.getInlineEntries();
				for(ODataEntry expandedEntry : expandedEntries) {
					DataEntry entry = convert(expandedEntry, schema, serviceDocument);
					association.addInlineEntry(entry);
				}
			}
			
			// The association is stored under the navigation property name, which is the same key
			// mapAssociations looks up when converting back.
			dataEntry.addAssociation(associationName, association);
		}
	}
}
