/*
 * Handles the title element inside a workspace collection by writing its text to the collection
 * last given through setCollection.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceCollectionImpl;

public class WorkspaceCollectionTitleHandler extends DefaultServiceDocumentHandler {

    private static final String XML_TITLE = "title";

    private WorkspaceCollectionImpl collection;

    public WorkspaceCollectionTitleHandler(AbstractMetadataHandler parent,
            ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
    }

    public void setCollection (WorkspaceCollectionImpl collection) {
        this.collection = collection;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Each call replaces the title with just this chunk; a null collection here means
        // setCollection was not called first.
        collection.setTitle(new String(ch, start, length));
    }

    @Override
    protected String elementName() {
        return XML_TITLE;
    }
}
