package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceImpl;

public class WorkspaceTitleHandler extends DefaultServiceDocumentHandler {

    private static final String XML_WORKSPACE_TITLE = "title";

    private WorkspaceImpl workspace;

    public WorkspaceTitleHandler(AbstractMetadataHandler parent, ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
    }

    /**
     * Set by the parent workspace handler before this handler is pushed.
     */
    public void setWorkspace (WorkspaceImpl workspace) {
        this.workspace = workspace;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Each characters call overwrites the title, so a title delivered in several chunks keeps
        // only the last chunk.
        workspace.setTitle(new String(ch, start, length));
    }

    @Override
    protected String elementName() {
        return XML_WORKSPACE_TITLE;
    }
}
