/*
 * Handles an entry's Atom content element. Its type and src attributes become the entry's media
 * resource MIME type and URI. A nested properties element is handed to a property handler bound to
 * the same entry. Attributes reach this handler because the entry handler pushes it on the start
 * tag and then forwards attribute events to the top of the stack.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;

public class ODataContentHandler extends DefaultODataHandler {

	private static final String XML_ATOM_CONTENT = "content";
	private static final String XML_ATTR_SRC = "src";
	private static final String XML_ATTR_TYPE = "type";

	private static final String XML_META_PROPERTIES = "properties";

	private ODataEntryImpl entry;

	private ODataPropertyHandler oDataPropertyHandler = new ODataPropertyHandler(this);

	public ODataContentHandler(AbstractODataHandler parent) {
		super(parent);
	}

	public void setODataEntry(ODataEntryImpl entry) {
		this.entry = entry;
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_META_PROPERTIES)) {
			oDataPropertyHandler.setODataEntry(entry);
			xmlHandlers.push(oDataPropertyHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName, char[] value, int startValue,
			int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_TYPE)) {
			entry.setMediaResourceMimeType(new String(value, startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_SRC)) {
			entry.setMediaResourceURI(new String(value, startValue, lengthValue));
		} else {
			// Other attributes fall to the base class, which drops them while this handler is on
			// top.
			super.attribute(name, startName, lengthName, value, startValue, lengthValue);
		}
	}

	@Override
	protected String elementName() {
		return XML_ATOM_CONTENT;
	}

}
