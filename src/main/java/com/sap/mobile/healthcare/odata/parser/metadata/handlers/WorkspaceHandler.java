/*
 * Fills one workspace object per workspace element of a service document. newWorkspace must run
 * before the element's attributes and children, because the semantics attribute and both child
 * handlers use the workspace it creates and registers with the service document. Collection and
 * title start tags push one of two reusable child handlers onto the shared stack after pointing
 * them at the current workspace. Any other start tag or attribute goes to the default handling.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.WorkspaceSemantics;
import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceImpl;

public class WorkspaceHandler extends DefaultServiceDocumentHandler {

    private static final String XML_WORKSPACE = "workspace";
    private static final String XML_WORKSPACE_TITLE = "title";
    private static final String XML_WORKSPACE_COLLECTION = "collection";
    private static final String XML_ATTR_SEMANTICS = "semantics";

    private WorkspaceImpl workspace;
    private WorkspaceTitleHandler titleHandler;
    private WorkspaceCollectionHandler collectionHandler;

    public WorkspaceHandler(AbstractMetadataHandler parent, ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
        titleHandler = new WorkspaceTitleHandler(this, serviceDocument);
        collectionHandler = new WorkspaceCollectionHandler(this, serviceDocument);
    }

    /**
     * Each call starts a new workspace; earlier ones stay registered in the service document.
     */
    public void newWorkspace() {
        workspace = new WorkspaceImpl(serviceDocument);
        serviceDocument.addWorkspace(workspace);
    }

    @Override
    public void startElement(char[] localName, int start, int length) {

        if (equals(localName, start, length, XML_WORKSPACE_COLLECTION)) {
            // The order matters: newCollection attaches the new collection to the workspace passed
            // in just before.
            collectionHandler.setWorkspace(workspace);
            collectionHandler.newCollection();
            xmlHandlers.push(collectionHandler);
        } else if (equals(localName, start, length, XML_WORKSPACE_TITLE)) {
            // setWorkspace also clears the title handler's buffer, so the text of a previous title
            // is not carried into this one.
            titleHandler.setWorkspace(workspace);
            xmlHandlers.push(titleHandler);
        } else {
            super.startElement(localName, start, length);
        }
    }

    @Override
    public void attribute(char[] name, int startName, int lengthName, char[] value,
            int startValue, int lengthValue) {

        if (equals(name, startName, lengthName, XML_ATTR_SEMANTICS)) {
            // The raw char slice is passed on to WorkspaceSemantics without being copied to a
            // String first.
            workspace.setSemantics(WorkspaceSemantics.fromCharArray(value,
                    startValue, lengthValue));
        } else {
            super.attribute(name, startName, lengthName, value, startValue, lengthValue);
        }
    }

    @Override
    protected String elementName() {
        return XML_WORKSPACE;
    }

}
