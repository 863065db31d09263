/*
 * Holds the state all OData handlers share. A root handler built from a Schema creates a new
 * handler stack, and every handler built from a parent reuses that parent's stack and schema, so
 * one tree of handlers pushes and pops a single stack.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.xml.XmlContentHandler;

import java.util.Stack;

public abstract class AbstractODataHandler
		implements
			XmlContentHandler {

	protected final Schema metadata;
	protected final Stack<AbstractODataHandler> xmlHandlers;

	public AbstractODataHandler(Schema metadata) {
		this.metadata = metadata;
		this.xmlHandlers = new Stack<AbstractODataHandler>();
	}

	public AbstractODataHandler(AbstractODataHandler parent) {
		this.xmlHandlers = parent.xmlHandlers;
		this.metadata = parent.metadata;
	}
}
