/*
 * Parses XML from a stream or reader in a single pass and reports document start and end,
 * elements, attributes and text to an XmlContentHandler instead of building a tree.
 * parse(InputStream) reads an XML declaration from the raw bytes to choose the character encoding,
 * then both parse entry points run parseInternal, which collects text and hands each '<' to
 * ElementParser; ElementParser reads the tag name and passes each attribute to AttributeParser.
 * All three share one input chunk and its positions (readerContent, readerPos, readerLength,
 * currentPos), refilled by fillBuffer, so an instance runs one parse at a time. setWriter puts
 * CopyToWriterContentHandler in front of the handler so events are also echoed as markup to a
 * Writer. stopParsing sets a flag the main loop checks between characters.
 */
package com.sap.mobile.healthcare.xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.Logger;

/**
 * A simple and fast XML parser.
 */
public class XmlParser
{
    private final static Logger logger = Logger.getLogger(XmlParser.class.getName());

    /**
     * Initial and fixed size of readerContent, so each fillBuffer call reads at most this many
     * characters.
     */
    private static final int READER_CONTENT_DEFAULT_SIZE = 256;

    /**
     * Receiver of all events; while a writer is set this is the CopyToWriterContentHandler, which
     * holds the caller's handler.
     */
    protected XmlContentHandler contentHandler = null;

    /**
     * Accumulates the text between tags for characters events, grown by doubling; parseEntity also
     * writes entity names into it as scratch space.
     */
    private char[] characters = new char[100];

    private Reader reader;
    /**
     * Current chunk of input shared by every reading method: readerPos is the next index to read,
     * readerLength the count of valid characters, and currentPos the absolute offset of index 0,
     * so readerPos + currentPos is the stream position shown in error messages.
     */
    char[] readerContent = new char[READER_CONTENT_DEFAULT_SIZE];
    int readerPos = 0;
    int readerLength = 0;
    /**
     * Absolute position just after the '<' of the tag being parsed, reported when input ends
     * early.
     */
    private int elementStartPos = 0;
    int currentPos = 0;
    /**
     * Set by stopParsing and cleared at the start of each parse; the main loop checks it once per
     * character and ElementParser checks it after a tag's attributes.
     */
    private boolean stopped = false;

    /**
     * When true, element and attribute names passed to the handler begin after their first ':'.
     */
    private boolean removeNamespacePrefix;

    /**
     * Created on the first non-null setWriter and kept afterwards so later calls reuse it.
     */
    private CopyToWriterContentHandler copyWrapper;

    public XmlParser()
    {
        super();
    }

    public final boolean isRemoveNamespacePrefix()
    {
        return removeNamespacePrefix;
    }

    public final void setRemoveNamespacePrefix(boolean removeNamespacePrefix)
    {
        this.removeNamespacePrefix = removeNamespacePrefix;
    }

    /**
     * While the copy wrapper is active the new handler replaces the wrapped one, so copying to the
     * writer continues; otherwise it becomes the direct receiver.
     */
    public void setContentHandler(XmlContentHandler listener)
    {
        if (copyWrapper != null && contentHandler == copyWrapper) {
            copyWrapper.setContentHandler(listener);
        }
        else {
            contentHandler = listener;
        }
    }

    /**
     * Hides the copy wrapper by returning the handler it wraps, if it wraps one.
     */
    public XmlContentHandler getContentHandler()
    {
        if (copyWrapper != null && copyWrapper.getContentHandler() != null) {
            return copyWrapper.getContentHandler();
        }

        return contentHandler;
    }

    /**
     * Parsing ends once the current character or tag has been handled; the loop then returns
     * without flushing pending text or calling endDocument.
     */
    public void stopParsing()
    {
        stopped = true;
    }

