/*
 * Handles an m:inline element by dispatching its child: an Atom feed goes to a collection handler
 * and an Atom entry to an entry handler, each reset before being pushed onto xmlHandlers. The
 * enclosing link handler later reads the result through getODataCollection or getODataEntry,
 * choosing between them with hasProcessedSinlgeEntry. Both child handlers are built once in the
 * constructor with the same expected entity type.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

import java.util.logging.Logger;

/**
 * The {@link ODataInlineHandler} processes the element that reads:
 * 
 * <pre>
 * &lt;m:inline&gt;
 * </pre>
 * 
 * {@link #startElement(char[], int, int)} pushes the handler for the contained expanded feed or
 * expanded entry.
 * 
 */
public class ODataInlineHandler extends DefaultODataHandler {

    private static final String XML_ATOM_ENTRY = "entry";

    private static final String XML_ATOM_FEED = "feed";

    private static final String XML_META_INLINE = "inline";

    private static final Logger logger = Logger.getLogger(ODataInlineHandler.class.getName());

    private final ODataCollectionHandler oDataCollectionHandler;

    /**
     * Records which child kind was seen last; it starts false, so if neither a feed nor an entry
     * appears, hasProcessedSinlgeEntry reports true.
     */
    private boolean hasProcessedCollection;

    private final ODataEntryHandler oDataEntryHandler;

    /**
     * @param parent The parent handler for this {@link ODataInlineHandler} object.
     * @param targetEntityTypeHint Fully qualified name of the expected entity type, or null.
     */
    public ODataInlineHandler(AbstractODataHandler parent, String targetEntityTypeHint) {
        super(parent);
        // The hint is resolved through metadata once; a null hint leaves both child handlers with
        // a null expected type.
        EntityType expectedEntityType = null;
        if (targetEntityTypeHint != null) {
            expectedEntityType = metadata.getEntityType(targetEntityTypeHint);
        }
        oDataCollectionHandler = new ODataCollectionHandler(this, expectedEntityType);
        oDataEntryHandler = new ODataEntryHandler(this, expectedEntityType);
    }

    @Override
    public void startElement(char[] localName, int start, int length) {
        if (equals(localName, start, length, XML_ATOM_FEED)) {
            logger.fine("Processing <atom:feed>.");
            oDataCollectionHandler.newCollection();
            xmlHandlers.push(oDataCollectionHandler);
            // If an inline element held both kinds, the later one decides which result the link
            // handler reads.
            hasProcessedCollection = true;
        } else if (equals(localName, start, length, XML_ATOM_ENTRY)) {
            logger.fine("Processing <atom:entry>.");
            oDataEntryHandler.newEntry();
            xmlHandlers.push(oDataEntryHandler);
            hasProcessedCollection = false;
        } else {
            super.startElement(localName, start, length);
        }
    }

    @Override
    protected String elementName() {
        return XML_META_INLINE;
    }

    public ODataEntry getODataEntry() {
        return oDataEntryHandler.getODataEntry();
    }

    public ODataCollection getODataCollection() {
        return oDataCollectionHandler.getODataCollection();
    }

    public boolean hasProcessedCollection() {
        return hasProcessedCollection;
    }

    /**
     * Always the negation of hasProcessedCollection, so exactly one of the two results is treated
     * as current.
     */
    public boolean hasProcessedSinlgeEntry() {
        return !hasProcessedCollection;
    }

}
