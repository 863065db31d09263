/*
 * Reads the attributes of an Atom link element into an ODataLinkImpl: href, rel, type and title go
 * to setters on the current link through protected handle methods, and any other attribute goes to
 * the base class's attribute handling. Subclasses override these hooks to add behaviour, such as
 * ODataEntryLinkHandler resolving a navigation property from rel. newLink must be called before
 * attributes arrive, since every hook writes into linkImpl.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataLinkImpl;

/**
 * This handler processes an atom link element of an OData response, reading its href, rel, type
 * and title attributes.
 * 
 */
public class ODataLinkHandler extends DefaultODataHandler {

    protected static final String XML_ATOM_LINK = "link";

    private static final String XML_ATOM_LINK_ATTR_HREF = "href";

    private static final String XML_ATOM_LINK_ATTR_REL = "rel";

    private static final String XML_ATOM_LINK_ATTR_TITLE = "title";

    private static final String XML_ATOM_LINK_ATTR_TYPE = "type";

    /**
     * Protected so subclasses can attach the link to a parent object or set more fields on it;
     * replaced by each newLink call.
     */
    protected ODataLinkImpl linkImpl;

    public ODataLinkHandler(AbstractODataHandler parent) {
        super(parent);
    }

    public void newLink() {
        this.linkImpl = new ODataLinkImpl();
    }

    @Override
    public void attribute(char[] name, int start, int length, char[] value, int startValue, int lengthValue) {
        if (equals(name, start, length, XML_ATOM_LINK_ATTR_HREF)) {
            handleHref(value, startValue, lengthValue);
        } else if (equals(name, start, length, XML_ATOM_LINK_ATTR_REL)) {
            handleRel(value, startValue, lengthValue);
        } else if (equals(name, start, length, XML_ATOM_LINK_ATTR_TYPE)) {
            handleContentType(value, startValue, lengthValue);
        } else if (equals(name, start, length, XML_ATOM_LINK_ATTR_TITLE)) {
            handleTitle(value, startValue, lengthValue);
        } else {
            handleAttribute(name, start, length, value, startValue, lengthValue);
        }
    }

    /**
     * Each handle method copies the attribute's character range into a new String and stores it on
     * the current link.
     */
    protected void handleHref(char[] value, int startValue, int lengthValue) {
        String href = new String(value, startValue, lengthValue);
        linkImpl.setHref(href);
    }

    protected void handleRel(char[] value, int startValue, int lengthValue) {
        linkImpl.setRel(new String(value, startValue, lengthValue));
    }

    protected void handleContentType(char[] value, int startValue, int lengthValue) {
        linkImpl.setContentType(new String(value, startValue, lengthValue));
    }

    protected void handleTitle(char[] value, int startValue, int lengthValue) {
        linkImpl.setTitle(new String(value, startValue, lengthValue));
    }

    /**
     * Unrecognised attributes fall back to the base class's attribute handling.
     */
    protected void handleAttribute(char[] name, int start, int length, char[] value, int startValue, int lengthValue) {
        super.attribute(name, start, length, value, startValue, lengthValue);
    }

    @Override
    protected String elementName() {
        return XML_ATOM_LINK;
    }

}
