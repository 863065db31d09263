/*
 * Builds one EntityTypePropertyImpl per Property element of an entity type and adds it to that
 * type under its Name. EntityTypeHandler sets the type and calls newEntityTypeProperty before
 * pushing this handler. The names registered here are what EntityTypeHandler later looks up when
 * it turns collected key names into key properties.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.impl.EntityTypeImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.EntityTypePropertyImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;
import com.sap.mobile.healthcare.xml.XmlParserTools;

import java.util.logging.Logger;

public class PropertyHandler extends DefaultSchemaHandler {

	private static final String FALSE = "false";
	private static final Logger logger = Logger.getLogger(PropertyHandler.class.getName());
	private static final String TRUE = "true";
	private static final String XML_ATTR_LABEL = "label";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ATTR_NULLABLE = "Nullable";
	private static final String XML_ATTR_TYPE = "Type";
	private static final String XML_PROPERTY = "Property";
	private EntityTypeImpl entityType;
	private EntityTypePropertyImpl property;

	public PropertyHandler(AbstractMetadataHandler parent, SchemaImpl schema) {
		super(parent, schema);
	}

	public void setEntityType(EntityTypeImpl entityType) {
		this.entityType = entityType;
	}

	public void newEntityTypeProperty() {
		// The property is linked to the entity type set just before, so setEntityType must precede
		// this call.
		property = new EntityTypePropertyImpl(schema);
		property.setEntityType(entityType);
	}
	
	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			property.setName(new String(value, startValue, lengthValue));
			entityType.addProperty(property);
		} else if (equals(name, startName, lengthName, XML_ATTR_TYPE)) {
			property.setType(EdmType.fromCharArray(value, startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_NULLABLE)) {
			// Matching is case-insensitive: "TRUE" gives true and "False" gives false. Anything
			// else, such as "yes", is logged as a warning and treated as false.
			if (XmlParserTools.equalsIgnoreCase(value, startValue, lengthValue, TRUE)) {
				property.setNullable(true);
			} else if (XmlParserTools.equalsIgnoreCase(value, startValue, lengthValue, FALSE)) {
				property.setNullable(false);
			} else {
				logger.warning("Warning! Nullable attribute has unknown value. Setting it to false.");
				property.setNullable(false);
			}
		} else if (equals(name, startName, lengthName, XML_ATTR_LABEL)) {
			// The attribute name is matched exactly, so lowercase "label" is recognised but
			// "Label" falls through to the parent class.
			property.setLabel(new String(value, startValue, lengthValue));
		} else {
			super.attribute(name, startName, lengthName, value, startValue, lengthValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_PROPERTY;
	}

}
