package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;

import java.io.Serializable;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Abstract class for all OData marshallers. All OData marshallers must extend this class.
 */
public abstract class AbstractODataMarshaller<T> implements Serializable {

    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = -7948986552756318290L;
    
    /** 
     * Empty string constant. 
     */
    private static final String EMPTY_STRING = "";
    
    /**
     * String constant for the CDATA qualifier.
     */
    private static final String CDATA = "CDATA";

    /**
     * Namespace constant for the ATOM-Publishing protocol.
     */
    protected static final String APP_NAMESPACE_PREFIX = "app";
    protected static final String APP_NAMESPACE_URI = "http://www.w3.org/2007/app";
    
    /**
     * Namespace constant for the ATOM protocol.
     */
    protected static final String ATOM_NAMESPACE_PREFIX = "atom";
    protected static final String ATOM_NAMESPACE_URI = "http://www.w3.org/2005/Atom";
    
    /**
     * Namespace constants for the EDMX specification.
     */
    protected static final String EDMX_NAMESPACE_PREFIX = "edmx";
    protected static final String EDMX_NAMESPACE_URI = "http://schemas.microsoft.com/ado/2007/06/edmx";
    
    /**
     * Namespace constants for the OData protocol.
     */
    protected static final String METADATA_NAMESPACE_PREFIX = "m";
    protected static final String METADATA_NAMESPACE_URI = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    protected static final String DATASERVICES_NAMESPACE_PREFIX = "d";
    protected static final String DATASERVICES_NAMESPACE_URI = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    
    /**
     * Namespace for the SAP Data generic player protocol.
     */
    protected static final String SAP_GENERIC_PLAYER_NAMESPACE_PREFIX = "gp";
    protected static final String SAP_GENERIC_PLAYER_NAMESPACE_URI = "http://www.sap.com/Protocols/SAPData/GenericPlayer";
    
    /**
     * Namespace constants for the SDATA protocol.
     */
    protected static final String SDATA_NAMESPACE_PREFIX = "sap";
    protected static final String SDATA_NAMESPACE_URI = "http://www.sap.com/Protocols/SAPData";
    
    /**
     * Colon constant.
     */
    protected static final String COLON = ":";

    /**
     * Schema object containing entity model.
     */
    protected final Schema schema;
    
    /**
     * Service document object containing the catalogue of available entity sets.
     */
    protected final ServiceDocument serviceDocument;
    
    /**
     * Internal buffer for storing the XML string being marshalled.
     */
    private StringWriter outputBuffer;
    
    /**
     * SAX Transformer streaming result object.
     */
    private StreamResult streamResult;
    
    /**
     * Attributes object to be added to SAX content handler.
     */
    private AttributesImpl attributes;
    
    /**
     * SAX Transformer object.
     */
    private TransformerHandler doc;
    
    /**
     * Class constructor. 
     * @param schema 
     *      The schema containing all the entity definitions needed for validation and marshalling. 
     * @param serviceDocument 
     *      The OData service document. 
     * @throws ODataParserException 
     *      An internal exception ocurred during marshalling.
     */
    public AbstractODataMarshaller(Schema schema, ServiceDocument serviceDocument) throws ODataParserException {
        // Without an explicit encoding the XML declaration and serializer output use UTF-8.
        this(schema, serviceDocument, "utf-8");
    }
    
    /**
     * Class constructor. 
     * @param schema 
     *      The schema containing all the entity definitions needed for validation and marshalling. 
     * @param serviceDocument 
     *      The OData service document. 
     * @param encoding 
     *      The XML encoding, which is UTF-8 by default. 
     * @throws ODataParserException 
     *      An internal exception ocurred during marshalling.
     */
    public AbstractODataMarshaller(Schema schema, ServiceDocument serviceDocument, String encoding) throws ODataParserException {
        // The schema and service document are assigned inside the try so both final fields are set
        // before any transformer failure is rethrown.
        try {
            this.schema = schema;
            this.serviceDocument = serviceDocument;
            // All output goes to this in-memory writer, so getXML only returns text written
            // through this marshaller or a child sharing its buffer.
            this.outputBuffer = new StringWriter();
            this.streamResult = new StreamResult(outputBuffer);
            this.attributes = new AttributesImpl();
            // The factory is cast to SAXTransformerFactory because only that type can hand out a
            // TransformerHandler that accepts SAX events directly.
            SAXTransformerFactory transformerFactory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
            this.doc = transformerFactory.newTransformerHandler();
            Transformer serializer = doc.getTransformer();
            // Output properties must be set on the handler's transformer before any SAX event is
            // sent, or they will not affect the declaration.
            serializer.setOutputProperty(OutputKeys.ENCODING, encoding);
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            // The result must be attached before startDocument is called; sending events to a
            // handler with no result fails.
            doc.setResult(streamResult);
        }
        catch (TransformerConfigurationException e) {
            // Configuration failures are wrapped so callers only ever deal with
            // ODataParserException.
            throw new ODataParserException("Error! Could not retrieve Sax TransformerHandler.", e);
        }
    }

