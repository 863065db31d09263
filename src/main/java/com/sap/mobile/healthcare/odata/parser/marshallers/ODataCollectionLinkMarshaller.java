package com.sap.mobile.healthcare.odata.parser.marshallers;

/**
 * OData Link marshaller. 
 */
public class ODataCollectionLinkMarshaller extends ODataLinkMarshaller {
    
    /**
     * Unique identifier for this class.
     */
    private static final long serialVersionUID = -800406535423382992L;

    /**
     * Class constructor: simply forwards the call to the super class.
     */
    public ODataCollectionLinkMarshaller(AbstractODataMarshaller<?> parent) {
        // Adds no inline body, so collection-level links are always written as empty link
        // elements.
        super(parent);
    }
    
}
