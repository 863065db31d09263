/*
 * Builds the bracketed key predicate that identifies an entry, using the entry's key properties.
 * getKeyPredicate chooses the layout from the number of keys and calls escapePropertyValue for
 * each value. That method picks an ODataTypeParser escaping call based on the property's EdmType
 * metadata. A single key gives only the escaped value in brackets, while composite keys give
 * comma-separated name=value pairs. Entries without key properties are rejected with an exception
 * instead of producing an empty predicate.
 */
package com.sap.mobile.healthcare.odata.parser.utils;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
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

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class ODataKeyPredicateFactory implements Serializable {

	private static final long serialVersionUID = 5017647233209375475L;

	private static final String EQUALS = "=";
	private static final String COMMA = ",";
	private static final String BRACKET_OPEN = "(";
	private static final String BRACKET_CLOSE = ")";
	
	public static final String getKeyPredicate(final ODataEntry entry) {
		
		String keyPredicate = null;
		
		// Both null and empty collections throw IllegalArgumentException, so any returned
		// predicate has at least one value between the brackets.
		final Collection<ODataProperty> keyProperties = entry.getKeyProperties();
		if (keyProperties == null || keyProperties.isEmpty()) {
			throw new IllegalArgumentException("No key properties found for given entry. Make sure the key properties of the entry are set.");
		} else {
			
			final StringBuilder builder = new StringBuilder();
			
			builder.append(BRACKET_OPEN);
			
			// With one key the property name is left out. One key gives (v), while two keys named
			// A and B give (A=v1,B=v2), where each v is the escaped value.
			if (keyProperties.size() == 1) {
				
				final ODataProperty keyProp = keyProperties.iterator().next();
				final String propValue = escapePropertyValue(keyProp);
				
				builder.append(propValue);
			} else {
				
				// Pairs follow the collection's iteration order, so the predicate lists keys in
				// the order the entry returns them.
				final Iterator<ODataProperty> keyProps = keyProperties.iterator();
				while (keyProps.hasNext()) {
					ODataProperty keyProp = keyProps.next();
					
					// The name comes from the property's metadata, not from the property value
					// object.
					final String propName = keyProp.getEntityTypeProperty().getName();
					final String propValue = escapePropertyValue(keyProp);
					
					builder.append(propName).append(EQUALS).append(propValue);
					
					// A comma is added only when another key follows, so there is never a trailing
					// comma before the closing bracket.
					if (keyProps.hasNext()) {
						builder.append(COMMA);
					}
				}
			}
			builder.append(BRACKET_CLOSE);
			
			keyPredicate = builder.toString();
		}
		
		return keyPredicate;
	}

	/**
	 * The metadata type decides the cast. Each case assumes the property object is the property
	 * class paired with that type, and a mismatch fails with ClassCastException.
	 */
	private static final String escapePropertyValue(final ODataProperty prop) {
		
		String escapedValue = null;
		
		final EntityTypeProperty propertyMetadata = prop.getEntityTypeProperty();
		final EdmType edmType = propertyMetadata.getDataType();
		
		// A null data type makes this switch throw NullPointerException before any case is tried.
		switch(edmType) {
		
			case BINARY:		escapedValue = ODataTypeParser.escapeBinary(((ODataBinaryProperty)prop).getValue());
								break;
				
			case BOOLEAN:		escapedValue = ODataTypeParser.escapeBoolean(((ODataBooleanProperty)prop).getValue());
								break;

			case BYTE:			escapedValue = ODataTypeParser.escapeByte(((ODataByteProperty)prop).getValue());
								break;
		
			case DATETIME:		escapedValue = ODataTypeParser.escapeDateTime(((ODataDateTimeProperty)prop).getValue());
								break;
				
			case DATETIMEOFFSET:escapedValue = ODataTypeParser.escapeDateTimeOffset(((ODataDateTimeOffsetProperty)prop).getValue());
								break;
		
			case DECIMAL:		escapedValue = ODataTypeParser.escapeDecimal(((ODataDecimalProperty)prop).getValue());
								break;
								
			case DOUBLE:		escapedValue = ODataTypeParser.escapeDouble(((ODataDoubleProperty)prop).getValue());
								break;
								
			case GUID:			escapedValue = ODataTypeParser.escapeGuid(((ODataGUIDProperty)prop).getValue());
								break;
								
			case INT16:			escapedValue = ODataTypeParser.escapeInt16(((ODataInt16Property)prop).getValue());
								break;
								
			case INT32:			escapedValue = ODataTypeParser.escapeInt32(((ODataInt32Property)prop).getValue());
								break;
		
			case INT64:			escapedValue = ODataTypeParser.escapeInt64(((ODataInt64Property)prop).getValue());
								break;
				
			case SBYTE:			escapedValue = ODataTypeParser.escapeSByte(((ODataSByteProperty)prop).getValue());
								break;
		
			case SINGLE:		escapedValue = ODataTypeParser.escapeSingle(((ODataSingleProperty)prop).getValue());
								break;
		
			case STRING:		escapedValue = ODataTypeParser.escapeString(((ODataStringProperty)prop).getValue());
								break;
				
			case TIME:			escapedValue = ODataTypeParser.escapeTime(((ODataTimeProperty)prop).getValue());
								break;
				
			// A type with no case here is written as the text of EdmType.NULL and raises no error.
			default:			escapedValue = EdmType.NULL.toString();
		}
		
		return escapedValue;
	}
}
