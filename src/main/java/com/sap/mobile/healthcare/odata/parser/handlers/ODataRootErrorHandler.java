/*
 * Root handler for an error response: while its handler stack is empty it waits for an error
 * element, then resets its single ODataErrorHandler, pushes it and hands it that first start tag
 * so later events reach it through the stack. End tags seen before then are dropped, and
 * getODataError returns what the error handler collected.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.ODataError;
import com.sap.mobile.healthcare.odata.metadata.Schema;

public class ODataRootErrorHandler extends DefaultODataHandler {
	
	private static final String XML_META_ERROR = "error";
	
	private final ODataErrorHandler errorHandler = new ODataErrorHandler(this);
	
	public ODataRootErrorHandler()
	{
		// The cast picks the Schema constructor, since a bare null would also match the
		// constructor taking a parent handler.
		super((Schema)null);
	}
	
	@Override
	protected String elementName() {
		return null;
	}
	
	public ODataError getODataError()
	{
		return errorHandler.getError();
	}
	
	@Override
	public void startElement(char[] localName, int start, int length)
	{
		if(!xmlHandlers.isEmpty())
			super.startElement(localName, start, length);
		else if(equals(localName, start, length, XML_META_ERROR))
		{
			errorHandler.newError();
			xmlHandlers.push(errorHandler);
			errorHandler.startElement(localName, start, length);
		}else 
			super.startElement(localName, start, length);
	}

	@Override
	public void endElement(char[] localName, int start, int length)
	{
		if(!xmlHandlers.isEmpty())
			xmlHandlers.peek().endElement(localName, start, length);
	}

}
