/*
 * Builds one ODataEntryImpl per Atom entry and dispatches its child elements. newEntry() must be
 * called before the handler is pushed. It creates the entry and, inside a collection, types the
 * entry from the collection and appends it; with no collection it uses the type hint instead. For
 * id, title, category, link, content and properties start tags, the matching reusable child
 * handler is bound to the current entry and pushed on the shared stack.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

public class ODataEntryHandler extends DefaultODataHandler {

	private static final String XML_ATOM_ID = "id";
	private static final String XML_ATOM_TITLE = "title";
	private static final String XML_ATOM_CATEGORY = "category";
	private static final String XML_ATOM_LINK = "link";
	private static final String XML_ATOM_CONTENT = "content";
	private static final String XML_ATOM_ENTRY = "entry";
	private static final String XML_META_PROPERTIES = "properties";

	/**
	 * Null when parsing a standalone entry; newEntry() then falls back to targetEntryTypeHint.
	 */
	private ODataCollectionImpl oDataCollection;
	private ODataEntryImpl oDataEntry;

	private ODataEntryIDHandler oDataEntryIdHandler = new ODataEntryIDHandler(this);
	private ODataEntryTitleHandler oDataEntryTitleHandler = new ODataEntryTitleHandler(this);
	private ODataEntryCategoryHandler oDataEntryCategoryHandler = new ODataEntryCategoryHandler(
			this);
	private ODataEntryLinkHandler oDataEntryLinkHandler = new ODataEntryLinkHandler(this);

	private ODataPropertyHandler oDataPropertyHandler = new ODataPropertyHandler(this);
	private ODataContentHandler oDataContentHandler = new ODataContentHandler(this);

	private EntityType targetEntryTypeHint;

	public ODataEntryHandler(AbstractODataHandler parent, EntityType targetEntryTypeHint) {
		super(parent);
		this.targetEntryTypeHint = targetEntryTypeHint;
	}

	public void setODataCollection(ODataCollectionImpl oDataCollection) {
		this.oDataCollection = oDataCollection;
	}

	public void newEntry() {
		oDataEntry = new ODataEntryImpl();
		if (oDataCollection != null) {
			// The type is read when the entry starts. For example, a feed whose self link resolved
			// a type before the first <entry> passes that type on, and a later category element
			// can still replace it.
			oDataEntry.setEntityType(oDataCollection.getEntriesType());
			oDataCollection.addODataEntry(oDataEntry, false);
		} else {
			oDataEntry.setEntityType(targetEntryTypeHint);
		}
	}

	/**
	 * Returns the entry from the latest newEntry() call; earlier entries of a feed are reachable
	 * only through the collection.
	 */
	public ODataEntry getODataEntry() {
		return oDataEntry;
	}

	@Override
	public void startElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, XML_ATOM_ID)) {
			oDataEntryIdHandler.setODataEntry(oDataEntry);
			xmlHandlers.push(oDataEntryIdHandler);
		} else if (equals(localName, start, length, XML_ATOM_TITLE)) {
			oDataEntryTitleHandler.setODataEntry(oDataEntry);
			xmlHandlers.push(oDataEntryTitleHandler);
		} else if (equals(localName, start, length, XML_ATOM_CATEGORY)) {
			oDataEntryCategoryHandler.setODataEntry(oDataEntry);
			xmlHandlers.push(oDataEntryCategoryHandler);
		} else if (equals(localName, start, length, XML_ATOM_LINK)) {
			oDataEntryLinkHandler.setODataEntry(oDataEntry);
			oDataEntryLinkHandler.newLink();
			xmlHandlers.push(oDataEntryLinkHandler);
		} else if (equals(localName, start, length, XML_ATOM_CONTENT)) {
			oDataContentHandler.setODataEntry(oDataEntry);
			xmlHandlers.push(oDataContentHandler);
		} else if (equals(localName, start, length, XML_META_PROPERTIES)) {
			oDataPropertyHandler.setODataEntry(oDataEntry);
			xmlHandlers.push(oDataPropertyHandler);
		} else {
			super.startElement(localName, start, length);
		}
	}

	@Override
	protected String elementName() {
		return XML_ATOM_ENTRY;
	}

}
