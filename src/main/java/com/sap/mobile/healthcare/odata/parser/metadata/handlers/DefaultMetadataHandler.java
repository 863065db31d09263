/*
 * Supplies the stack-driven dispatch shared by the metadata handlers. Content, attribute and
 * start-element events are forwarded to the handler on top of the stack, while an end tag matching
 * elementName() pops the stack. Subclasses override startElement and attribute to react to their
 * own elements and fall back to these defaults otherwise.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.xml.XmlParserTools;

/**
 * Implements a default metadata XML handler.
 * 
 */
public abstract class DefaultMetadataHandler extends AbstractMetadataHandler {

	public DefaultMetadataHandler() {
		super();
	}

	public DefaultMetadataHandler(AbstractMetadataHandler parent) {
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

		// The check against this stops a handler that is itself on top from forwarding to itself
		// endlessly; in that case the event is dropped.
		if (!this.xmlHandlers.isEmpty()
				&& this.xmlHandlers.peek() != this) {
			this.xmlHandlers.peek().characters(ch, start, length);
		}

	}

	@Override
	public boolean startAttribute(char[] ch, int start, int length) {

		return (!this.xmlHandlers.isEmpty() && this.xmlHandlers.peek() != this) ? this.xmlHandlers
				.peek().startAttribute(ch, start, length) : false;
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		if (!this.xmlHandlers.isEmpty()
				&& this.xmlHandlers.peek() != this) {
			this.xmlHandlers.peek().startElement(localName, start, length);
		}
	}

	@Override
	public void endElement(char[] localName, int start, int length) {
		// Pops whatever is on top without checking that it is this handler; it relies on end tags
		// reaching the handler currently on top.
		if (equals(localName, start, length, elementName())) {
			this.xmlHandlers.pop();
		}
	}

	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (!this.xmlHandlers.isEmpty()
				&& this.xmlHandlers.peek() != this) {
			this.xmlHandlers.peek().attribute(name, startName, lengthName,
					value, startValue, lengthValue);
		}
	}

	@Override
	public void endAttributes() {
		// nothing to do
	}

	protected boolean equals(char[] localName, int start, int length,
			String xmlName) {
		return XmlParserTools.equals(localName, start, length, xmlName);
	}

	protected boolean equalsIgnoreCase(char[] localName, int start, int length,
			String xmlName) {
		return XmlParserTools.equalsIgnoreCase(localName, start, length, xmlName);
	}

	protected abstract String elementName();
}
