package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

/**
 * Implements the default schema handler for OData metadata XML documents.
 * 
 */
public abstract class DefaultSchemaHandler extends DefaultMetadataHandler {

	/**
	 * Schema that parsed objects are attached to; the same instance is shared with child handlers.
	 */
	protected SchemaImpl schema;

	public DefaultSchemaHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent);
		this.schema = schema;
	}

}