    /**
     * Does nothing when no handler is set. Reads an XML declaration from the raw bytes to choose
     * the character encoding, then parses the rest through an InputStreamReader.
     */
    public void parse(InputStream anInputStream)
    {
        if (contentHandler != null) {
            BufferedInputStream bs;
            if (anInputStream instanceof BufferedInputStream) {
                bs = (BufferedInputStream) anInputStream;

            }
            else {
                bs = new BufferedInputStream(anInputStream);
            }

            // Used when there is no declaration or it names no encoding.
            String encoding = "utf-8";// default in xml
            try {

                // If the input does not start with "<?" these two bytes stay in readerContent as
                // chars with readerLength 2, and parseInternal reads them before anything from the
                // decoded reader.
                int c1 = bs.read();
                int c2 = bs.read();

                readerContent[0] = (char) c1;
                readerContent[1] = (char) c2;

                readerLength = 2;
                // Consumes the declaration byte by byte up to its first '>', so the reader starts
                // after it; readerLength is reset below so the declaration is never parsed as
                // markup.
                if (c1 == '<' && c2 == '?') {
                    int c = 0;
                    do {
                        c = bs.read();
                        readerContent[readerLength++] = (char) c;
                    } while (c != '>');
                    String s = String.valueOf(readerContent, 0, readerLength);

                    // get encoding
                    if (s.startsWith("<?xml ")) {
                        // The quote search starts 9 characters after "encoding", past "encoding=",
                        // and takes whichever quote comes first. Example: for <?xml version="1.0"
                        // encoding='ISO-8859-1'?> no double quote follows, so ptr is the single
                        // quote and the value ends at the next single quote, giving ISO-8859-1.
                        int ptr = s.indexOf("encoding");
                        if (ptr >= 0) {
                            int dq = s.indexOf('"', ptr + 9);
                            int sq = s.indexOf('\'', ptr + 9);
                            ptr = (dq < 0 || (sq >= 0 && sq < dq)) ? sq : dq;
                        }
                        // Also reached with ptr -1 when there is no encoding or no quote, which
                        // keeps the default.
                        if (ptr >= 0) {
                            int end = s.indexOf(s.charAt(ptr), ptr + 1);
                            if (end >= 0) {
                                encoding = s.substring(ptr + 1, end);
                            }
                        }
                    }
                    readerLength = 0;
                }
            }
            catch (IOException anIOException) {
                // Read failures on the raw stream are wrapped unchecked like every other parse
                // error.
                throw new XmlParseException(logger, "Error reading data", null, anIOException);
            }

            InputStreamReader reader;
            try {
                // An unknown encoding name is reported as XmlParseException with the name as
                // parameter.
                reader = new InputStreamReader(bs, encoding);
            }
            catch (UnsupportedEncodingException e) {
                throw new XmlParseException(logger, XmlParserMessages.XML_PARS_UNKNOWNENC,
                        new Object[] { encoding }, e);
            }

            parseInternal(reader);
        }

    }

    /**
     * Clears any bytes left over from an earlier parse(InputStream) so they are not read as the
     * start of this document.
     */
    public void parse(Reader aReader)
    {
        readerLength = 0;
        parseInternal(aReader);
    }

