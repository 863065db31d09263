/*
 * Pushed for a feed's title element. Each characters call passes just that chunk to the
 * collection's setTitle, with no buffering, so the collection must be bound through
 * setODataCollection before any text arrives.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;

public class ODataCollectionTitleHandler extends DefaultODataHandler {

	private static final String XML_ATOM_TITLE = "title";
	
	private ODataCollectionImpl collection;
	
	public ODataCollectionTitleHandler(AbstractODataHandler parent) {
		super(parent);
	}
	
	public void setODataCollection(ODataCollectionImpl oDataCollection) {
		this.collection = oDataCollection;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		collection.setTitle(new String(ch, start, length));
	}
	
	@Override
	protected String elementName() {
		return XML_ATOM_TITLE;
	}
}
