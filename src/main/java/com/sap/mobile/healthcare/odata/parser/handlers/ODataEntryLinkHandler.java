/*
 * Fills in the links of one OData entry during parsing: each new link is added to the entry, its
 * rel value is matched against the entry's entity type to find a navigation property, and an
 * inline child is handed to an ODataInlineHandler whose results become the link's expanded entries
 * when the link closes. setODataEntry must come before newLink. handleRel must have set a
 * navigation property before an inline tag arrives, because that branch reads the property's
 * target type.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This handler processes the OData entry-related metadata in an OData response. More specifically,
 * it processes the links to and expanded entries of a {@link ODataEntry}.
 * 
 */
public class ODataEntryLinkHandler extends ODataLinkHandler {

    private static final String XML_META_INLINE = "inline";

    private ODataEntryImpl entry;

    private ODataInlineHandler inlineHandler;

    /**
     * Set by an inline start tag and cleared when the link closes, so a reused handler does not
     * copy stale expanded entries into the next link.
     */
    private boolean hasProcessedInlineEntries;

    public ODataEntryLinkHandler(AbstractODataHandler parent) {
        super(parent);
    }

    public void setODataEntry(ODataEntryImpl entry) {
        this.entry = entry;
    }

    @Override
    public void newLink() {
        // The base call swaps in a fresh linkImpl, so it must run before the link is added to the
        // entry.
        super.newLink();
        entry.addLink(this.linkImpl);
    }

    @Override
    public void startElement(char[] localName, int start, int length) {
        if (equals(localName, start, length, XML_META_INLINE)) {
            hasProcessedInlineEntries = true;
            EntityType targetEntityType = linkImpl.getNavigationProperty().getToRole().getType();
            // A target role without a type yields a null hint, and the inline handler then works
            // with no expected entity type.
            String targetEntityTypeName = targetEntityType != null ? targetEntityType.getFullyQualifiedName() : null;
            inlineHandler = new ODataInlineHandler(this, targetEntityTypeName);
            xmlHandlers.push(inlineHandler);
        } else {
            super.startElement(localName, start, length);
        }
    }

    @Override
    public void endElement(char[] localName, int start, int length) {
        // End tags of any element other than this handler's own are ignored here.
        if (equals(localName, start, length, elementName())) {
            if (!hasProcessedInlineEntries) {
                super.endElement(localName, start, length);
            } else {
                // A single inline entry is wrapped in a one-element list, so the link always
                // receives a list; a feed passes on its collection's entry list.
                if (inlineHandler.hasProcessedSinlgeEntry()) {
                    ODataEntry expandedEntry = inlineHandler.getODataEntry();
                    List<ODataEntry> expandedEntries = new ArrayList<ODataEntry>(1);
                    expandedEntries.add(expandedEntry);
                    linkImpl.setExpandedEntries(expandedEntries);
                } else {
                    List<ODataEntry> expandedEntries = inlineHandler.getODataCollection().getEntries();
                    linkImpl.setExpandedEntries(expandedEntries);
                }
                hasProcessedInlineEntries = false;
                super.endElement(localName, start, length);
            }
        }
    }

    @Override
    protected void handleRel(char[] value, int startValue, int lengthValue) {
        super.handleRel(value, startValue, lengthValue);
        EntityType entryType = entry.getEntityType();
        NavigationProperty navProperty = inferNavigationProperty(value, startValue, lengthValue, entryType);
        if (navProperty != null) {
            linkImpl.setNavigationProperty(navProperty);
        }
    }

    protected NavigationProperty inferNavigationProperty(char[] value, int startValue, int lengthValue,
            EntityType entryType) {
        NavigationProperty navProperty = null;

        int lastIndexOfSlash = lastIndexOf('/', value, startValue, lengthValue);
        int lastValidIndex = startValue + lengthValue - 1;
        // Example: "a/b/Orders" with startValue 0 and lengthValue 10 gives slash index 3 and last
        // index 9, so the lookup uses start 4 and length 6, the segment Orders; no slash, or a
        // trailing slash, leaves the result null.
        if (lastIndexOfSlash >= 0 && lastIndexOfSlash != lastValidIndex) {
            int oldStartIndex = startValue;
            int newStartIndex = lastIndexOfSlash + 1;
            int newLength = lengthValue - (newStartIndex - oldStartIndex);
            navProperty = metadata.getNavigationProperty(entryType, value, newStartIndex, newLength);
        }

        return navProperty;
    }

    /**
     * Scans backwards and returns an absolute array index, not an offset into the range, or -1 if
     * the character is absent; a zero length scans nothing.
     */
    private int lastIndexOf(char c, char[] array, int startIndex, int length) {
        int endIndex = startIndex + length - 1;
        int i = endIndex;
        while (i >= startIndex) {
            if (array[i] == c) {
                return i;
            }
            i--;
        }

        return -1;
    }

}