    /**
     * Reads characters until end of input or stopParsing. Each '<' flushes pending text and hands
     * the tag to ElementParser; other characters are collected with leading whitespace skipped and
     * trailing whitespace trimmed. Example: between tags "  ab  " the two leading spaces are
     * skipped while skipping is true, "ab  " is collected with lastNonWSIndex 1, and the two
     * characters "ab" are sent.
     */
    private void parseInternal(Reader aReader)
    {
        if (contentHandler != null) {
            this.reader = aReader;

            elementStartPos = 0;

            int characterIndex = 0;
            int lastNonWSIndex = -1;
            currentPos = 0;
            readerPos = 0;
            contentHandler.startDocument();

            // Starts true, and with readCharacter ' ' the first pass only loads the first real
            // character.
            boolean skipping = true;

            char readCharacter = ' ';
            // Local copy of the text buffer; it must be refreshed whenever doubleLength or
            // parseEntity replaces this.characters, or text would be written to the old array.
            char[] characters = this.characters;

            stopped = false;

            while (!stopped) {
                if (readCharacter == '<') {
                    sendCharacters(lastNonWSIndex + 1);
                    characterIndex = 0;
                    lastNonWSIndex = -1;

                    elementStartPos = currentPos + readerPos;
                    // Consumes the whole tag through its '>', so text collection restarts with
                    // skipping set.
                    elementParser.parse();
                    skipping = true;
                }
                else if (!skipping || !Character.isWhitespace(readCharacter)) {
                    // Grows the text buffer before writing, so characterIndex is always a valid
                    // slot.
                    if (characters.length == characterIndex) {
                        characters = doubleLength(characters);
                        this.characters = characters;
                    }
                    // parseEntity uses the buffer from characterIndex as scratch and the decoded
                    // character then overwrites that slot; an entity counts as non-whitespace, so
                    // "&#32;" at the end of text is kept.
                    if (readCharacter == '&') {
                        readCharacter = parseEntity(characterIndex);
                        characters = this.characters;
                        lastNonWSIndex = characterIndex;
                    }
                    else if (!Character.isWhitespace(readCharacter)) {
                        lastNonWSIndex = characterIndex;
                    }
                    characters[characterIndex++] = readCharacter;
                    skipping = false;
                }
                // The buffer is refilled only after the current character is handled; at end of
                // input the last text is flushed and endDocument sent.
                if (readerPos == readerLength) {
                    if (!fillBuffer()) {
                        sendCharacters(lastNonWSIndex + 1);

                        if (contentHandler != null) {
                            contentHandler.endDocument();
                        }

                        return;
                    }

                    // A byte order mark as the first character of the stream is skipped by
                    // starting at index 1.
                    if (currentPos == 0 && readerContent[0] == 0xFFFE) {// BOM
                        readerPos = 1;
                    }
                }
                readCharacter = readerContent[readerPos++];
            }
        }

    }

    /**
     * A non-null writer puts the copy wrapper in front of the current handler so events reach both
     * handler and writer; null restores the wrapped handler and detaches both handler and writer
     * from the wrapper.
     */
    public void setWriter(Writer writer)
    {

        if (writer != null) {
            if (copyWrapper == null) {
                copyWrapper = new CopyToWriterContentHandler();
            }
            // Without this check the wrapper would be set to wrap itself.
            if (contentHandler != copyWrapper) {
                copyWrapper.setContentHandler(contentHandler);
            }
            copyWrapper.setWriter(writer);
            contentHandler = copyWrapper;
        }
        else {
            contentHandler = copyWrapper.getContentHandler();
            copyWrapper.setContentHandler(null);
            copyWrapper.setWriter(null);

        }
    }

