package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.ODataLink;
import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.impl.ODataLinkImpl;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;
import com.sap.mobile.healthcare.odata.parser.utils.AtomDateParser;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * OData collection marshaller. 
 */
public class ODataCollectionMarshaller extends AbstractODataMarshaller<ODataCollectionImpl> {
    
    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = 3775602534288498451L;

    /**
     * Only atom-prefixed names are used, so startDocument must have mapped the atom prefix before
     * marshal is called.
     */
    private static final String ATOM_FEED_ELEMENT = "atom:feed";
    private static final String ATOM_ID_ELEMENT = "atom:id";
    private static final String ATOM_TITLE_ELEMENT = "atom:title";
    private static final String ATOM_UPDATED_ELEMENT = "atom:updated";

    private static final String XML_BASE_ATTR = "xml:base";

    /**
     * These children are built during field initialization and share this marshaller's buffer and
     * handler, so entries and links are written inline into the feed.
     */
    private ODataCollectionLinkMarshaller linkMarshaller = new ODataCollectionLinkMarshaller(this);
    private ODataEntryMarshaller entryMarshaller = new ODataEntryMarshaller(this);
    private ODataMediaLinkEntryMarshaller mediaLinkEntryMarshaller = new ODataMediaLinkEntryMarshaller(this);

    /**
     * Class constructor: simply forwards the call to the super class.
     */
    public ODataCollectionMarshaller(Schema schema, ServiceDocument serviceDocument) 
    throws ODataParserException {
        super(schema, serviceDocument);
    }
    
    /**
     * Class constructor needed by sub-marshallers: forwards the call to the super class. 
     * @param parent 
     *      Reference to the parent marshaller. 
     */
    public ODataCollectionMarshaller(AbstractODataMarshaller<?> parent) {
        super(parent);
    }
    
    /**
     * Marshals an in-memory representation of an OData collection into XML. 
     * @param collection 
     *      The collection object. 
     * @throws ODataParserException 
     *      An exception has occurred during marshalling.
     */
    @Override
    public void marshal(ODataCollectionImpl collection) throws ODataParserException {
        // Reset attributes buffer.
        clearAttributes();
        
        // Specify the XML base URI.
        String xmlBaseUri = serviceDocument.getXmlBase();
        // The base URI is written only on the feed element; nested entries marshalled by the child
        // marshallers are not root, so they do not repeat it.
        addAttribute(XML_BASE_ATTR, xmlBaseUri);
        
        // Start feed element.
        startElement(ATOM_FEED_ELEMENT);
        
        // Reset attributes buffer.
        clearAttributes();
        
        // Add feeds collections identifier.
        startElement(ATOM_ID_ELEMENT);
        // A null id or title throws a NullPointerException inside characters.
        characters(collection.getId());
        endElement(ATOM_ID_ELEMENT);
        
        // Add feeds collection links.
        List<ODataLink> collectionLinks = collection.getLinks();
        // Links are written after the id and before the title, which keeps the Atom child order
        // this method emits.
        for (ODataLink link : collectionLinks) {
            // The cast assumes every link is an ODataLinkImpl, and any other implementation throws
            // a ClassCastException.
            linkMarshaller.marshal((ODataLinkImpl)  link);
        }
        
        // Add collections title.
        startElement(ATOM_TITLE_ELEMENT);
        characters(collection.getTitle());
        endElement(ATOM_TITLE_ELEMENT);
        
        // Add current date-time.
        startElement(ATOM_UPDATED_ELEMENT);
        // The updated stamp is the time of marshalling, not a value stored on the collection.
        Date currentDateTime = Calendar.getInstance().getTime();
        String dateString = AtomDateParser.format(currentDateTime);
        characters(dateString);
        endElement(ATOM_UPDATED_ELEMENT);
        
        // Add entries.
        List<ODataEntry> entries = collection.getEntries();
        for (ODataEntry entry : entries) {
            // Media link entries take a separate marshaller so their properties are written
            // outside the content element.
            if(entry.isMediaLinkEntry()) 
                mediaLinkEntryMarshaller.marshal((ODataEntryImpl) entry);
            else 
                entryMarshaller.marshal((ODataEntryImpl) entry);
        }
        
        // End feed element.
        endElement(ATOM_FEED_ELEMENT);
        
        // Reset attributes buffer.
        clearAttributes();
    }
    
}
