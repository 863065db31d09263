/*
 * Copies the text of an Atom title element into the title of the entry given through
 * setODataEntry, which must be set before any text arrives.
 */
package com.sap.mobile.healthcare.odata.parser.handlers;

import com.sap.mobile.healthcare.odata.impl.ODataEntryImpl;

public class ODataEntryTitleHandler extends DefaultODataHandler {

    private static final String XML_ATOM_TITLE = "title";

    private ODataEntryImpl entry;

    public ODataEntryTitleHandler(AbstractODataHandler parent) {
        super(parent);
    }

    public void setODataEntry(ODataEntryImpl entry) {
        this.entry = entry;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        entry.setTitle(new String(ch, start, length));
    }

    @Override
    protected String elementName() {
        return XML_ATOM_TITLE;
    }

}
