package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;

/**
 * OData Media Link Entry marshaller. 
 */
public class ODataMediaLinkEntryMarshaller extends ODataEntryMarshaller {
    
    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = -696541362118406402L;
    
    /**
     * The content type attribute is written as a literal "type" here rather than through
     * TYPE_ATTR.
     */
    private static final String SRC_ATTR = "src";

    /**
     * Class constructor: simply forwards the call to the super class.
     */
    public ODataMediaLinkEntryMarshaller(Schema schema, ServiceDocument serviceDocument) throws ODataParserException {
        super(schema, serviceDocument);
    }
    
    /**
     * Class constructor needed by sub-marshallers: forwards the call to the super class. 
     * @param parent 
     *      Reference to the parent marshaller. 
     */
    public ODataMediaLinkEntryMarshaller(AbstractODataMarshaller<?> parent) {
        super(parent);
    }
    
    /**
     * Marshals an empty content element that refers to the media resource, 
     * followed by the entry properties outside of the content element.
     * @param entry	
     * 		In-memory representation of the entry to be marshalled.
     */
    @Override
    protected void marshalEntryContent(ODataEntryImpl entry) 
    throws ODataParserException {
        String mimeType = entry.getMediaResourceMimeType();
        String mediaResourceURI = entry.getMediaResourceURI();
        // Missing mime type or URI simply leaves that attribute off, and an empty content element
        // is still written.
        if (mimeType != null) 
            addAttribute("type", mimeType);
        if (mediaResourceURI != null) 
            addAttribute(SRC_ATTR, mediaResourceURI);
        startElement(ATOM_CONTENT_ELEMENT);
        clearAttributes();
        // The content element is closed before the properties, so m:properties follows it as a
        // sibling, as media link entries require.
        endElement(ATOM_CONTENT_ELEMENT);
        marshalProperties(entry);
    }

}
