/*
 * Entry handler that owns a fresh stack and, instead of popping on end tags, forwards each one to
 * the handler on top.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

/**
 * Implements the default root XML metadata handler.
 * 
 */
public class DefaultRootMetadataHandler extends DefaultMetadataHandler {

	@Override
	protected String elementName() {
		return null;
	}

	@Override
	public void endElement(char[] localName, int start, int length) {
		if (!this.xmlHandlers.isEmpty())
			this.xmlHandlers.peek().endElement(localName, start, length);
	}

}
