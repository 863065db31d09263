/*
 * Builds typed property values for one entry from the child elements of a properties element,
 * driven by parser callbacks. startElement resolves each child's name against the entry's entity
 * type in the metadata, creates the property object for its EDM type and adds it to the entry at
 * once. characters then parses the element text with ODataTypeParser and stores it on that same
 * object, and attribute clears the value when a null attribute is true. The callbacks share
 * currentPropertyType and currentProperty, so setODataEntry must be called first, and each
 * element's startElement must come before its text and attributes.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.parser.utils.ODataTypeParser;
import com.sap.mobile.healthcare.odata.properties.impl.AbstractODataPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataBinaryPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataBooleanPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataBytePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDateTimeOffsetPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDateTimePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDecimalPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataDoublePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataGUIDPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataInt16PropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataInt32PropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataInt64PropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataSBytePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataSinglePropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataStringPropertyImpl;
import com.sap.mobile.healthcare.odata.properties.impl.ODataTimePropertyImpl;
import com.sap.mobile.healthcare.xml.XmlParserTools;

import java.text.ParseException;
import java.util.Date;

public class ODataPropertyHandler extends DefaultODataHandler{
	
	/**
	 * Default given to every STRING property in startElement, so an element with no text still
	 * yields a non-null value unless its null attribute is true.
	 */
	private static final String EDM_STRING_INITAL_VALUE = "";

	private static final String XML_META_PROPERTIES = "properties";
	private static final String XML_ATTRIBUTE_NULL = "null";
	
	/**
	 * Entry that receives the properties; it must be set through setODataEntry, with its entity
	 * type known, before the first startElement, which dereferences it.
	 */
	private ODataEntryImpl entry;
	/**
	 * Metadata of the element being read, or null after an element whose name the entity type does
	 * not define; characters skips text while it is null.
	 */
	private EntityTypeProperty currentPropertyType;
	/**
	 * Typed property created for the current element and already added to entry, so characters and
	 * attribute change it in place rather than adding anything.
	 */
	private AbstractODataPropertyImpl currentProperty;
					
	public ODataPropertyHandler(AbstractODataHandler parent) {
		super(parent);
	}
	
	/**
	 * Binds the entry whose properties the following element events build.
	 */
	public void setODataEntry(ODataEntryImpl entry)
	{
		this.entry = entry;
	}	
	
	@Override
	protected String elementName() {
		return XML_META_PROPERTIES;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{		
		try{
			// Relies on startElement having set currentPropertyType and currentProperty for the
			// same element. Text of an element with no known property type is ignored, and a type
			// mismatch fails the cast below with ClassCastException.
			if(currentPropertyType == null)
				return;
			// For an INT32 property with text 42, the INT32 branch parses it to Integer 42 and
			// stores it on the ODataInt32PropertyImpl made by startElement; an EDM type with no
			// branch leaves the value untouched.
			EdmType edmType = currentPropertyType.getDataType();
			String propertyValue = new String(ch, start, length);
			
			// FIXME ! Use casting TO ABSTRACT IMPLEMENTATION TYPE of props.
			// FIXME Take care, that a property is not filled twice, if some other implementation puts
			// additionally fragmented chars to characters method.
			
			switch(edmType)
			{
				case BINARY:
				{
					byte[] binary = ODataTypeParser.parseEdmBinary(propertyValue);
					((ODataBinaryPropertyImpl)currentProperty).setValue(binary);
					break;
				}
					
				case BOOLEAN:
				{
					Boolean bool = ODataTypeParser.parseEdmBoolean(propertyValue);
					((ODataBooleanPropertyImpl)currentProperty).setValue(bool);
					break;
				}
				case BYTE:
				{
					// Edm.Byte is unsigned, 0 to 255, so it is held as Short, while SBYTE below
					// keeps the signed Java Byte.
					Short byteValue = ODataTypeParser.parseEdmByte(propertyValue);
					((ODataBytePropertyImpl)currentProperty).setValue(byteValue);
					break;
				}
				case SBYTE:
				{
					Byte sbyteValue = ODataTypeParser.parseEdmSByte(propertyValue);
					((ODataSBytePropertyImpl)currentProperty).setValue(sbyteValue);
					break;
				}
				case DECIMAL:
				{
					// Decimal text is read as a Long, matching what parseEdmDecimal returns.
					Long decimalValue = ODataTypeParser.parseEdmDecimal(propertyValue);
					((ODataDecimalPropertyImpl)currentProperty).setValue(decimalValue);
					break;
				}
				case DOUBLE:
				{
					Double doubleValue = ODataTypeParser.parseEdmDouble(propertyValue);
					((ODataDoublePropertyImpl)currentProperty).setValue(doubleValue);
					break;
				}				
				case SINGLE:
				{
					Float singleValue = ODataTypeParser.parseEdmSingle(propertyValue);
					((ODataSinglePropertyImpl)currentProperty).setValue(singleValue);
					break;
				}
				case DATETIME:
				{
					Date dateTime = ODataTypeParser.parseEdmDateTime(propertyValue);
					((ODataDateTimePropertyImpl)currentProperty).setValue(dateTime);
					break;
				}
				case DATETIMEOFFSET:
				{
					Date dateTimeOffset = ODataTypeParser.parseEdmDateTimeOffset(propertyValue);
					((ODataDateTimeOffsetPropertyImpl)currentProperty).setValue(dateTimeOffset);
					break;
				}
				case TIME:
				{
					Date timeValue = ODataTypeParser.parseEdmTime(propertyValue);
					((ODataTimePropertyImpl)currentProperty).setValue(timeValue);
					break;
				}
				case GUID:
				{
					// GUIDs stay as strings after parsing rather than becoming a UUID type.
					String guid = ODataTypeParser.parseEdmGUID(propertyValue);
					ODataGUIDPropertyImpl guidProp = (ODataGUIDPropertyImpl)currentProperty;
					guidProp.setValue(guid);
					break;
				}
				case INT16:
				{
					Short int16Value = ODataTypeParser.parseEdmInt16(propertyValue);
					((ODataInt16PropertyImpl)currentProperty).setValue(int16Value);
					break;
				}
				case INT32:
				{
					Integer int32Value = ODataTypeParser.parseEdmInt32(propertyValue);
					((ODataInt32PropertyImpl)currentProperty).setValue(int32Value);
					break;
				}
				case INT64:
				{
					Long int64Value = ODataTypeParser.parseEdmInt64(propertyValue);
					((ODataInt64PropertyImpl)currentProperty).setValue(int64Value);
					break;
				}
				case STRING:
				{
					String string = ODataTypeParser.parseEdmString(propertyValue);
					ODataStringPropertyImpl stringProp = (ODataStringPropertyImpl)currentProperty;
					stringProp.setValue(string);
					break;
				}
			}
		}catch(ParseException e)
		{
			// The checked ParseException is rethrown unchecked with the cause kept, so one
			// malformed value propagates out of characters.
			throw new RuntimeException("Error! Parsing property value failed.", e);
		}
	}
	
	@Override
	public void startElement(char[] localName, int start, int length) 
	{
		// Property lookup is scoped to the entry's entity type, so without it no element can be
		// typed; failing here gives a clear message instead of a later null dereference.
		if(entry.getEntityType() == null)
			throw new NullPointerException("Fatal Error! There is no information about the currently " +
					"parsed entity type. Cannot distinguish property type.");
			
		// Resolves the element's local name, passed as a char range, against the entity type's
		// declared properties.
		currentPropertyType = metadata.getEntityTypeProperty(entry.getEntityType(), localName, start, length);
		// An element whose name has no property in the metadata is skipped.
		if(currentPropertyType == null)
		{
			// Clearing currentProperty keeps attribute and startAttribute from acting on the
			// previous element's property.
			currentProperty = null;
			return;
		}
		EdmType edmType = currentPropertyType.getDataType();
		
		
		// TODO use casting function here: properties <-> currentPropertyType
		
		switch(edmType)
		{
			// Each branch creates the property class matching the EDM type, makes it current and
			// adds it to the entry before any text arrives; a property whose element has no text
			// keeps whatever value its constructor gives it.
			case BINARY:
			{
				ODataBinaryPropertyImpl binaryProp = new ODataBinaryPropertyImpl(currentPropertyType);
				currentProperty = binaryProp;
				entry.addProperty(binaryProp);
				break;
			}
			case BOOLEAN:
			{
				ODataBooleanPropertyImpl booleanProp = new ODataBooleanPropertyImpl(currentPropertyType);
				currentProperty = booleanProp;
				entry.addProperty(booleanProp);
				break;
			}
			case BYTE:
			{
				ODataBytePropertyImpl byteProp = new ODataBytePropertyImpl(currentPropertyType);
				currentProperty = byteProp;
				entry.addProperty(byteProp);
				break;
			}
			case DATETIME:
			{
				ODataDateTimePropertyImpl datetimeProp = new ODataDateTimePropertyImpl(currentPropertyType);
				currentProperty = datetimeProp;
				entry.addProperty(datetimeProp);
				break;
			}
			case DATETIMEOFFSET:
			{
				ODataDateTimeOffsetPropertyImpl dateTimeOffsetProp = new ODataDateTimeOffsetPropertyImpl(currentPropertyType);
				currentProperty = dateTimeOffsetProp;
				entry.addProperty(dateTimeOffsetProp);
				break;
			}
			case DECIMAL:
			{
				ODataDecimalPropertyImpl decimalProp = new ODataDecimalPropertyImpl(currentPropertyType);
				currentProperty = decimalProp;
				entry.addProperty(decimalProp);
				break;
			}
			case DOUBLE:
			{
				ODataDoublePropertyImpl doubleProp = new ODataDoublePropertyImpl(currentPropertyType);
				currentProperty = doubleProp;
				entry.addProperty(doubleProp);
				break;
			}
			case GUID:
			{
				ODataGUIDPropertyImpl guidProp = new ODataGUIDPropertyImpl(currentPropertyType);
				currentProperty = guidProp;
				entry.addProperty(guidProp);
				break;
			}
			case INT16:
			{
				ODataInt16PropertyImpl int16Prop = new ODataInt16PropertyImpl(currentPropertyType);
				currentProperty = int16Prop;
				entry.addProperty(int16Prop);
				break;
			}
			case INT32:
			{
				ODataInt32PropertyImpl int32Prop = new ODataInt32PropertyImpl(currentPropertyType);
				currentProperty = int32Prop;
				entry.addProperty(int32Prop);
				break;
			}
			case INT64:
			{
				ODataInt64PropertyImpl int64Prop = new ODataInt64PropertyImpl(currentPropertyType);
				currentProperty = int64Prop;
				entry.addProperty(int64Prop);
				break;
			}
			case SBYTE:
			{
				ODataSBytePropertyImpl sbyteProp = new ODataSBytePropertyImpl(currentPropertyType);
				currentProperty = sbyteProp;
				entry.addProperty(sbyteProp);
				break;
			}
			case SINGLE:
			{
				ODataSinglePropertyImpl singleProp = new ODataSinglePropertyImpl(currentPropertyType);
				currentProperty = singleProp;
				entry.addProperty(singleProp);
				break;
			}
			case STRING:
			{
				ODataStringPropertyImpl stringProp = new ODataStringPropertyImpl(currentPropertyType);
				// FIXME
				// Hack!!
				//
				// If an empty string element occurs in an xml feed-like structure, e.g.
				//
				// <entry>
				//  <content type="application/xml">
				//   <properties>
				//    <EmptyString m:type="Edm.String" />
				//   </properties>
				//  <content>
				// </entry>
				//
				// Then the characters-callback mehtod of SAXParser is
				// never called. To avoid having a NULL property in the
				// ODataEntry as return of calling properties.getProperty( ... ),
				// we will initial a string property with an empty string.
				// It is maybe not a good idea to parse the <properties> element
				// with an SAX-NodeHandler.
				stringProp.setValue(EDM_STRING_INITAL_VALUE);
				currentProperty = stringProp;				
				entry.addProperty(stringProp);
				break;
			}
			case TIME:
			{
				ODataTimePropertyImpl timeProp = new ODataTimePropertyImpl(currentPropertyType);
				currentProperty = timeProp;
				entry.addProperty(timeProp);
				break;
			}
			// FIXME NULL CASE !!
		}

	}

	@Override
	public boolean startAttribute(char[] localName, int start, int length) 
	{
		// Reports interest only in the null attribute, and only while a known property is current;
		// every other attribute returns false.
		return currentProperty != null && equals(localName, start, length, XML_ATTRIBUTE_NULL);
	}
	
	@Override
	public void attribute(char[] localName, int lStart, int lLength, char[] value, int vStart, int vLength) {
		// A null attribute that parses as true clears the value, including the empty string preset
		// on STRING properties; a false value leaves it as is.
		if(currentProperty != null && equals(localName, lStart, lLength, XML_ATTRIBUTE_NULL))
			if(XmlParserTools.parseBoolean(value, vStart))
				currentProperty.setValue(null);
	}
	
}
