/*
 * Pushed for an entry's id element. Each characters call passes just that chunk to the entry's
 * setId, with no buffering, and elementName() returns "id" for the base class's closing-tag check.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;

public class ODataEntryIDHandler extends DefaultODataHandler {

	private static final String XML_ATOM_ID = "id";
	
	private ODataEntryImpl entry;
	
	public ODataEntryIDHandler(AbstractODataHandler parent) {
		super(parent);
	}
	
	public void setODataEntry(ODataEntryImpl entry) {
		this.entry = entry;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		entry.setId(new String(ch, start, length));
	}
	
	@Override
	protected String elementName() {
		return XML_ATOM_ID;
	}
}
