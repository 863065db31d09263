/*
 * Handles the member-title element inside a workspace collection by writing its text to the
 * collection last given through setCollection.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceCollectionImpl;

public class WorkspaceCollectionMemberTitleHandler extends DefaultServiceDocumentHandler {

    private static final String XML_MEMBER_TITLE = "member-title";

    private WorkspaceCollectionImpl collection;

    public WorkspaceCollectionMemberTitleHandler(AbstractMetadataHandler parent,
            ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
    }

    public void setCollection (WorkspaceCollectionImpl collection) {
        this.collection = collection;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Each call overwrites the member title with only this chunk of text; setCollection must
        // have run before the first call.
        collection.setMemberTitle(new String(ch, start, length));
    }

    @Override
    protected String elementName() {
        return XML_MEMBER_TITLE;
    }
}
