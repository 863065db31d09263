/*
 * Builds one EntityContainer from its element and routes its children. EntitySet, AssociationSet
 * and FunctionImport start tags each prepare one of three reused child handlers with the current
 * container, have it create a fresh object, and push it so that the child element's attributes
 * reach it. The Name attribute names the container and adds it to the schema, and
 * IsDefaultEntityContainer sets the default flag. newEntityContainer must run before this handler
 * receives events, and the handler pops itself when EntityContainer closes.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.EntityContainerImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;
import com.sap.mobile.healthcare.xml.XmlParserTools;

import java.util.logging.Logger;

public class EntityContainerHandler extends DefaultSchemaHandler {

	private static final Logger logger = Logger
			.getLogger(EntityContainerHandler.class.getName());

	private static final String XML_ASSOCIATION_SET = "AssociationSet";
	private static final String XML_ENTITY_CONTAINER = "EntityContainer";
	private static final String XML_ENTITY_SET = "EntitySet";
	private static final String XML_FUNCTION_IMPORT = "FunctionImport";

	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ATTR_IS_DEFAULT_CONTAINER = "IsDefaultEntityContainer";

	private static final String TRUE = "true";
	private static final String FALSE = "false";

	private EntitySetHandler entitySetHandler;
	private AssociationSetHandler associationSetHandler;
	private FunctionImportHandler functionImportHandler;

	private EntityContainerImpl entityContainer;

	public EntityContainerHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);
		// The child handlers are created once with this as parent, sharing its stack, and are
		// reused for every matching child element.
		this.entitySetHandler = new EntitySetHandler(this, schema);
		this.associationSetHandler = new AssociationSetHandler(this, schema);
		this.functionImportHandler = new FunctionImportHandler(this, schema);
	}

	public void newEntityContainer() {
		this.entityContainer = new EntityContainerImpl(this.schema);
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		// Order matters here: the container is set before the new object is created, because
		// newAssociationSet links the set to the container held at that moment.
		if (equals(localName, start, length, XML_ENTITY_SET)) {
			this.entitySetHandler.setEntityContainer(this.entityContainer);
			this.entitySetHandler.newEntitySet();

			this.xmlHandlers.push(this.entitySetHandler);
		} else if (equals(localName, start, length, XML_ASSOCIATION_SET)) {
			this.associationSetHandler
					.setEntityContainer(this.entityContainer);
			this.associationSetHandler.newAssociationSet();

			this.xmlHandlers.push(this.associationSetHandler);
		} else if (equals(localName, start, length, XML_FUNCTION_IMPORT)) {
			this.functionImportHandler.setEntityContainer(this.entityContainer);
			this.functionImportHandler.newFunctionImport();

			this.xmlHandlers.push(this.functionImportHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			this.entityContainer
					.setName(new String(value, startValue, lengthValue));
			// The container joins the schema only here, so one without a Name attribute is built
			// but never registered.
			this.schema.addEntityContainer(this.entityContainer);
		} else if (equals(name, startName, lengthName,
				XML_ATTR_IS_DEFAULT_CONTAINER)) {
			// Matching is case-insensitive: "TRUE" or "True" yields true and "False" yields false.
			// Anything else, such as "1", logs a warning and falls back to false.
			if (XmlParserTools.equalsIgnoreCase(value, startValue, lengthValue,
					TRUE)) {
				this.entityContainer.setDefaultEntityContainer(true);
			} else if (XmlParserTools.equalsIgnoreCase(value, startValue,
					lengthValue, FALSE)) {
				this.entityContainer.setDefaultEntityContainer(false);
			} else {
				logger.warning("Warning! Boolean attribute for IsDefaultContainer is not known. Setting to false.");
				this.entityContainer.setDefaultEntityContainer(false);
			}

		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	@Override
	protected String elementName() {
		return XML_ENTITY_CONTAINER;
	}

}
