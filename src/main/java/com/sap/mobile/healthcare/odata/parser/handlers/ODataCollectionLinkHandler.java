/*
 * Records each feed-level link in the collection. When a link's rel is "self", its href is used to
 * resolve the collection's entries type from the schema. newLink() adds the link object prepared
 * by the superclass to the collection, so the collection must be set first.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

public class ODataCollectionLinkHandler extends ODataLinkHandler {

	private static final String SELF = "self";

	private ODataCollectionImpl collection;

	public ODataCollectionLinkHandler(AbstractODataHandler parent) {
		super(parent);
	}

	public void setODataCollection(ODataCollectionImpl oDataCollection) {
		this.collection = oDataCollection;
	}

	@Override
	public void newLink() {
		super.newLink();
		collection.addLink(linkImpl);
	}

	@Override
	public void endElement(char[] localName, int start, int length) {
		if (equals(localName, start, length, elementName())) {
			super.endElement(localName, start, length);
			// SELF.equals(relValue) is false for a null rel, so links without a rel are skipped.
			String relValue = linkImpl.getRel();
			if (SELF.equals(relValue)) {
				String collectionType = linkImpl.getHref();
				EntityType entriesType;
				// An entries type already on the collection wins; the schema lookup by href only
				// fills a missing one. Entries started before this link keep the type they
				// received in newEntry().
				if (collection.getEntriesType() != null) {
					entriesType = collection.getEntriesType();
				} else {
					entriesType = metadata.getEntitySetEntriesType(collectionType);
				}
				collection.setEntriesType(entriesType);
			}
		}
	}
}
