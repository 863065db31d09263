/*
 * Collects the text of a workspace title element and writes it to the workspace last given through
 * setWorkspace.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceImpl;

public class WorkspaceTitleHandler extends DefaultServiceDocumentHandler {

    private static final String XML_WORKSPACE_TITLE = "title";

    private WorkspaceImpl workspace;

    /**
     * Reused for every title this handler sees; setWorkspace empties it.
     */
    private final StringBuilder title = new StringBuilder();

    public WorkspaceTitleHandler(AbstractMetadataHandler parent, ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
    }

    public void setWorkspace (WorkspaceImpl workspace) {
        this.workspace = workspace;
        // Without this reset, a second workspace's title would start with the text of the first
        // one, for example "AB" followed by "C" giving "ABC".
        title.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Each characters call appends to the collected text, so a title delivered in several chunks
        // is kept whole.
        title.append(ch, start, length);
        // The title is rewritten after every chunk, so the workspace holds all the text received
        // so far even before the element ends.
        workspace.setTitle(title.toString());
    }

    @Override
    protected String elementName() {
        return XML_WORKSPACE_TITLE;
    }
}
