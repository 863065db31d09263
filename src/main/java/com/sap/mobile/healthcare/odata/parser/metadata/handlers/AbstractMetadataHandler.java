/*
 * Base for metadata handlers that holds the handler stack. The no-argument constructor creates a
 * new stack, and the parent constructor shares the parent's, so every handler in a tree uses one
 * stack.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.xml.XmlContentHandler;

import java.util.Stack;

/**
 * Represents the abstract base class for all metadata XML handlers.
 * 
 */
public abstract class AbstractMetadataHandler implements XmlContentHandler {
	protected final Stack<AbstractMetadataHandler> xmlHandlers;

	public AbstractMetadataHandler() {
		this.xmlHandlers = new Stack<AbstractMetadataHandler>();
	}

	public AbstractMetadataHandler(AbstractMetadataHandler parent) {
		this.xmlHandlers = parent.xmlHandlers;
	}

}