    /**
     * Decodes the entity after a consumed '&' up to its ';' and returns one char. Numeric forms
     * build the code point digit by digit: "&#x41;" gives 4*16+1 = 65 and "&#65;" gives 65, both
     * 'A'; values from 0x10000 up are rejected since they do not fit a char. Named entities are
     * copied into characters from cindex, growing it as needed, and each character is packed 8
     * bits at a time into data for comparison with the known names.
     */
    final char parseEntity(int cindex)
    {
        int data = 0;
        int count = 0;
        char readChar = nextChar();
        char[] characters = this.characters;
        if (readChar == '#') {
            readChar = nextChar();
            if (readChar == 'x') {
                readChar = nextChar();
                while (true) {
                    if (readChar == ';') {
                        return (char) data;
                    }
                    else if (readChar >= '0' && readChar <= '9') {
                        // Hex digits are accepted in both cases; any other character before ';' is
                        // an error.
                        data = (data << 4) + readChar - 48;
                    }
                    else if (readChar >= 'a' && readChar <= 'f') {
                        data = (data << 4) + readChar - 97 + 10;
                    }
                    else if (readChar >= 'A' && readChar <= 'F') {
                        data = (data << 4) + readChar - 65 + 10;
                    }
                    else {
                        throw new XmlParseException(logger, XmlParserMessages.XML_PARS_INVESC2,
                                new Object[] { new Character(readChar), String.valueOf(readerContent, 0, readerLength),
                                        String.valueOf(readerPos), String.valueOf(readerPos + currentPos) },
                                null);
                    }
                    readChar = nextChar();
                    // Checked after each digit, so an overlong value fails as soon as it passes
                    // the limit.
                    if (data >= 0x10000) {
                        throw new XmlParseException(logger, XmlParserMessages.XML_PARS_INVESC3,
                                new Object[] { String.valueOf(readerContent, 0, readerLength), String.valueOf(readerPos), String.valueOf(readerPos + currentPos)},
                                null);

                    }
                }
            }
            // Decimal form: every character up to ';' must be a digit.
            while (readChar != ';') {
                if (readChar >= '0' && readChar <= '9') {
                    data = data * 10 + (readChar - 48);
                    readChar = nextChar();
                    if (data >= 0x10000) {
                            throw new XmlParseException(logger, XmlParserMessages.XML_PARS_INVESC3,
                                    new Object[] { String.valueOf(readerContent, 0, readerLength), String.valueOf(readerPos), String.valueOf(readerPos + currentPos)},
                                    null);
                    }
                }
                else {
                    throw new XmlParseException(logger, XmlParserMessages.XML_PARS_INVESC2,
                            new Object[] { new Character(readChar), String.valueOf(readerContent, 0, readerLength),
                                    String.valueOf(readerPos), String.valueOf(readerPos + currentPos) }, null);
                }
            }
            return (char) data;
        }

        while (readChar != ';') {
            if (cindex == characters.length) {
                characters = doubleLength(characters);
                this.characters = characters;
            }
            characters[cindex++] = readChar;
            count++;
            data = ((data << 8) | readChar);
            readChar = nextChar();

        }
        // At most four 8-bit characters fit the 32-bit int; longer or unknown names fall through
        // to the exception, which quotes the name from the scratch copy.
        if (count <= 4) {
            switch (data) {
            case 6385008:// amp
                return '&';
            case 1634758515:// apos
                return '\'';
            case 1903521652:// quot
                return '"';
            case 26484:// gt
                return '>';
            case 27764:// lt
                return '<';
            default:
                break;
            }
        }

        throw new XmlParseException(logger, XmlParserMessages.XML_PARS_INVESC, new Object[] { new String(characters, cindex - count, count),
                String.valueOf(readerContent, 0, readerLength), String.valueOf(readerPos), String.valueOf(readerPos + currentPos)  },null);
    }

    /**
     * Sends characters from index 0; a count of 0, as for whitespace-only text, sends nothing.
     */
    private final void sendCharacters(int count)
    {
        if (contentHandler != null && count > 0) {
            contentHandler.characters(characters, 0, count);
        }
    }

    /**
     * Returns aChar itself if it is not whitespace, otherwise the first non-whitespace character
     * after it, refilling the buffer as it goes.
     */
    protected final char skipWS(char aChar)
    {

        char result = aChar;

        while (Character.isWhitespace(result)) {
            if (readerPos == readerLength) {
                fillBuffer();
            }
            result = readerContent[readerPos++];
        }

        return result;
    }

    /**
     * Refills the buffer when it is used up; end of input here means a tag, value or entity is
     * unfinished, so it is an error naming the absolute position and the element start.
     */
    protected final char nextChar()
    {
        if (readerPos == readerLength) {
            if (!fillBuffer()) {
                throw new XmlParseException(logger, "Unexpected end of data, character position {0}, element start at {1}, current buffer \"{2}\"",
                        new Object[] { String.valueOf(readerPos+currentPos), String.valueOf(elementStartPos), 
                                String.valueOf(readerContent, 0, readerLength) },null);
            }
        }
        return readerContent[readerPos++];
    }

    /**
     * Replaces readerContent with the next chunk. currentPos is advanced by the previous chunk's
     * length first, keeping readerPos + currentPos absolute. Returns false only at end of stream,
     * since Reader.read into a non-empty buffer returns at least one character or -1.
     */
    boolean fillBuffer()
    {
        boolean filled = false;
        int numberOfReadChars;
        try {
            numberOfReadChars = reader.read(readerContent, 0, readerContent.length);
        }
        catch (IOException anIOException) {
            throw new XmlParseException(logger, "Error reading data", null, anIOException);
        }
        currentPos += readerLength;
        if (numberOfReadChars == -1) {
            readerLength = 0;
            readerPos = 0;
        }
        else {
            readerPos = 0;
            readerLength = numberOfReadChars;
            filled = true;
        }

        return filled;
    }

