package com.sap.mobile.healthcare.foundation.impl.odata.requests;

import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;

public abstract class ODataRequest<T> extends BaseRequest<T> {
	private static final long serialVersionUID = -4290636546900838181L;

	/**
	 * Literal OData system query option names and link relations used as query and link keys by
	 * subclasses.
	 */
	static final protected String EDIT = "edit";
	static final protected String SKIP = "$skip";
	static final protected String TOP = "$top";
	static final protected String SELECT = "$select";
	static final protected String EXPAND = "$expand";
	static final protected String ORDER_BY = "$orderby";
	static final protected String FILTER = "$filter";
	static final protected String SELF = "self";

	/** The schema. */
	protected Schema schema;

	/** The service document. */
	protected ServiceDocument serviceDocument;

	/**
	 * Cap for logged payloads: 200 * 1024 = 204800 characters.
	 */
	private static final int MAX_PAYLOAD_LOG_LENGTH = 200 * 1024; // 200 KB

	/**
	 * Instantiates a new oData request impl.
	 * 
	 * @param schema
	 *            the schema
	 * @param serviceDocument
	 *            the service document
	 * @param serviceUri
	 *            the service URI
	 * @param clientId
	 *            the client id or <code>null</code>
	 */
	public ODataRequest(Schema schema, ServiceDocument serviceDocument,
			String serviceUri, String clientId) {
		super(serviceUri, clientId);
		this.schema = schema;
		this.serviceDocument = serviceDocument;
	}

	/**
	 * Shortens only text meant for logs; a null argument throws NullPointerException.
	 */
	protected String truncateString(String string) {
		if (string.length() > MAX_PAYLOAD_LOG_LENGTH) {
			return string.substring(0, MAX_PAYLOAD_LOG_LENGTH);
		} else {
			return string;
		}
	}

}
