/*
 * Root handler for an Atom response: the first feed or entry element pushes the one
 * ODataInlineHandler onto the handler stack and hands it that start tag, and later start and end
 * events reach it through the stack. The four getters read results straight from the inline
 * handler, so they reflect whatever it has built at the time they are called.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataCollection;
import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.metadata.Schema;

public class ODataRootHandler extends DefaultODataHandler{

	private static final String XML_ATOM_FEED = "feed";
	private static final String XML_ATOM_ENTRY = "entry";
	
	private final ODataInlineHandler inlineHandler;
	
	public ODataRootHandler(Schema metadata, String targetEntityTypeHint)
	{
		super(metadata);
		// The type hint goes only to the inline handler, whose results back both the single-entry
		// and the collection getters below.
		inlineHandler = new ODataInlineHandler(this, targetEntityTypeHint);
	}
	
	@Override
	protected String elementName() {
		return null;
	}
	
	public ODataEntry getODataEntry()
	{
		return inlineHandler.getODataEntry();
	}
	
	public ODataCollection getODataCollection()
	{
		return inlineHandler.getODataCollection();
	}
	
	public boolean hasProcessedCollection()
	{
		return inlineHandler.hasProcessedCollection();
	}
	
	public boolean hasProcessedSinlgeEntry()
	{
		return inlineHandler.hasProcessedSinlgeEntry();
	}
	
	@Override
	public void startElement(char[] localName, int start, int length)
	{
		if(!xmlHandlers.isEmpty())
			super.startElement(localName, start, length);
		else if(equals(localName, start, length, XML_ATOM_FEED))
		{
			// Feed and entry roots push the same inline handler; which kind it handled is reported
			// afterwards by hasProcessedCollection and hasProcessedSinlgeEntry.
			xmlHandlers.push(inlineHandler);
			inlineHandler.startElement(localName, start, length);
		}
		else if(equals(localName, start, length, XML_ATOM_ENTRY))
		{
			xmlHandlers.push(inlineHandler);
			inlineHandler.startElement(localName, start, length);
		}
		else
			super.startElement(localName, start, length);
	}
	
	@Override
	public void endElement(char[] localName, int start, int length)
	{
		// End tags arriving before any root element was recognised have no handler and are
		// dropped.
		if(!xmlHandlers.isEmpty())
			xmlHandlers.peek().endElement(localName, start, length);
	}
		
}
