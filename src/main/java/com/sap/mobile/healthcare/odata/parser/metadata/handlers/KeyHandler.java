/*
 * Collects key property names for the entity type that EntityTypeHandler sets, as plain strings in
 * the order their Name attributes arrive. It does not look properties up; EntityTypeHandler
 * resolves the names when its EntityType element closes.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.EntityTypeImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

public class KeyHandler extends DefaultSchemaHandler {

	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_KEY = "Key";
	
	private EntityTypeImpl entityType;
	
	public KeyHandler(AbstractMetadataHandler parent, SchemaImpl schema) {
		super(parent, schema);
	}

	public void setEntityType(EntityTypeImpl entityType) {
		this.entityType = entityType;
	}
	
	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			// Names are appended without checking for duplicates or for a matching property.
			entityType.addKeyPropertyString(new String(value, startValue, lengthValue));
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_KEY;
	}
}
