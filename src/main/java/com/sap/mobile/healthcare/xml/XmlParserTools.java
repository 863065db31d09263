package com.sap.mobile.healthcare.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * Helpers of the {@link XmlParser} and its handlers, working on a range of a character buffer
 * so that no String has to be built.
 */
public final class XmlParserTools
{
    private XmlParserTools()
    {
        super();
    }

    /**
     * @return true if the characters buf[start..start+len) are exactly the string s.
     */
    public static boolean equals(char[] buf, int start, int len, String s)
    {
        // A null string or buffer never matches, not even two nulls. The range is not checked
        // against the buffer, so a range past its end throws ArrayIndexOutOfBoundsException.
        if (s == null || buf == null || s.length() != len) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            if (buf[start + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the characters buf[start..start+len) are the string s, ignoring case.
     */
    public static boolean equalsIgnoreCase(char[] buf, int start, int len, String s)
    {
        if (s == null || buf == null || s.length() != len) {
            return false;
        }
        // The lengths are already known to be equal, so this compares the whole range. Building
        // the String throws IndexOutOfBoundsException if the range lies outside the buffer.
        return s.regionMatches(true, 0, new String(buf, start, len), 0, len);
    }

    /**
     * Reads a boolean value that starts at the given position: true when the characters there
     * are "true" (in any case) or "1", false otherwise.
     */
    public static boolean parseBoolean(char[] value, int start)
    {
        if (value == null || start < 0 || start >= value.length) {
            return false;
        }
        // Only the first character is looked at, so "10" or "1x" also read as true.
        if (value[start] == '1') {
            return true;
        }
        final String t = "true";
        // Guards the comparison against reading past the end: "tr" at the end of the buffer gives
        // false. Only four characters are compared, so "TRUEx" reads as true.
        if (start + t.length() > value.length) {
            return false;
        }
        return equalsIgnoreCase(value, start, t.length(), t);
    }

    /**
     * Writes the characters buf[start..start+len) to the writer, replacing the XML special
     * characters &amp; &lt; &gt; &quot; and &apos; by their entity references.
     */
    public static void escapeText(Writer writer, char[] buf, int start, int len) throws IOException
    {
        final int end = start + len;
        // run is the first character not yet written. Plain characters are written in runs, so
        // "a<b" gives three writes: "a", "&lt;" and "b".
        int run = start;
        for (int i = start; i < end; i++) {
            final String entity;
            switch (buf[i]) {
                case '&':
                    entity = "&amp;";
                    break;
                case '<':
                    entity = "&lt;";
                    break;
                case '>':
                    entity = "&gt;";
                    break;
                case '"':
                    entity = "&quot;";
                    break;
                case '\'':
                    entity = "&apos;";
                    break;
                default:
                    continue;
            }
            if (i > run) {
                writer.write(buf, run, i - run);
            }
            writer.write(entity);
            run = i + 1;
        }
        // Writes the run after the last special character. With len 0 nothing is written at all.
        if (end > run) {
            writer.write(buf, run, end - run);
        }
    }
}