    /**
     * Returns an array of twice the length with the old contents at the front; callers must store
     * the result back in their field.
     */
    protected static char[] doubleLength(char[] characterArray)
    {
        int currentSize = characterArray.length;
        char[] newCharacterArray = new char[2 * currentSize];
        System.arraycopy(characterArray, 0, newCharacterArray, 0, currentSize);
        return newCharacterArray;
    }

    /**
     * Returns the index after the first ':' within the name, or 0 if there is none. Example:
     * "ns:item" gives 3 and the caller reduces the length 7 to 4, naming "item".
     */
    private static final int removeNamespacePrefix(char value[], int start, int length)
    {
        int result = 0;

        for (int i = 0; i < length && result == 0; i++) {
            if (value[start + i] == ':') {
                result = i + 1;
            }
        }

        return result;
    }

    /**
     * Throws unless ch is allowed at this name position. ASCII letters, ':', '_', other letters
     * and the ranges of the last test are allowed anywhere; digits, '-', '.', U+00B7 and the two
     * combining ranges only after the first character.
     */
    protected void checkNameChar(char ch, boolean firstChar)
    {
        // Accepts name start characters, and further name characters unless it is the first one
        if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == ':' || ch == '_' || Character
                .isLetter(ch))) {
            if (firstChar || !((ch >= '0' && ch <= '9') || ch == '-' || ch == '.' || ch == '\u00B7'
                    || (ch >= '\u0300' && ch <= '\u036F') || (ch >= '\u203F' && ch <= '\u2040') || Character
                        .isDigit(ch))) {

                if (!((ch >= '\u00C0' && ch <= '\u00D6')
                        || (ch >= '\u00D8' && ch <= '\u00F6')
                        || (ch >= '\u00F8' && ch <= '\u02FF')
                        || (ch >= '\u0370' && ch <= '\u037D')
                        || (ch >= '\u037F' && ch <= '\u1FFF') || (ch == '\u200C' || ch == '\u200D')
                        || (ch >= '\u2070' && ch <= '\u218F')
                        || (ch >= '\u2C00' && ch <= '\u2FEF')
                        || (ch >= '\u3001' && ch <= '\uD7FF')
                        || (ch >= '\uF900' && ch <= '\uFDCF') || (ch >= '\uFDF0' && ch <= '\uFFFD'))) {

                    throw new XmlParseException(
                            logger,
                            "Invalid name character \"{0}\", current buffer \"{1}\", read position {2}/{3}",
                            new Object[] { String.valueOf(ch), String.valueOf(readerContent, 0, readerLength),
                                    String.valueOf(readerPos), String.valueOf(readerPos + currentPos) }, null);
                }
            }
        }
    }

    /**
     * One reused instance, so its name buffers persist between tags.
     */
    private final ElementParser elementParser = new ElementParser();

    /**
     * Parses one tag, comment or declaration, starting after the '<' has been consumed and ending
     * after its closing '>'.
     */
    private final class ElementParser
    {
        private final AttributeParser attributeParser = new AttributeParser();
        private char[] elementName = new char[50];

        /**
         * Consumes through the next '>' without regard to quotes.
         */
        private void skipToEndTag()
        {
            while (nextChar() != '>') {
            }

        }

        /**
         * Entered after "<!-". With a second '-' it counts consecutive '-' and returns at a '>'
         * once the count is at least two, any other character resetting the count; otherwise the
         * text is skipped to the next '>'.
         */
        private void skipComment()
        {
            int minusCount = 0;
            char readCharacter = nextChar();

            if (readCharacter == '-') {
                while (true) {
                    readCharacter = nextChar();
                    if (readCharacter == '-') {
                        minusCount++;
                    }
                    else if (readCharacter == '>') {
                        if (minusCount >= 2) {
                            return;
                        }
                    }
                    else {
                        minusCount = 0;
                    }
                }
            }
            else {
                skipToEndTag();
            }
        }

        /**
         * Whitespace after '<' is allowed. Anything starting '<!' other than a comment, such as a
         * DOCTYPE or CDATA section, is discarded up to its first '>' without events, as is a
         * processing instruction.
         */
        void parse()
        {
            boolean isEndTag = false;
            char readCharacter = skipWS(nextChar());
            char[] elementName = this.elementName;
            int elementNameIndex = 0;
            if (readCharacter == '!') {
                if (nextChar() == '-') {
                    skipComment();
                }
                else {
                    skipToEndTag();
                }
                return;
            }

            if (readCharacter == '?') {
                skipToEndTag();
                return;
            }

            if (readCharacter == '/') {
                isEndTag = true;
                readCharacter = skipWS(nextChar());
            }

            boolean firstChar = true;

            // The name ends at whitespace, '>' or '/'; an end tag may only have whitespace before
            // its '>'.
            while (true) {// read up element name
                if (Character.isWhitespace(readCharacter)) {
                    readCharacter = skipWS(readCharacter);
                    if (isEndTag && readCharacter != '>') {
                        throw new XmlParseException(logger,
                                "No attributes are allowed in end tag </{0}>, current buffer \"{1}\", read position {2}/{3}",
                                new Object[] { new String(elementName, 0, elementNameIndex),
                                        String.valueOf(readerContent, 0, readerLength),
                                        String.valueOf(readerPos), String.valueOf(readerPos + currentPos) }, null);
                    }
                    break;
                }
                if (readCharacter == '>' || readCharacter == '/') {
                    break; // no attribute(s)
                }
                if (elementNameIndex == elementName.length) {
                    elementName = doubleLength(elementName);
                    this.elementName = elementName;
                }

                checkNameChar(readCharacter, firstChar);
                firstChar = false;
                elementName[elementNameIndex++] = readCharacter;
                readCharacter = nextChar();
            }
            // The element event is sent before its attributes are read, so handlers see
            // startElement, each attribute, then endAttributes.
            if (contentHandler != null) {
                int start = 0;
                int length = elementNameIndex;

                if (removeNamespacePrefix) {
                    start = removeNamespacePrefix(elementName, 0, elementNameIndex);
                    if (start > 0) {
                        length -= start;
                    }
                }
                if (isEndTag) {
                    contentHandler.endElement(elementName, start, length);
                }
                else {
                    contentHandler.startElement(elementName, start, length);
                }
            }
            // Each call consumes one attribute and returns the next non-whitespace character after
            // it.
            while (readCharacter != '>' && readCharacter != '/') {
                readCharacter = attributeParser.parse(readCharacter);

            }
            // If the handler stopped parsing during this tag, endAttributes and the self-closing
            // end are not sent.
            if (stopped) {
                return;
            }
            if (!isEndTag && contentHandler != null) {
                contentHandler.endAttributes();
            }
            // For "<a/>" the '/' must be followed, after optional whitespace, by '>', and an
            // endElement is sent so handlers see a matching end; "</a/>" is rejected.
            if (readCharacter == '/') { // self-closing tag
                if (isEndTag) {
                    throw new XmlParseException(logger, XmlParserMessages.XML_PARS_MALFEND,
                            new Object[] { new String(elementName, 0, elementNameIndex),
                                    String.valueOf(readerContent, 0, readerLength), String.valueOf(readerPos), String.valueOf(readerPos + currentPos) },
                            null);
                }
                readCharacter = skipWS(nextChar());
                if (readCharacter != '>') {
                    throw new XmlParseException(logger, XmlParserMessages.XML_PARS_EXPECTGT,
                            new Object[] { new String(elementName, 0, elementNameIndex),
                                    String.valueOf(readerContent, 0, readerLength),
                                    String.valueOf(readerPos), String.valueOf(readerPos + currentPos) }, null);
                }

                if (contentHandler != null) {
                    int start = 0;
                    int length = elementNameIndex;

                    if (removeNamespacePrefix) {
                        start = removeNamespacePrefix(elementName, 0, elementNameIndex);
                        if (start > 0) {
                            length -= start;
                        }
                    }

                    contentHandler.endElement(elementName, start, length);
                }

            }

        }
    }

    /**
     * Parses one attribute starting at the first character of its name, reusing its buffers across
     * calls.
     */
    private final class AttributeParser
    {
        private static final char S_QUOTE = '\'';
        private static final char D_QUOTE = '"';
        private char[] attributeName = new char[50];
        private char[] attributeValue = new char[50];
        /**
         * The quote that opened the current value; only the same quote ends it, so the other kind
         * may appear inside.
         */
        private char attributeValueSeperator = ' ';

        AttributeParser()
        {
            super();
        }

        /**
         * A name without '=' is reported with an empty value, and the character after it is
         * returned to start the next attribute; for <a b c='1'> "b" is reported empty and 'c' is
         * returned.
         */
        char parse(char aChar)
        {
            int localNameLength = 0;
            int attributeValueIndex = 0;
            char[] attributeName = this.attributeName;
            char[] characters = this.attributeValue;
            char readCharacter = aChar;

            boolean firstChar = true;

            while (!(readCharacter == '=' || readCharacter == '/' || readCharacter == '>')) {
                if (Character.isWhitespace(readCharacter)) {
                    // allowed between attributeName and the '=' sign.
                    readCharacter = skipWS(readCharacter);
                    break;
                }
                if (localNameLength == attributeName.length) {
                    attributeName = doubleLength(attributeName);
                    this.attributeName = attributeName;
                }
                checkNameChar(readCharacter, firstChar);
                firstChar = false;

                attributeName[localNameLength++] = readCharacter;
                readCharacter = nextChar();
            }
            boolean streamAttr = false;
            // Only a single or double quote may open a value after '=' and optional whitespace.
            if (readCharacter == '=') {
                readCharacter = skipWS(nextChar());
                if (readCharacter == S_QUOTE || readCharacter == D_QUOTE) {
                    attributeValueSeperator = readCharacter;
                }
                else {
                    throw new XmlParseException(logger, XmlParserMessages.XML_PARS_EXPECTQT, 
                            new Object[] {new String(attributeName, 0, localNameLength), 
                            String.valueOf(readerContent, 0, readerLength), 
                            String.valueOf(readerPos), String.valueOf(readerPos + currentPos)}, null);
                }

                readCharacter = nextChar();

                // startAttribute is asked only for non-empty values; an empty value goes straight
                // to the final attribute call with length 0.
                if (readCharacter != attributeValueSeperator) {
                    streamAttr = contentHandler.startAttribute(attributeName, 0, localNameLength);
                }
                while (readCharacter != attributeValueSeperator) {

                    int attributeValueLength;
                    // When the value buffer is full, buffered mode doubles it, while stream mode
                    // passes the filled chunk to attribute and restarts at index 0. Example with
                    // the initial size 50: a 120-character streamed value arrives as 50, 50 and a
                    // final 20.
                    if (attributeValueIndex == characters.length) {
                        if (!streamAttr) {
                            characters = doubleLength(characters);
                            this.attributeValue = characters;
                            attributeValueLength = attributeValueIndex;
                        }
                        else {
                            contentHandler.attribute(attributeName, 0, localNameLength, characters, 0,
                                    attributeValueIndex);
                            attributeValueLength = 0;
                        }
                    }
                    else {
                        attributeValueLength = attributeValueIndex;
                    }

                    if (readCharacter == '&') {
                        // Entity names are parsed into the text buffer from index 0, which holds
                        // no pending text because that text was sent before the tag.
                        readCharacter = parseEntity(0);
                    }

                    characters[attributeValueLength++] = readCharacter;
                    attributeValueIndex = attributeValueLength;
                    readCharacter = nextChar();
                }
                // Skips whitespace after the closing quote so the caller sees the next attribute
                // or the tag end.
                readCharacter = skipWS(nextChar());
            }

            // In stream mode this delivers the last part of the value; otherwise the whole value.
            if (contentHandler != null) {
                int start = 0;
                int length = localNameLength;

                if (removeNamespacePrefix) {
                    start = removeNamespacePrefix(attributeName, 0, length);
                    if (start > 0) {
                        length -= start;
                    }
                }
                contentHandler.attribute(attributeName, start, length, characters, 0, attributeValueIndex);
            }

            return readCharacter;
        }

    }

    /**
     * Forwards each event to the wrapped handler and echoes it as markup to the writer: '<' and
     * name on start, ' name="value"' per attribute, '>' at endAttributes, escaped text, and
     * '</name>' at each end, so "<a/>" is written as "<a></a>". Most events are written only while
     * a wrapped handler is set; endElement is written whenever a writer is set.
     */
    public static final class CopyToWriterContentHandler implements XmlContentHandler
    {
        private XmlContentHandler handlerToWrap;
        private Writer writer;

        CopyToWriterContentHandler()
        {
            super();
        }

        void setContentHandler(XmlContentHandler aHandlerToWrap)
        {
            handlerToWrap = aHandlerToWrap;
        }
        
        void setWriter(Writer aWriter)
        {
            writer = aWriter;
        }
        
        XmlContentHandler getContentHandler()
        {
        	return handlerToWrap;
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#startDocument()
         */
        @Override
		public void startDocument()
        {
            if (handlerToWrap != null) {
            	handlerToWrap.startDocument();
            }
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#startAttribute(char[], int, int)
         */
        @Override
		public boolean startAttribute(char[] ch, int i, int j)
        {
            if (handlerToWrap != null) {
            	return handlerToWrap.startAttribute(ch, i, j);
            }

            // Without a wrapped handler attribute values are buffered.
            return false;
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#endDocument()
         */
        @Override
		public void endDocument()
        {
            if (handlerToWrap != null) {
            	handlerToWrap.endDocument();
            }
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#characters(char[], int, int)
         */
        @Override
		public void characters(char ch[], int start, int length)
        {
            if (handlerToWrap != null) {
            	handlerToWrap.characters(ch, start, length);
                if (writer != null) {
                	try {
                        // Write failures become IllegalStateException because the handler methods
                        // declare no checked exceptions.
                        XmlParserTools.escapeText(writer, ch, start, length);
					} catch (IOException e) {
						throw new IllegalStateException("Can not writer to writer "+writer);
					}
                }
            }
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#startElement(char[], int, int)
         */
        @Override
		public void startElement(char[] localName, int startNamePos, int localNameLength)
        {
            if (handlerToWrap != null) {
                handlerToWrap.startElement(localName, startNamePos, localNameLength);
                if (writer != null) {
                	try {
                        writer.write('<');
						writer.write(localName, startNamePos, localNameLength);
					} catch (IOException e) {
						throw new IllegalStateException("Can not writer to writer "+writer);
					}
                }
            }
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#endElement(char[], int, int)
         */
        @Override
		public void endElement(char[] local, int start, int length)
        {
            if (handlerToWrap != null) {
                handlerToWrap.endElement(local, start, length);
            }
            if (writer != null) {
            	try {
                    writer.write("</");
                	writer.write(local, start, length);
                    writer.write('>');
				} catch (IOException e) {
					throw new IllegalStateException("Can not writer to writer "+writer);
				}
            }
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#attribute(char[], int, int, char[], int, int)
         */
        @Override
		public void attribute(char[] local, int localStart, int localLength, char[] value, int valueStart, int valueLength)
        {
            if (handlerToWrap != null) {
                handlerToWrap.attribute(local, localStart, localLength, value, valueStart, valueLength);
                if (writer != null) {
                	try {
						writer.write(' ');
						writer.write(local, localStart, localLength);
	                	writer.write('=');
	                	writer.write('"');
	                	// Values are always written in double quotes and escaped, whatever quote
	                	// the input used.
	                	XmlParserTools.escapeText(writer, value, valueStart, valueLength);
	                	writer.write('"');
					} catch (IOException e) {
						throw new IllegalStateException("Can not writer to writer "+writer);
					}
                }
            }
        }

        /* (non-Javadoc)
         * @see com.sap.mobile.healthcare.xml.XmlContentHandler#endAttributes()
         */
        @Override
		public void endAttributes()
        {
            if (handlerToWrap != null) {
                handlerToWrap.endAttributes();
                if (writer != null) {
                	try {
                        writer.write('>');
					} catch (IOException e) {
						throw new IllegalStateException("Can not writer to writer "+writer);
					}
                }
            }
        }

    }

}
