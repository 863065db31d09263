/*
 * Serializes one OData property as an XML element. The property's metadata supplies its name and
 * EdmType. The switch casts the property to the matching typed class and turns its value into text
 * with ODataTypeParser. The inherited attribute and element calls then emit a d:-prefixed element
 * named after the property, with an m:type attribute. Non-null text becomes the element's content,
 * while null text gives an empty element that also carries m:null="true". The reused builder and
 * the pending attributes are reset before and after each property.
 */
package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;
import com.sap.mobile.healthcare.odata.parser.utils.ODataTypeParser;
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
import com.sap.mobile.healthcare.odata.properties.ODataSByteProperty;
import com.sap.mobile.healthcare.odata.properties.ODataSingleProperty;
import com.sap.mobile.healthcare.odata.properties.ODataStringProperty;
import com.sap.mobile.healthcare.odata.properties.ODataTimeProperty;
import com.sap.mobile.healthcare.odata.properties.impl.AbstractODataPropertyImpl;

import java.util.Date;

public class ODataPropertyMarshaller extends AbstractODataMarshaller<AbstractODataPropertyImpl<?>> {

	private static final long serialVersionUID = 4914359912626765540L;

	private static final String NULL_ATTR = "m:null";

	private static final String TYPE_ATTR = "m:type";

	private static final String TRUE = "true";

	/**
	 * Reused across properties to build the prefixed element name; it is emptied at the start and
	 * end of appendPropertyXML instead of being reallocated.
	 */
	private StringBuilder builder = new StringBuilder();

	public ODataPropertyMarshaller(AbstractODataMarshaller<?> parent) {
		super(parent);
	}

	@Override
	public void marshal(AbstractODataPropertyImpl<?> propertyImpl) throws ODataParserException {

		appendPropertyXML(propertyImpl);

	}

	private void appendPropertyXML(AbstractODataPropertyImpl<?> property)
			throws ODataParserException {

		// Reset at the start as well as at the end, because an earlier call that threw before its
		// closing cleanup could have left text in the builder or attributes pending.
		clearAttributes();
		this.builder.delete(0, this.builder.length());

		EntityTypeProperty propertyMetadata = property.getEntityTypeProperty();

		// The metadata type, not the property's Java class, picks the branch below.
		EdmType propertyType = propertyMetadata.getDataType();
		String propertyName = propertyMetadata.getName();
		String propertyValue = null;

		// marshal Property Value based on Edm Data Type
		switch (propertyType) {
		// Each case casts to the typed class for that EdmType, so a property whose class disagrees
		// with its metadata throws ClassCastException. Locals such as dateValue, longValue,
		// shortValue and stringValue are declared in one case and reused by later ones. An EdmType
		// with no case leaves propertyValue null and is written as a null element.
		case BINARY:
			byte[] binary = ((ODataBinaryProperty) property)
					.getValue();

			propertyValue = ODataTypeParser
					.convertToEdmBinary(binary);
			break;
		case BOOLEAN:
			Boolean boolValue = ((ODataBooleanProperty) property)
					.getValue();

			propertyValue = ODataTypeParser
					.convertToEdmBoolean(boolValue);
			break;
		case BYTE:
			Short shortValue = ((ODataByteProperty) property)
					.getValue();

			propertyValue = ODataTypeParser
					.convertToEdmByte(shortValue);
			break;
		case DATETIME:
			Date dateValue = ((ODataDateTimeProperty) property)
					.getValue();
			propertyValue = ODataTypeParser
					.convertToEdmDateTime(dateValue);

			break;
		case DATETIMEOFFSET:
			dateValue = ((ODataDateTimeOffsetProperty) property)
					.getValue();
			propertyValue = ODataTypeParser
					.convertToEdmDateTimeOffset(dateValue);

			break;
		case DECIMAL:
			Long longValue = ((ODataDecimalProperty) property)
					.getValue();
			propertyValue = ODataTypeParser
					.convertToEdmDecimal(longValue);
			break;
		case DOUBLE:
			Double doubleValue = ((ODataDoubleProperty) property)
					.getValue();
			propertyValue = ODataTypeParser
					.convertToEdmDouble(doubleValue);

			break;
		case GUID:
			String stringValue = ((ODataGUIDProperty) property).getValue();

			propertyValue = ODataTypeParser.convertToEdmGUID(stringValue);
			break;
		case INT16:
			shortValue = ((ODataInt16Property) property).getValue();
			propertyValue = ODataTypeParser.convertToEdmInt16(shortValue);

			break;
		case INT32:
			Integer intValue = ((ODataInt32Property) property)
					.getValue();

			propertyValue = ODataTypeParser.convertToEdmInt32(intValue);
			break;
		case INT64:
			longValue = ((ODataInt64Property) property).getValue();
			propertyValue = ODataTypeParser.convertToEdmInt64(longValue);
			break;
		case SBYTE:
			Byte byteValue = ((ODataSByteProperty) property).getValue();
			propertyValue = ODataTypeParser.convertToEdmSByte(byteValue);
			break;
		case SINGLE:
			Float floatValue = ((ODataSingleProperty) property)
					.getValue();

			propertyValue = ODataTypeParser.convertToEdmSingle(floatValue);
			break;
		case STRING:
			stringValue = ((ODataStringProperty) property).getValue();

			propertyValue = ODataTypeParser.convertToEdmString(stringValue);
			break;
		case TIME:
			dateValue = ((ODataTimeProperty) property).getValue();

			propertyValue = ODataTypeParser.convertToEdmTime(dateValue);

			break;
		}

		// create Name tag for property
		// d:Name
		String fullyQualifiedPropertyElementName = this.builder.append("d")
				.append(":").append(propertyName).toString();

		// if property value is 'null', set type, null elements
		// <PropertyName m:type="" m:null="true"/>
		if (propertyValue == null) {

			// For a null value of a property named Age, this emits d:Age with m:type set to the
			// EdmType's toString() and m:null="true", with no content between the start and end
			// calls.
			addAttribute(TYPE_ATTR, propertyType.toString());
			addAttribute(NULL_ATTR, TRUE);

			startElement(fullyQualifiedPropertyElementName);
			endElement(fullyQualifiedPropertyElementName);
		} else {
			// if property value is not null, construct tag
			// <PropertyName m:type="">property value</PropertyName>
			addAttribute(TYPE_ATTR, propertyType.toString());

			// In the non-null case only m:type is added, and the converted text becomes the
			// content; for example, d:Age holds the output of convertToEdmInt32 for an INT32
			// property.
			startElement(fullyQualifiedPropertyElementName);
			characters(propertyValue);
			endElement(fullyQualifiedPropertyElementName);

		}

		// Clearing does not affect the element name already used, since toString() produced a
		// separate String; it leaves the builder and attributes empty for the next property.
		this.builder.delete(0, this.builder.length());
		clearAttributes();

	}

}
