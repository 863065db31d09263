/*
 * Base for service document handlers; it shares the parent's handler stack and holds the
 * ServiceDocumentImpl that subclasses can reach.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;

/**
 * Implements default handlers for Service Document XML parser.
 * 
 * 
 */
public abstract class DefaultServiceDocumentHandler extends
		DefaultMetadataHandler {

	protected ServiceDocumentImpl serviceDocument;

	public DefaultServiceDocumentHandler(AbstractMetadataHandler parent,
			ServiceDocumentImpl serviceDocument) {
		super(parent);

		this.serviceDocument = serviceDocument;
	}

}
