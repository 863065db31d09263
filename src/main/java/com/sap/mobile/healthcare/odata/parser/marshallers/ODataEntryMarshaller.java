package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.ODataEntryLink;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.impl.ODataLinkImpl;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;
import com.sap.mobile.healthcare.odata.parser.utils.AtomDateParser;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;
import com.sap.mobile.healthcare.odata.properties.impl.AbstractODataPropertyImpl;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * OData Entry marshaller. 
 */ 
public class ODataEntryMarshaller extends AbstractODataMarshaller<ODataEntryImpl> {

    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = 8373698852944959228L;

    /**
     * Element and attribute names used by this marshaller and by the media link subclass.
     */
    protected static final String ATOM_CATEGORY_ELEMENT = "atom:category";
    protected static final String ATOM_CONTENT_ELEMENT = "atom:content";
    protected static final String ATOM_ENTRY_ELEMENT = "atom:entry";
    protected static final String ATOM_ID_ELEMENT = "atom:id";
    protected static final String ATOM_TITLE_ELEMENT = "atom:title";
    protected static final String ATOM_UDPATED_ELEMENT = "atom:updated";
    protected static final String PROPERTIES_ELEMENT = "m:properties";
    protected static final String SCHEME_ATTR = "scheme";
    protected static final String SCHEME_ATTR_VALUE = "http://schemas.microsoft.com/ado/2007/08/dataservices/scheme";
    protected static final String TERM_ATTR = "term";
    protected static final String TYPE_ATTR = "type";
    protected static final String TYPE_ATTR_VALUE = "application/xml";

    protected static final String XML_BASE_ATTR = "xml:base";

    protected ODataPropertyMarshaller propertyMarshaller;
    protected ODataEntryLinkMarshaller linkMarshaller;
    /**
     * Indicates whether the entry we are marshalling is an independent entry object or a child object.
     */
    protected boolean isRoot;

    /**
     * Class constructor for a root entry marshaller: forwards the call to the super class 
     * and creates the property and link marshallers. 
     */
    public ODataEntryMarshaller(Schema schema, ServiceDocument serviceDocument) throws ODataParserException {
        super(schema, serviceDocument);
        // Only this constructor sets isRoot, so entries nested under a feed or link never carry
        // their own xml:base.
        this.isRoot = true;
        propertyMarshaller = new ODataPropertyMarshaller(this);
        linkMarshaller = new ODataEntryLinkMarshaller(this);
    }

    /**
     * Class constructor needed for subclasses.
     */
    public ODataEntryMarshaller(AbstractODataMarshaller<?> parent) { 
        super(parent);
        // Each entry marshaller owns its own property and link children, and all of them share the
        // parent's output.
        propertyMarshaller = new ODataPropertyMarshaller(this);
        linkMarshaller = new ODataEntryLinkMarshaller(this);
    }

    /**
     * Marshals an in-memory representation of an OData entry into XML. 
     * @param entry 
     *      The in-memory entry object. 
     * @throws ODataParserException 
     *      An exception has occurred during marshalling.
     */
    @Override
    public void marshal(ODataEntryImpl entry) throws ODataParserException {
        // Reset attributes buffer.
        clearAttributes();

        // Start entry.
        startEntryElement();

        // Add title.
        marshalEntryTitle(entry);

        // Add updated.
        marshalEntryUpdated();

        // Add category.
        marshalEntryCategory(entry);

        // Add content.
        marshalEntryContent(entry);

        // Add identifier.
        marshalEntryId(entry);

        // Add links.
        marshalEntryLinks(entry);

        // End entry.
        endEntryElement();

        // Reset attributes buffer.
        clearAttributes();
    }

    /**
     * Marshal start of entry.
     */
    protected void startEntryElement() throws ODataParserException {
        if (isRoot) {
            // Specify the XML base URI.
            String xmlBaseUri = serviceDocument.getXmlBase();
            // The base URI is added only for root entries, because nested entries inherit the base
            // from the feed or entry that contains them.
            addAttribute(XML_BASE_ATTR, xmlBaseUri);
        }
        startElement(ATOM_ENTRY_ELEMENT);
        // Clearing straight after the start tag keeps xml:base off the child elements.
        clearAttributes();	
    }

