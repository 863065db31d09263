/*
 * Base for the nested handlers. A handler that is not the top of the shared stack forwards
 * character, attribute-start, attribute and start-element events to whichever handler is on top.
 * It drops those events when it is the top itself or the stack is empty. Subclasses override the
 * events they consume and call super for the rest.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.xml.XmlParserTools;

public abstract class DefaultODataHandler extends AbstractODataHandler {

	public DefaultODataHandler(Schema schema) {
		super(schema);
	}

	public DefaultODataHandler(AbstractODataHandler parent) {
		super(parent);
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!xmlHandlers.isEmpty() && xmlHandlers.peek() != this)
			xmlHandlers.peek().characters(ch, start, length);
	}

	@Override
	public boolean startAttribute(char[] ch, int start, int length) {
		// With no other handler to delegate to, the attribute start is answered with false.
		return (xmlHandlers.isEmpty() || xmlHandlers.peek() == this) ? false
				: xmlHandlers.peek().startAttribute(ch, start, length);
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (!xmlHandlers.isEmpty() && xmlHandlers.peek() != this)
			xmlHandlers.peek().attribute(name, startName, lengthName, value,
					startValue, lengthValue);
	}

	@Override
	public void endAttributes() {
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		if (!xmlHandlers.isEmpty() && xmlHandlers.peek() != this)
			xmlHandlers.peek().startElement(localName, start, length);
	}

	@Override
	public void endElement(char[] localName, int start, int length) {
		// Closing tags are not forwarded. The handler that receives one pops the top of the shared
		// stack when the name equals its own elementName(), for example </entry> for the entry
		// handler.
		if (equals(localName, start, length, elementName()))
			xmlHandlers.pop();
	}

	protected boolean equals(char[] localName, int start, int length,
			String xmlName) {
		return XmlParserTools.equals(localName, start, length, xmlName);
	}

	protected abstract String elementName();
}
