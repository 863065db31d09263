package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.impl.ODataLinkImpl;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;

/**
 * OData Link marshaller. 
 */
public class ODataLinkMarshaller extends AbstractODataMarshaller<ODataLinkImpl> {
    
    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = -959476385473573570L;

    /**
     * Attribute names written on link elements.
     */
    private static final String ATOM_LINK_ELEMENT = "atom:link";

    private static final String REL_ATTR = "rel";
    private static final String HREF_ATTR = "href";
    private static final String TYPE_ATTR = "type";
    private static final String TITLE_ATTR = "title";

    /**
     * Class constructor: simply forwards the call to the super class.
     */
    public ODataLinkMarshaller(AbstractODataMarshaller<?> parent) {
        super(parent);
    }
    
    /**
     * Marshals an in-memory representation of an OData link into XML. 
     * @param link 
     *      The in-memory parsed link. 
     * @throws ODataParserException 
     *      An exception has occurred during marshalling.
     */
    @Override
    public void marshal(ODataLinkImpl link) throws ODataParserException {
        // Reset attributes buffer.
        clearAttributes();
        
        // The fields are read once so the null checks and the attributes written see the same
        // values.
        String href = link.getHref();
        String rel = link.getRel();
        String type = link.getContentType();
        String title = link.getTitle();
        
        // Add link href.
        if (href == null) 
            throw new ODataParserException("Error! Trying to marshal a link with no href value. This is a violation of the Atom protocol.");
        else 
            addAttribute(HREF_ATTR, link.getHref());
        
        // Add link relationship.
        if (rel != null) 
            addAttribute(REL_ATTR, rel);

        // Add content type.
        if (type != null) 
            addAttribute(TYPE_ATTR, type);

        // Add link title.
        if (title != null) 
            addAttribute(TITLE_ATTR, title);
        
        // Start link element.
        startElement(ATOM_LINK_ELEMENT);
        
        // Reset attributes buffer.
        clearAttributes();
        
        // Marshal body
        if (link.hasInlineEntries()) {
            marshalLinkBody(link);
        }
        
        // Close the link tag.
        endElement(ATOM_LINK_ELEMENT);
        
        // Reset attributes buffer.
        clearAttributes();		
    }

    /**
     * Marshals the body of the link. Not implemented here, but overriden in subclass.
     * @param link 
     *      The in-memory parsed link. 
     * @throws ODataParserException 
     *      An exception has occurred during marshalling. 
     */
    protected void marshalLinkBody(ODataLinkImpl link) throws ODataParserException {}
    
}
