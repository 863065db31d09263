/*
 * Fills one collection object per collection element of a workspace. The parent handler calls
 * setWorkspace and then newCollection, which creates the collection, attaches it to the workspace
 * and links the workspace back to it. The href attribute is written to that collection. The title
 * and member-title child elements go to two child handlers that are created once and reused; each
 * is given the current collection and pushed onto the shared handler stack.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceCollectionImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.WorkspaceImpl;

public class WorkspaceCollectionHandler extends DefaultServiceDocumentHandler {

    private static final String XML_WORKSPACE_COLLECTION = "collection";
    private static final String XML_ATTR_HREF = "href";
    private static final String XML_TITLE = "title";
    private static final String XML_MEMBER_TITLE = "member-title";

    private WorkspaceImpl workspace;
    /**
     * Replaced by each newCollection call; the attribute and child handling always writes to the
     * most recent one.
     */
    private WorkspaceCollectionImpl collection;
    private WorkspaceCollectionTitleHandler titleHandler;
    private WorkspaceCollectionMemberTitleHandler memberTitleHandler;

    public WorkspaceCollectionHandler(AbstractMetadataHandler parent,
            ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
        // Both child handlers get this handler as parent and are reused for every collection, so
        // they must be re-pointed at the current collection on each start tag.
        titleHandler = new WorkspaceCollectionTitleHandler(this, serviceDocument);
        memberTitleHandler = new WorkspaceCollectionMemberTitleHandler(this, serviceDocument);
    }

    public void setWorkspace (WorkspaceImpl workspace) {
        this.workspace = workspace;
    }

    /**
     * setWorkspace must run first; with no workspace, addCollection is called on null.
     */
    public void newCollection () {
        collection = new WorkspaceCollectionImpl(serviceDocument);
        workspace.addCollection(collection);
        collection.setWorkspace(workspace);
    }

    @Override
    public void startElement(char[] localName, int start, int length) {

        if (equals(localName, start, length, XML_TITLE)) {
            // The collection is set before the push so that the title text reaches the current
            // collection, not one from an earlier element.
            titleHandler.setCollection(collection);
            xmlHandlers.push(titleHandler);
        } else if (equals(localName, start, length, XML_MEMBER_TITLE)) {
            memberTitleHandler.setCollection(collection);
            xmlHandlers.push(memberTitleHandler);
        } else {
            super.startElement(localName, start, length);
        }
    }

    @Override
    public void attribute(char[] name, int startName, int lengthName, char[] value,
            int startValue, int lengthValue) {

        if (equals(name, startName, lengthName, XML_ATTR_HREF)) {
            // Depends on newCollection having run for this element; otherwise the href would be
            // written to the previous collection or to null.
            collection.setHref(new String(value, startValue, lengthValue));
        } else {
            super.attribute(name, startName, lengthName, value, startValue, lengthValue);
        }
    }

    @Override
    protected String elementName() {
        return XML_WORKSPACE_COLLECTION;
    }
}
