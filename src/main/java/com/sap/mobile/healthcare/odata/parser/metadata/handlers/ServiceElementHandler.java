/*
 * Handles the service element of a service document: a "base" attribute becomes the service
 * document's xml base, and every other attribute goes to the default handling.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.ServiceDocumentImpl;

public class ServiceElementHandler extends DefaultServiceDocumentHandler {

    private static final String XML_SERVICE = "service";
    private static final String XML_ATTR_XMLBASE = "base";

    public ServiceElementHandler(AbstractMetadataHandler parent, ServiceDocumentImpl serviceDocument) {
        super(parent, serviceDocument);
    }

    @Override
    public void attribute (char[] name, int startName, int lengthName, char[] value, int startValue, int lengthValue) {
        if (equals(name, startName, lengthName, XML_ATTR_XMLBASE)) {
            serviceDocument.setXmlBase(new String(value, startValue, lengthValue));
        } else {
            super.attribute(name, startName, lengthName, value, startValue, lengthValue);
        }
    }

    @Override
    protected String elementName() {
        // Matched against element names by the default handling.
        return XML_SERVICE;
    }
}
