/*
 * Builds one AssociationSet inside an entity container. EntityContainerHandler supplies the
 * container and calls newAssociationSet before pushing this handler. The Name attribute names the
 * set, and the Association attribute stores the association's name and adds the set to the
 * container. Each nested End element is delegated to the single reused AssociationSetEndHandler,
 * and the handler pops itself when AssociationSet closes.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.AssociationSetImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.EntityContainerImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

/**
 * Parses the association set from the XML metadata document.
 * 
 * 
 */
public class AssociationSetHandler extends DefaultSchemaHandler {

	private static final String XML_END = "End";

	private static final String XML_ASSOCIATION_SET = "AssociationSet";

	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ATTR_ASSOCIATION = "Association";

	private AssociationSetEndHandler associationSetEndHandler;

	private AssociationSetImpl associationSet;
	private EntityContainerImpl entityContainer;

	public AssociationSetHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);
		this.associationSetEndHandler = new AssociationSetEndHandler(this,
				schema);
	}

	public void setEntityContainer(EntityContainerImpl entityContainer) {
		this.entityContainer = entityContainer;
	}

	public void newAssociationSet() {
		// The container must be set beforehand, because the new set is linked to whatever
		// container the field holds at this moment.
		this.associationSet = new AssociationSetImpl(this.schema);
		this.associationSet.setEntityContainer(this.entityContainer);
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_END)) {
			this.associationSetEndHandler
					.setAssociationSet(this.associationSet);
			this.associationSetEndHandler.newAssociationSetEnd();

			this.xmlHandlers.push(this.associationSetEndHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			this.associationSet.setName(new String(value, startValue,
					lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_ASSOCIATION)) {
			// Only this branch adds the set to the container, so a set lacking an Association
			// attribute is never registered. Name may arrive before or after it, since both write
			// to the same object.
			this.associationSet.setAssociationString(new String(value,
					startValue, lengthValue));
			this.entityContainer.addAssociationSet(this.associationSet);
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	@Override
	protected String elementName() {
		return XML_ASSOCIATION_SET;
	}

}
