/*
 * Builds one EntityTypeImpl per EntityType element and adds it to the schema once its Name
 * attribute is seen. Nested Key, Property and NavigationProperty elements are handed to three
 * child handlers, which are created once in the constructor and reused. Before each child is
 * pushed onto xmlHandlers, it is pointed at the current entity type, and the two property handlers
 * also start a fresh object. Key names gathered by KeyHandler stay plain strings until the closing
 * EntityType tag, where they are matched to properties and marked as keys.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.impl.EntityTypeImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.EntityTypePropertyImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;
import com.sap.mobile.healthcare.xml.XmlParserTools;

import java.util.List;
import java.util.logging.Logger;

public class EntityTypeHandler extends DefaultSchemaHandler {

	private static final String FALSE = "false";
	private static final String TRUE = "true";
	private static final Logger logger = Logger.getLogger(EntityTypeHandler.class.getName());
	private static final String XML_ATTR_HAS_STREAM = "HasStream";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ENTITY_TYPE = "EntityType";
	private static final String XML_KEY = "Key";
	private static final String XML_NAVIGATION_PROPERTY = "NavigationProperty";
	private static final String XML_PROPERTY = "Property";
	private EntityTypeImpl entityType;
	private KeyHandler keyHandler;
	private PropertyHandler propertyHandler;
	private NavigationPropertyHandler navigationPropertyHandler;

	public EntityTypeHandler(AbstractMetadataHandler parent, SchemaImpl schema) {
		super(parent, schema);
		// The child handlers get the schema passed here; setSchema later changes only this
		// handler's field, not theirs.
		keyHandler = new KeyHandler(this, schema);
		propertyHandler = new PropertyHandler(this, schema);
		navigationPropertyHandler = new NavigationPropertyHandler(this, schema);
	}

	public void setSchema(SchemaImpl schema) {
		this.schema = schema;
	}

	public void newEntityType() {
		// Must run before each EntityType element, since the child handlers and attribute all work
		// on this field.
		entityType = new EntityTypeImpl(schema);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_KEY)) {
			logger.fine("Handling Key element.");
			// Key needs no fresh object, because KeyHandler appends key names straight to the
			// current entity type.
			keyHandler.setEntityType(entityType);
			xmlHandlers.push(keyHandler);
		} else
			if (equals(localName, start, length, XML_PROPERTY)) {
			logger.fine("Handling Property element.");
			// setEntityType comes first because newEntityTypeProperty links the new property to
			// the handler's current entity type.
			propertyHandler.setEntityType(entityType);
			propertyHandler.newEntityTypeProperty();
			xmlHandlers.push(propertyHandler);
		} else
			if (equals(localName, start, length, XML_NAVIGATION_PROPERTY)) {
			logger.fine("Handling NavigationProperty element.");
			navigationPropertyHandler.setEntityType(entityType);
			navigationPropertyHandler.newNavigationProperty();
			xmlHandlers.push(navigationPropertyHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(char[] localName, int start, int length) {
		// End tags with any other name are ignored here and are not passed to the parent class.
		if (equals(localName, start, length, elementName())) {
			// Resolve the collected key names to their properties
			List<String> keyPropertiesStrings = entityType.getKeyPropertiesStrings();
			// This runs at the end because by then every Property child has been added by name, so
			// a Key element placed before its properties still resolves. For example, the key name
			// PatientId finds the property PatientId that PropertyHandler added under that Name.
			for (String keyPropertyString : keyPropertiesStrings) {
				EntityTypeProperty keyProperty = entityType.getProperty(keyPropertyString);
				((EntityTypePropertyImpl)keyProperty).setIsKeyProperty(true);
				entityType.addKeyProperty(keyProperty);
			}
			super.endElement(localName, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			logger.fine("Handling Name attribute.");
			entityType.setName(new String(value, startValue, lengthValue));
			schema.addEntityType(entityType);
		} else 
			if (equals(name, startName, lengthName,	XML_ATTR_HAS_STREAM)) {
				logger.fine("Handling HasStream attribute.");
			// Any value other than a case-insensitive "true" or "false" also yields false, and is
			// logged only at fine level.
			if (XmlParserTools.equalsIgnoreCase(value, startValue,	lengthValue, TRUE)) {
				entityType.setHasStream(true);
			} else if (XmlParserTools.equalsIgnoreCase(value, startValue, lengthValue, FALSE)) {
				entityType.setHasStream(false);
			} else {
				logger.fine("Warning! HasStream attribute has unknown value. Setting to false.");
				entityType.setHasStream(false);
			}
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_ENTITY_TYPE;
	}

}
