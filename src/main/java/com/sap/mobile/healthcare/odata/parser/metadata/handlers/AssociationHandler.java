/*
 * Builds one Association from its element. newAssociation creates the object, the Name attribute
 * names it and registers it with the schema, and each nested End element gets the single reused
 * AssociationEndHandler prepared and pushed.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.AssociationImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

/**
 * Represents an association handler for an OData metadata XML parser.
 * 
 */
public class AssociationHandler extends DefaultSchemaHandler {

	private static final String XML_ASSOCIATION = "Association";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_END = "End";

	private AssociationEndHandler associationEndHandler;

	private AssociationImpl association;

	public AssociationHandler(AbstractMetadataHandler parent, SchemaImpl schema) {
		super(parent, schema);
		// This handler is built with parent rather than this, but it still uses the same stack,
		// because each handler takes its parent's stack reference.
		this.associationEndHandler = new AssociationEndHandler(parent, schema);
	}

	public void newAssociation() {
		this.association = new AssociationImpl(this.schema);
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_END)) {
			this.associationEndHandler.setAssociation(this.association);
			this.associationEndHandler.newAssociationEnd();

			this.xmlHandlers.push(this.associationEndHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		// The association reaches the schema only through this branch, so an Association element
		// without a Name attribute is built but never added.
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			this.association.setName(new String(value, startValue, lengthValue));
			this.schema.addAssocation(this.association);
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	@Override
	protected String elementName() {
		return XML_ASSOCIATION;
	}

}
