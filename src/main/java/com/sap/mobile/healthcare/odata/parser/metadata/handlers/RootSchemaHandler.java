/*
 * Top-level handler for a metadata schema document. It owns one SchemaImpl, shares it with every
 * child handler built in the constructor, and returns it from getSchema after parsing. On each
 * Schema, EntityType, Association or EntityContainer start tag it pushes the matching child
 * handler onto xmlHandlers. For the last three it first starts a fresh entity type, association or
 * container; other elements go to the parent class.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

import java.util.logging.Logger;

public class RootSchemaHandler extends DefaultRootMetadataHandler {

	private static final String XML_ASSOCIATION = "Association";
	private static final String XML_ENTITY_CONTAINER = "EntityContainer";
	private static final String XML_ENTITY_TYPE = "EntityType";
	private static final String XML_SCHEMA = "Schema";
	private static final Logger logger = Logger.getLogger(RootSchemaHandler.class.getName());
	private SchemaImpl schema;
	private SchemaElementHandler schemaElementHandler;
	private AssociationHandler associationHandler;
	private EntityContainerHandler entityContainerHandler;
	private EntityTypeHandler entityTypeHandler;

	public RootSchemaHandler() {
		schema = new SchemaImpl();
		// All four children receive the same schema, so everything they build ends up in the one
		// object that getSchema returns.
		schemaElementHandler = new SchemaElementHandler(this, schema);
		associationHandler = new AssociationHandler(this, schema);
		entityContainerHandler = new EntityContainerHandler(this, schema);
		entityTypeHandler = new EntityTypeHandler(this, schema);
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_SCHEMA)) {
			logger.fine("Processing Schema element.");
			// No new object is started for Schema; its handler was given the shared schema in the
			// constructor.
			xmlHandlers.push(schemaElementHandler);
		} else if (equals(localName, start, length, XML_ENTITY_TYPE)) {
			logger.fine("Processing EntityType element.");
			// Called before the push so that each EntityType element gets its own object rather
			// than extending the previous one.
			entityTypeHandler.newEntityType();
			xmlHandlers.push(entityTypeHandler);
		} else if (equals(localName, start, length, XML_ASSOCIATION)) {
			logger.fine("Processing Association element.");
			associationHandler.newAssociation();
			xmlHandlers.push(associationHandler);
		} else if (equals(localName, start, length, XML_ENTITY_CONTAINER)) {
			logger.fine("Processing EntityContainer element.");
			entityContainerHandler.newEntityContainer();
			xmlHandlers.push(entityContainerHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		super.attribute(name, startName, lengthName, value, startValue,
				lengthValue);
	}

	public Schema getSchema() {
		return schema;
	}

}
