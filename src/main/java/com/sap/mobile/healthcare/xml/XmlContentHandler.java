package com.sap.mobile.healthcare.xml;

/**
 * An interface for receiving events while processing an XML document.
 */
public interface XmlContentHandler
{
    
    /**
     * Called at the beginning of parsing the XML document.
     */
    void startDocument();
    
    /**
     * Called at the end of parsing the XML document.
     */
    void endDocument();
    
    /**
     * Called for character data, like text between tags. 
     * 
     * @param ch    Character array containing the character data.
     * @param start Start position of the character data.
     * @param length Length of the character data.
     */
    void characters(char[] ch, int start, int length);
    
    /**
     * Called on the start of an XML element.
     * @param  local Character array containing the the local element name.
     * @param  start Start position of the local element name.
     * @param  length Length of the local element name.
     */
    void startElement(char[] local, int start, int length);
    
    /**
     * Called on the end of an XML element.
     * @param  local Character array containing the the local element name.
     * @param  start Start position of the local element name.
     * @param  length Length of the local element name.
     */
    void endElement(char[] local, int start, int length);
    
    /**
     * A method for stream based attribute processing. At first this method is
     * called with the attribute name to make a decision, if attribute values 
     * should be processed stream or buffer based. If startAttribute returns true,
     * all character data of this attribute is passed to the {@link #attribute(char[], int, int, char[], int, int)}
     * method and this method can buffer at least portions of those values and
     * return true. If the method returns false, the character data is buffered 
     * and passed to the method {@link #attribute(char[], int, int, char[], int, int)}
     * 
     * @param  local Character array containing the the local attribute name.
     * @param  start Start position of the local attribute name.
     * @param  length Length of the local attribute name.
     * @return true if the character data of the attribute value should be passed
     *          to the attribute(char[], int, int, char[], int, int) method, false 
     *          if the complete attribute value should be read before calling 
     *         {@link #attribute(char[], int, int, char[], int, int)}
     */
    boolean startAttribute(char[] local, int start, int length);
    
    /**
     * Called on complete attribute value.
     * @param  local Character array containing the the local attribute name.
     * @param  localStartName Start position of the local attribute name.
     * @param  localNameLength Length of the local attribute name.
     * @param  value Character array containing all or parts of the attribute value.
     * @param  startValue Start position of the attribute value.
     * @param  valueLength Length of the attribute value.
     */
    void attribute(char[] local, int localStartName, int localNameLength, char[] value, int startValue, int valueLength);
 
    /**
     * Called after the last attribute of an XML element.
     */
    void endAttributes();
}
