/*
 * Fills in one end of an association set. AssociationSetHandler passes the current set and calls
 * newAssociationSetEnd before pushing this handler. The EntitySet and Role attributes of the End
 * element are then stored on that end as raw strings.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.AssociationSetEndImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.AssociationSetImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

/**
 * Parses an association set end from the XML metadata document.
 * 
 * 
 */
public class AssociationSetEndHandler extends DefaultSchemaHandler {

	private static final String XML_END = "End";

	private static final String XML_ATTR_ENTITY_SET = "EntitySet";
	private static final String XML_ATTR_ROLE = "Role";

	private AssociationSetImpl associationSet;

	private AssociationSetEndImpl associationSetEnd;

	public AssociationSetEndHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);
	}

	public void setAssociationSet(AssociationSetImpl associationSet) {
		this.associationSet = associationSet;
	}

	/**
	 * Must follow setAssociationSet. The new end is added to the set and linked back to it,
	 * replacing the end held from any earlier End element.
	 */
	public void newAssociationSetEnd() {
		this.associationSetEnd = new AssociationSetEndImpl(this.schema);
		this.associationSet.addEnd(this.associationSetEnd);
		this.associationSetEnd.setAssociationSet(this.associationSet);
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {

		if (equals(name, startName, lengthName, XML_ATTR_ENTITY_SET)) {
			this.associationSetEnd.setEntitySetString(new String(value,
					startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_ROLE)) {
			this.associationSetEnd.setRoleName(new String(value, startValue,
					lengthValue));
		} else {
			// Any other attribute reaches the default, which forwards only when a different
			// handler is on top, so here it is dropped.
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}

	}

	@Override
	protected String elementName() {
		return XML_END;
	}
}