    /**
     * Marshal end of entry.
     */
    protected void endEntryElement() throws ODataParserException {
        endElement(ATOM_ENTRY_ELEMENT);
    }

    /**
     * Marshal entry title.
     * @param entry	
     * 		In-memory representation of the entry to be marshalled.
     */
    protected void marshalEntryTitle(ODataEntryImpl entry) throws ODataParserException {
        startElement(ATOM_TITLE_ELEMENT);
        String title = entry.getTitle();
        // A null title still writes an empty title element.
        if (title != null)
            characters(title);
        endElement(ATOM_TITLE_ELEMENT);		
    }

    /**
     * Marshal entry modification date.
     */
    protected void marshalEntryUpdated() throws ODataParserException {
        startElement(ATOM_UDPATED_ELEMENT);
        // The updated value is always the time of marshalling.
        Date currentDateTime = Calendar.getInstance().getTime();
        String dateString = AtomDateParser.format(currentDateTime);
        characters(dateString);
        endElement(ATOM_UDPATED_ELEMENT);
    }

    /**
     * Marshal entry category.
     * @param entry	
     * 		In-memory representation of the entry to be marshalled.
     */
    protected void marshalEntryCategory(ODataEntryImpl entry) throws ODataParserException {
        // The term is the fully qualified entity type name; a null entity type throws a
        // NullPointerException.
        addAttribute(TERM_ATTR, entry.getEntityType().getFullyQualifiedName());
        addAttribute(SCHEME_ATTR, SCHEME_ATTR_VALUE);
        // start and end are called with no characters in between, which makes an empty category
        // element carrying only its attributes.
        startElement(ATOM_CATEGORY_ELEMENT);
        endElement(ATOM_CATEGORY_ELEMENT);
        clearAttributes();
    }

    /**
     * Marshal entry content.
     * @param entry	
     * 		In-memory representation of the entry to be marshalled.
     */
    protected void marshalEntryContent(ODataEntryImpl entry) throws ODataParserException {
        addAttribute(TYPE_ATTR, TYPE_ATTR_VALUE);
        startElement(ATOM_CONTENT_ELEMENT);
        // The type attribute must be cleared before properties are written, or it would appear on
        // m:properties.
        clearAttributes();
        marshalProperties(entry);
        endElement(ATOM_CONTENT_ELEMENT);		
    }

    /**
     * Marshal all entry properties.
     * @param entry	
     * 		In-memory representation of the entry whose properties are to be marshalled.
     */
    protected void marshalProperties(ODataEntryImpl entry) throws ODataParserException {
        startElement(PROPERTIES_ELEMENT);
        // Delegate to property marshaller for performing this task.
        Collection<ODataProperty> properties = entry.getProperties();
        for (ODataProperty property : properties) 
            propertyMarshaller.marshal((AbstractODataPropertyImpl) property);	
        endElement(PROPERTIES_ELEMENT);
    }

    /**
     * Marshal entry identifier.
     * @param entry	
     * 		In-memory representation of the entry to be marshalled.
     */
    protected void marshalEntryId(ODataEntryImpl entry) throws ODataParserException {
        // Add identifier.
        String entryId = entry.getId();
        // The id element is left out entirely when the entry has no id.
        if (entryId != null) {
            startElement(ATOM_ID_ELEMENT);
            characters(entryId);
            endElement(ATOM_ID_ELEMENT);
        }
    }

    /**
     * Marshal entry links.
     * @param entry	
     * 		In-memory representation of the entry to be marshalled.
     */
    protected void marshalEntryLinks(ODataEntryImpl entry) throws ODataParserException {
        // Add entry links.
        Collection<ODataEntryLink> entryLinks = entry.getLinks();
        // Null links are skipped, but each link must be an ODataLinkImpl.
        if (entryLinks != null) 
            for (ODataEntryLink link : entryLinks)
                linkMarshaller.marshal((ODataLinkImpl) link);
    }

}