    /**
     * Class constructor needed in order to get all the fields initialized for subclasses. 
     * @param parent
     *      The parent marshaller class needed in order to instantiate subclasses at the level above.
     */
    public AbstractODataMarshaller(AbstractODataMarshaller<?> parent) {
        // Child marshallers share the parent's writer, attribute buffer and SAX handler, so
        // everything they write lands in the same document in call order. Because the attribute
        // buffer is shared, a child that clears attributes also clears any the parent has added
        // but not yet used.
        this.schema = parent.schema;
        this.serviceDocument = parent.serviceDocument;
        this.outputBuffer = parent.outputBuffer;
        this.streamResult = parent.streamResult;
        this.attributes = parent.attributes;
        this.doc = parent.doc;
    }

    /**
     * Starts the document and declares the namespace prefix mappings.
     * @throws ODataParserException
     *      An exception occurred during XML marshalling.
     */
    public void startDocument() throws ODataParserException {
        try {
            doc.startDocument();
            // Prefix mappings are declared before the first element so the qualified names used
            // later, such as atom:feed or m:properties, resolve to these URIs. The app and gp
            // prefixes are not declared here.
            doc.startPrefixMapping(EDMX_NAMESPACE_PREFIX, EDMX_NAMESPACE_URI);
            doc.startPrefixMapping(ATOM_NAMESPACE_PREFIX, ATOM_NAMESPACE_URI);
            doc.startPrefixMapping(METADATA_NAMESPACE_PREFIX, METADATA_NAMESPACE_URI);
            doc.startPrefixMapping(SDATA_NAMESPACE_PREFIX, SDATA_NAMESPACE_URI);
            doc.startPrefixMapping(DATASERVICES_NAMESPACE_PREFIX, DATASERVICES_NAMESPACE_URI);
        }
        catch (SAXException e) {
            throw new ODataParserException(e);
        }
    }

    /**
     * Finalizes marshalling of the document.
     * @throws ODataParserException
     *      An exception occurred during XML marshalling.
     */
    public void endDocument() throws ODataParserException {
        try {
            // endDocument flushes the serialized text into the buffer, so getXML should be read
            // only after this call.
            doc.endDocument();
        }
        catch (SAXException e) {
            throw new ODataParserException(e);
        }
    }

    /**
     * Adds an attribute to the attribute buffer used by the next started element. 
     * <code>
     *      <qname value="value"/>
     * </code>
     * @param qname 
     *      The qualified name of the XML attribute. This includes the namespace prefix. 
     * @param value 
     *      The value contained within the quotes of the attribute. 
     */
    protected void addAttribute(String qname, String value) {
        // Namespace URI and local name are left empty and only the qualified name is given, so the
        // prefix in qname has to be one mapped in startDocument.
        attributes.addAttribute(EMPTY_STRING, EMPTY_STRING, qname, CDATA, value);
    }

    /**
     * Clears all attributes from the attribute buffer.
     */
    protected void clearAttributes() {
        attributes.clear();
    }

    /**
     * Marshals an element header to the output buffer. 
     * <code>
     *      <qname>
     * </code>
     * @param qname 
     *      The qualified name of the XML element. This includes the namespace prefix. 
     * @throws ODataParserException
     *      An exception during the marshalling process.
     */
    protected void startElement(String qname) throws ODataParserException {
        try {
            // The current attribute buffer is consumed as is, so callers must add attributes just
            // before this call and clear them straight after, or they leak onto the next element.
            doc.startElement(EMPTY_STRING, EMPTY_STRING, qname, attributes);
        }
        catch (SAXException e) {
            throw new ODataParserException(e);
        }
    }

    /**
     * Marshals an element footer to the output buffer. 
     * <code>
     *      </qname>
     * </code>
     * @param qname 
     *      The qualified name of the XML element. This includes the namespace prefix. 
     * @throws ODataParserException
     *      An exception during the marshalling process.
     */
    protected void endElement(String qname) throws ODataParserException {
        try {
            doc.endElement(EMPTY_STRING, EMPTY_STRING, qname);
        }
        catch (SAXException e) {
            throw new ODataParserException(e);
        }
    }

    /**
     * Marshals an element value to the output buffer. 
     * <code>
     *      <qname>
     *          value
     *      </qname>
     * </code>
     * @param values 
     *      The encoded value that must be placed within the bodies of two matching XML elements. 
     * @throws ODataParserException
     *      An exception during the marshalling process.
     */
    protected void characters(String values) throws ODataParserException {
        try {
            // A null value throws a NullPointerException here rather than an ODataParserException.
            // Markup characters are escaped by the serializer, so callers pass raw text.
            char[] content = values.toCharArray();
            doc.characters(content, 0, content.length);
        }
        catch (SAXException e) {
            throw new ODataParserException(e);
        }
    }

    /**
     * Getter for the serialized XML string.
     * @return The XML string representation. 
     */
    public String getXML() {
        // Returns whatever has been serialized so far, and the text is complete only after
        // endDocument.
        return outputBuffer.toString();
    }

    /**
     * Abstract marshal method. All child classes must implement it.
     * @param value
     *      The object that will be marshalled into XML.
     * @throws ODataParserException
     *      An exception during the marshalling process.
     */
    public abstract void marshal(T value) throws ODataParserException;
    
}
