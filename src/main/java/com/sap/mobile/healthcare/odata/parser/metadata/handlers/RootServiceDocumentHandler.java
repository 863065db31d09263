/*
 * Top-level handler for a service document. It owns one ServiceDocumentImpl, shares it with the
 * service and workspace handlers, and returns it from getServiceDocument. A service start tag
 * pushes the service handler. Each workspace start tag first starts a new workspace and then
 * pushes the workspace handler, and other elements go to the parent class.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;

public class RootServiceDocumentHandler extends DefaultRootMetadataHandler {
	
	private static final String XML_SERVICE = "service";
	private static final String XML_WORKSPACE = "workspace";
	
	private ServiceDocumentImpl serviceDocument;
	private ServiceElementHandler serviceElementHandler;
	private WorkspaceHandler workspaceHandler;
	
	public RootServiceDocumentHandler() {
		serviceDocument = new ServiceDocumentImpl();
		serviceElementHandler = new ServiceElementHandler(this, serviceDocument);
		workspaceHandler = new WorkspaceHandler(this, serviceDocument);
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		// Element names are matched exactly and in lowercase.
		if (equals(localName, start, length, XML_SERVICE)) {
			xmlHandlers.push(serviceElementHandler);
		} else if (equals(localName, start, length, XML_WORKSPACE)) {
			workspaceHandler.newWorkspace();
			xmlHandlers.push(workspaceHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}
	
	/**
	 * Returns the service document
	 * @return the service document
	 */
	public ServiceDocument getServiceDocument() {
		return serviceDocument;
	}

}
