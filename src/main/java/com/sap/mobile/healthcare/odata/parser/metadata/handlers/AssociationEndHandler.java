/*
 * Fills in one association end from the attributes of an End element inside an Association. The
 * owning handler calls setAssociation and newAssociationEnd, then pushes this handler, so the
 * attributes that follow land on the freshly created end. The handler pops itself when End closes.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.Cardinality;
import com.sap.mobile.healthcare.odata.metadata.impl.AssociationEndImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.AssociationImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

/**
 * Parses association end metadata from an OData metadata XML document.
 * 
 */
public class AssociationEndHandler extends DefaultSchemaHandler {

	private static final String XML_END = "End";

	private static final String XML_ATTR_ROLE = "Role";
	private static final String XML_ATTR_TYPE = "Type";
	private static final String XML_ATTR_MULTIPLICITY = "Multiplicity";

	private AssociationImpl association;

	private AssociationEndImpl associationEnd;

	public AssociationEndHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);

	}

	public void setAssociation(AssociationImpl association) {
		this.association = association;
	}

	/**
	 * Requires setAssociation first. The new end is added to the association and pointed back at
	 * it, and it replaces the end this reused handler held before.
	 */
	public void newAssociationEnd() {
		this.associationEnd = new AssociationEndImpl(this.schema);

		this.association.addEnd(this.associationEnd);
		this.associationEnd.setAssociation(this.association);
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {

		// Type and Role are kept as raw strings, and Multiplicity is parsed by
		// Cardinality.fromCharArray. Other attributes go to the default, which drops them while
		// this handler is on top.
		if (equals(name, startName, lengthName, XML_ATTR_TYPE)) {
			this.associationEnd.setEntityTypeString(new String(value,
					startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_MULTIPLICITY)) {
			this.associationEnd.setMultiplicity(Cardinality.fromCharArray(
					value, startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_ROLE)) {
			this.associationEnd.setRoleName(new String(value, startValue,
					lengthValue));
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}

	}

	@Override
	protected String elementName() {
		return XML_END;
	}

}
