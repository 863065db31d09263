/*
 * Builds an ODataCollectionImpl from an Atom feed. Child handlers for id, title, link and entry
 * are created once and reused. On each matching start tag the current collection is handed to the
 * child, and the child is pushed on the shared stack so later events for that element reach it
 * through the base class forwarding. newCollection() must run before the first child is pushed,
 * since each child gets the oDataCollection reference as it stands at push time. The entity type
 * hint seeds both the collection and the entry handler.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

import java.util.logging.Logger;

public class ODataCollectionHandler extends DefaultODataHandler {

	private static final Logger logger = Logger
			.getLogger(ODataCollectionHandler.class.getName());

	private static final String XML_ATOM_FEED = "feed";
	private static final String XML_ATOM_TITLE = "title";
	private static final String XML_ATOM_ID = "id";
	private static final String XML_ATOM_LINK = "link";
	private static final String XML_ATOM_ENTRY = "entry";

	private ODataCollectionImpl oDataCollection;

	/**
	 * Shared by every id, title and link element in the feed; each push rebinds the handler to the
	 * current collection.
	 */
	private ODataCollectionIDHandler oDataCollectionIdHandler = new ODataCollectionIDHandler(
			this);
	private ODataCollectionTitleHandler oDataCollectionTitleHandler = new ODataCollectionTitleHandler(
			this);
	private ODataCollectionLinkHandler oDataCollectionLinkHandler = new ODataCollectionLinkHandler(
			this);
	private ODataEntryHandler oDataEntryHandler;
	private EntityType targetEntryTypeHint;

	public ODataCollectionHandler(AbstractODataHandler parent,
			EntityType targetEntryTypeHint) {
		super(parent);
		// One entry handler serves every entry of the feed; newEntry() gives it a fresh entry
		// object for each <entry>.
		this.oDataEntryHandler = new ODataEntryHandler(this, targetEntryTypeHint);
		this.targetEntryTypeHint = targetEntryTypeHint;
	}
	
	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_ATOM_ID)) {
			logger.fine("Processing <atom:id> in collection.");
			oDataCollectionIdHandler.setODataCollection(oDataCollection);
			xmlHandlers.push(oDataCollectionIdHandler);

		} else if (equals(localName, start, length, XML_ATOM_TITLE)) {
			logger.fine("Processing <atom:title> in collection.");
			oDataCollectionTitleHandler.setODataCollection(oDataCollection);
			xmlHandlers.push(oDataCollectionTitleHandler);

		} else if (equals(localName, start, length, XML_ATOM_LINK)) {
			logger.fine("Processing <atom:link> in collection.");
			oDataCollectionLinkHandler.setODataCollection(oDataCollection);
			// newLink() runs after setODataCollection because the link handler adds the new link
			// to that collection.
			oDataCollectionLinkHandler.newLink();
			xmlHandlers.push(oDataCollectionLinkHandler);

		} else if (equals(localName, start, length, XML_ATOM_ENTRY)) {
			logger.fine("Processing <atom:entry> in collection."); 
			oDataEntryHandler.setODataCollection(oDataCollection);
			// The entry handler appends each new entry to this collection and types it from the
			// collection's current entries type.
			oDataEntryHandler.newEntry();
			xmlHandlers.push(oDataEntryHandler);

		} else {
			// Other elements go to the base class, which forwards them only if another handler is
			// on top.
			super.startElement(localName, start, length);
		}
	}

	public void newCollection() {
		oDataCollection = new ODataCollectionImpl(targetEntryTypeHint);
	}

	public ODataCollection getODataCollection() {
		return oDataCollection;
	}

	@Override
	protected String elementName() {
		return XML_ATOM_FEED;
	}

}
