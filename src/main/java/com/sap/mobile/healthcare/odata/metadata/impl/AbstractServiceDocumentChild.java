package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.ServiceDocument;
import com.sap.mobile.healthcare.odata.metadata.ServiceDocumentChild;

/**
 * This class is meant as an abstract implementation for elements of Service Document.
 *
 * This property each element of the Service Document must have is a reference to
 * its parent, the document itself.
 */
public abstract class AbstractServiceDocumentChild implements ServiceDocumentChild {

    private static final long serialVersionUID = 9022136989197279784L;

    /**
     * The parent Service Document of this element.
     */
    protected ServiceDocumentImpl serviceDocument;

    /**
     * The default constructor taking the {@link ServiceDocumentImpl} parent of this element as a parameter.
     *
     * @param serviceDocument The current service document.
     */
    public AbstractServiceDocumentChild(final ServiceDocumentImpl serviceDocument) {
        // Stored without a null check; the field is not final, so subclasses in this package may
        // replace the parent after construction.
        this.serviceDocument = serviceDocument;
    }

    @Override
    public ServiceDocument getServiceDocument() {
        return serviceDocument;
    }

}
