package com.sap.mobile.healthcare.xml;

/**
 * Message templates of the {@link XmlParser}. {@link XmlParseException} replaces the
 * placeholders {1}..{n} with the parameters given with a message, in order.
 */
public final class XmlParserMessages
{
    /** {1} = the encoding. */
    public static final String XML_PARS_UNKNOWNENC = "Unknown or unsupported encoding \"{1}\".";

    /** {1} = the entity name, {2} = the buffer, {3} = the position in the buffer, {4} = the absolute position. */
    public static final String XML_PARS_INVESC = "Unknown entity reference \"&{1};\" at position {3} (absolute position {4}) in \"{2}\".";

    /** {1} = the wrong character, {2} = the buffer, {3} = the position in the buffer, {4} = the absolute position. */
    public static final String XML_PARS_INVESC2 = "Invalid character \"{1}\" in a character reference \"&#...;\" at position {3} (absolute position {4}) in \"{2}\".";

    /** {1} = the buffer, {2} = the position in the buffer, {3} = the absolute position. */
    public static final String XML_PARS_INVESC3 = "Character reference out of range (0x10000 or above) at position {2} (absolute position {3}) in \"{1}\".";

    /** {1} = the element name, {2} = the buffer, {3} = the position in the buffer, {4} = the absolute position. */
    public static final String XML_PARS_MALFEND = "Malformed end tag \"</{1}/>\" at position {3} (absolute position {4}) in \"{2}\".";

    /** {1} = the element name, {2} = the buffer, {3} = the position in the buffer, {4} = the absolute position. */
    public static final String XML_PARS_EXPECTGT = "Expected \">\" after \"/\" in element \"{1}\" at position {3} (absolute position {4}) in \"{2}\".";

    /** {1} = the attribute name, {2} = the buffer, {3} = the position in the buffer, {4} = the absolute position. */
    public static final String XML_PARS_EXPECTQT = "Expected a quote to start the value of attribute \"{1}\" at position {3} (absolute position {4}) in \"{2}\".";

    /**
     * Holds only message templates; the private constructor keeps the class from being
     * instantiated. The placeholders start at {1}, not {0}, and each template's comment lists what
     * its parameters are, in the order they must be passed.
     */
    private XmlParserMessages()
    {
        super();
    }
}
