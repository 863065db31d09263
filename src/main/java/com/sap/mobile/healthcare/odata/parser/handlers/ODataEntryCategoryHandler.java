/*
 * Sets an entry's entity type from the term attribute of its category element, replacing the type
 * assigned when the entry was created. The term is passed to the schema as a raw character range,
 * without building a String. Other attributes are ignored and not forwarded.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

public class ODataEntryCategoryHandler extends DefaultODataHandler {

	private static final String XML_ATOM_CATEGORY = "category";
	private static final String XML_ATOM_ATTR_TERM = "term";
	
	private ODataEntryImpl entry;

	public ODataEntryCategoryHandler(AbstractODataHandler parent) {
		super(parent);
	}
	
	public void setODataEntry(ODataEntryImpl oDataEntry) {
		this.entry = oDataEntry;
	}
	
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATOM_ATTR_TERM)) {
			EntityType entryEntityType = metadata.getEntityType(value, startValue, lengthValue);
			entry.setEntityType(entryEntityType);
		}
	}
	
	@Override
	protected String elementName() {
		return XML_ATOM_CATEGORY;
	}
}
