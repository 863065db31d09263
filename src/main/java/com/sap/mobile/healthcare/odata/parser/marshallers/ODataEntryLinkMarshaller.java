package com.sap.mobile.healthcare.odata.parser.marshallers;

import com.sap.mobile.healthcare.odata.ODataEntry;
import com.sap.mobile.healthcare.odata.impl.ODataCollectionImpl;
import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;
import com.sap.mobile.healthcare.odata.impl.ODataLinkImpl;
import com.sap.mobile.healthcare.odata.metadata.Cardinality;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.parser.ODataEntityFactory;
import com.sap.mobile.healthcare.odata.parser.exceptions.ODataParserException;

import java.util.List;

/**
 * OData Link marshaller. 
 */
public class ODataEntryLinkMarshaller extends ODataLinkMarshaller {
    
    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = 997126981804283884L;

    /**
     * These are the inline wrapper name and the self-link values used for expanded feeds.
     */
    private static final String META_INLINE = "m:inline";
    private static final String FEED_MIME_TYPE = "application/atom+xml;type=feed";
    private static final String SELF = "self";

    private ODataCollectionMarshaller oDataCollectionMarshaller;
    private ODataEntryMarshaller oDataEntryMarshaller;
    /**
     * The field initializer runs after super(parent), so schema and serviceDocument are already
     * copied from the parent when the factory is built.
     */
    private ODataEntityFactory oDataEntityFactory = new ODataEntityFactory(schema, serviceDocument);

    /**
     * Class constructor: simply forwards the call to the super class.
     */
    public ODataEntryLinkMarshaller(AbstractODataMarshaller<?> parent) {
        super(parent);
    }

    /**
     * Marshals the body of the link. 
     * @param link 
     *      In-memory parsed link. 
     * @throws ODataParserException 
     *      An exception has occurred during marshalling. 
     */
    @Override
    protected void marshalLinkBody(ODataLinkImpl link) throws ODataParserException {
        // A non-empty list is needed as well, so an empty or null inline list writes no m:inline
        // element at all.
        if (link.hasInlineEntries()) {
            List<ODataEntry> expandedEntries = link.getInlineEntries();
            if (expandedEntries != null && !expandedEntries.isEmpty()) {
                startElement(META_INLINE);
                // Cardinality of the target role picks the shape: ONE and ZERO_TO_ONE nest a
                // single entry, and any other value nests a feed.
                Cardinality navigationPropertyCardinatility = link.getNavigationProperty().getToRole().getCardinality();
                switch (navigationPropertyCardinatility) {
                    case ONE:
                        marshalExpandedEntry(expandedEntries);
                        break;
                    case ZERO_TO_ONE:
                        marshalExpandedEntry(expandedEntries);
                        break;
                    default:
                        marshalExpandedCollection(expandedEntries, link);
                        break;
                }
                endElement(META_INLINE);
            }
        }
    }
    
    /**
     * Marshals a single expanded entry into an XML fragment string.
     * @param expandedEntries
     *      The set of in-memory representations of the expanded entries to be marshalled. This method 
     *      strictly expects one item. 
     * @throws ODataParserException
     *      An exception was thrown during marshalling. 
     */
    private void marshalExpandedEntry(List<ODataEntry> expandedEntries) 
    throws ODataParserException {
        // The entry marshaller is created lazily because an entry marshaller builds an entry-link
        // marshaller, and eager creation would recurse without end.
        if (oDataEntryMarshaller == null) 
            oDataEntryMarshaller = new ODataEntryMarshaller(this);
        // A to-one link with more than one inline entry is rejected instead of dropping the extra
        // entries.
        if (expandedEntries.size() > 1)
            throw new ODataParserException("Error! You are trying to marshal more than one expanded entry for a link whose navigation property does not satisfy a one-to-many relationship.");
        ODataEntry expandedEntry = expandedEntries.iterator().next();
        oDataEntryMarshaller.marshal((ODataEntryImpl) expandedEntry);
    }

    /**
     * Marshals a collection of entries into an XML fragment string. 
     * @param expandedEntries 
     *      The set of in-memory representations of the expanded entries to be marshalled.
     * @param link
     *      The parent link whose navigation property identifies the target collection.
     * @throws ODataParserException 
     *      An exception was thrown during marshalling.
     */
    private void marshalExpandedCollection(List<ODataEntry> expandedEntries, ODataLinkImpl link) 
    throws ODataParserException {
        // The collection marshaller is created lazily for the same reason, since it in turn builds
        // entry and link marshallers.
        if (oDataCollectionMarshaller == null) 
            oDataCollectionMarshaller = new ODataCollectionMarshaller(this);
        String targetCollectionName = link.getNavigationProperty().getToRoleEntitySet().getName();
        EntityType targetEntityType = link.getNavigationProperty().getToRoleEntitySet().getEntityType();
        String baseUrl = serviceDocument.getXmlBase();
        // The id is the base URL joined directly to the entity set name, for example a base ending
        // in a slash plus "Patients". No separator is added, so the base has to end with one.
        String id = baseUrl + targetCollectionName;
        ODataLinkImpl selfLink = new ODataLinkImpl();
        selfLink.setRel(SELF);
        selfLink.setTitle(targetCollectionName);
        // The href is the set name relative to xml:base.
        selfLink.setHref(targetCollectionName);
        selfLink.setContentType(FEED_MIME_TYPE);
        ODataCollectionImpl collection = new ODataCollectionImpl(id, targetCollectionName, targetEntityType);
        collection.addLink(selfLink);
        for (ODataEntry entry : expandedEntries) {
            EntityType entryType = entry.getEntityType();
            String entryTypeString = entryType.getFullyQualifiedName();
            String collectionTypeString = targetEntityType.getFullyQualifiedName();
            // Entity types are compared by fully qualified name, so an entry of a derived or
            // different type aborts the whole marshal.
            if (!entryTypeString.equals(collectionTypeString)) 
                throw new ODataParserException("Error! You are trying to marshal expanded data entries to a collection they do not belong in. Metadata indicates you are trying to insert a data entry of type " + entryTypeString + " into a collection that expects entries of type " + collectionTypeString + ".");
            // The false flag is passed through to addODataEntry as shown; its meaning is defined
            // there.
            collection.addODataEntry(entry, false);
        }
        oDataCollectionMarshaller.marshal(collection);
    }

}
