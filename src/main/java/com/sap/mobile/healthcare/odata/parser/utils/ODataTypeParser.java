/*
 * Converts OData literal text to Java values and back, all through static methods with no shared
 * state. The parse methods strip a typed prefix such as guid' together with the final character
 * when that prefix is present, then convert what is left; unprefixed text is converted as it
 * stands. The escape methods build the prefixed or suffixed literal around the bare text from the
 * matching convertToEdm method. Date, time and offset values are handed to ODataDateTimeParser,
 * ODataTimeParser and ODataDateTimeOffsetParser in both directions. Each method that takes a value
 * returns null for null.
 */
package com.sap.mobile.healthcare.odata.parser.utils;

import android.util.Base64;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class ODataTypeParser implements Serializable {
    private static final long serialVersionUID = 5042954585368191519L;

    /**
     * Prefixes of typed literals; the parse methods remove one of these plus the closing
     * character, so guid'abc' yields abc.
     */
    private static final String GUID = "guid'";
    private static final String BINARY = "binary'";
    private static final String HEX = "X'";
    private static final String DATETIME = "datetime'";
    private static final String TIME = "time'";
    private static final String DATETIMEOFFSET = "datetimeoffset'";
    private static final String APPOSTROPHE = "'";
    /**
     * Type suffixes added by the escape methods: 5 becomes 5L as Int64, 5M as Decimal, and 5.0
     * becomes 5.0f as Single.
     */
    private static final String CAP_L = "L";
    private static final String CAP_M = "M";
    private static final String F = "f";
    /**
     * A char so that indexOf can search the lower-cased Int64 text for the suffix.
     */
    private static final char L = 'l';
    private static final String M = "m";
    /**
     * Returned unquoted by escapeNull, so it reads as the null literal rather than the string
     * null.
     */
    private static final String NULL = "null";

    public static Boolean parseEdmBoolean(final String booleanValue) {
        // new Boolean(String) gives true only for true in any letter case; any other text, even
        // yes or an empty string, gives false rather than an error.
        return booleanValue == null ? null : new Boolean(booleanValue);
    }

    public static byte[] parseEdmBinary(final String binaryValue) {
        if (binaryValue == null) {
            return null;
        } else {
            final String transferString;
            // The trailing-character cut assumes the literal ends with its closing apostrophe, so
            // binary'QUJD' passes QUJD to the decoder.
            if (binaryValue.startsWith(BINARY)) {
                transferString = binaryValue.substring(BINARY.length(),
                        binaryValue.length() - APPOSTROPHE.length());
            } else if (binaryValue.startsWith(HEX)) {
                transferString = binaryValue.substring(HEX.length(),
                        binaryValue.length() - APPOSTROPHE.length());
            } else {
                transferString = binaryValue;
            }
            // Both prefixed forms and bare text go through the same Base64 decoding.
            return Base64.decode(transferString, Base64.DEFAULT);
        }
    }

    public static Short parseEdmByte(final String byteValue) {
        // Read in base 16, so ff gives 255 and 7f gives 127; text above 7fff or with non-hex
        // digits throws NumberFormatException.
        return byteValue == null ? null : Short.parseShort(byteValue, 16);
    }

    public static Date parseEdmDateTime(final String dateValue) throws ParseException {
        if (dateValue == null) {
            return null;
        } else {
            final String transferString;
            if (dateValue.startsWith(DATETIME)) {
                // datetime'X' is reduced to X; how X is read is left to ODataDateTimeParser, whose
                // ParseException passes straight to the caller.
                transferString = dateValue.substring(DATETIME.length(), dateValue.length() - APPOSTROPHE.length());
            } else {
                transferString = dateValue;
            }
            return ODataDateTimeParser.parseEdmDateTime(transferString);
        }
    }

    public static Long parseEdmDecimal(final String decimalValue) {
        if (decimalValue == null) {
            return null;
        } else {
            // The suffix test is made on a lower-cased copy so that both M and m match, but the
            // cut is taken from the original text, so 12M becomes 12.
            String lowerValue = decimalValue.toLowerCase();
            if (lowerValue.endsWith(M)) {
                lowerValue = decimalValue.substring(0, decimalValue.length() - 1);
            }
            // The value is read as a Long, so only whole numbers parse; 12.5M throws
            // NumberFormatException after the suffix is removed.
            return new Long(lowerValue);
        }
    }

    public static Double parseEdmDouble(final String doubleValue) {
        return doubleValue == null ? null : new Double(doubleValue);
    }

    public static Float parseEdmSingle(final String floatValue) {
        return floatValue == null ? null : new Float(floatValue);
    }

    public static String parseEdmGUID(final String guidValue) {
        String transferValue;
        if (guidValue == null) {
            transferValue = null;
        } else if (guidValue.startsWith(GUID)) {
            // guid'1234-ab' yields 1234-ab; the text inside is not checked for GUID shape.
            transferValue = guidValue.substring(GUID.length(), guidValue.length() - APPOSTROPHE.length());
        } else {
            transferValue = guidValue;
        }
        return transferValue;
    }

    public static Short parseEdmInt16(final String int16Value) {
        return int16Value == null ? null : new Short(int16Value);
    }

    public static Integer parseEdmInt32(final String int32Value) {
        return int32Value == null ? null : new Integer(int32Value);
    }

    public static Long parseEdmInt64(final String int64Value) {
        if (int64Value == null) {
            return null;
        } else {
            // The search finds an l in either case anywhere in the text, and the branch then drops
            // only the last character: 42L and 42l both give 42.
            if (int64Value.toLowerCase().indexOf(L) != -1) {
                return new Long(int64Value.substring(0, int64Value.length() - 1));
            } else {
                return new Long(int64Value);
            }
        }

    }

    public static Byte parseEdmSByte(final String sByteValue) {
        // Parsed as decimal text into a signed byte, so the range is -128 to 127; 200 throws
        // NumberFormatException.
        return sByteValue == null ? null : new Byte(sByteValue);
    }

    public static String parseEdmString(final String stringValue) {
        return stringValue == null ? null : stringValue;
    }

    public static Date parseEdmTime(final String timeValue) throws ParseException {
        if (timeValue == null) {
            return null;
        } else {
            final String transferString;
            if (timeValue.startsWith(TIME)) {
                // time'X' is reduced to X, which ODataTimeParser then reads.
                transferString = timeValue.substring(TIME.length(), timeValue.length() - APPOSTROPHE.length());
            } else {
                transferString = timeValue;
            }
            return ODataTimeParser.parseEdmTime(transferString);
        }
    }

    public static Date parseEdmDateTimeOffset(final String dateTimeOffsetValue) throws ParseException {
        if (dateTimeOffsetValue == null) {
            return null;
        } else {
            final String transferString;
            if (dateTimeOffsetValue.startsWith(DATETIMEOFFSET)) {
                // datetimeoffset'X' is reduced to X and passed to ODataDateTimeOffsetParser; any
                // ParseException reaches the caller.
                transferString = dateTimeOffsetValue.substring(DATETIMEOFFSET.length(), dateTimeOffsetValue.length() - APPOSTROPHE.length());
            } else {
                transferString = dateTimeOffsetValue;
            }
            return ODataDateTimeOffsetParser.parseEdmDateTimeOffset(transferString);
        }
    }

    public static String escapeBoolean(final Boolean booleanValue) {
        // Gives true or false without a prefix.
        return booleanValue == null ? null : convertToEdmBoolean(booleanValue);
    }

    public static String escapeByte(final Short shortValue) {
        // Writes the value as hex digits without a prefix, so 255 gives ff, the form parseEdmByte
        // reads back.
        return shortValue == null ? null : convertToEdmByte(shortValue);
    }

    public static String escapeDateTime(final Date dateValue) {
        // Wraps the formatted date as datetime'...', which parseEdmDateTime strips again before
        // parsing.
        return dateValue == null ? null : DATETIME + convertToEdmDateTime(dateValue) + APPOSTROPHE;
    }

    public static String escapeDateTimeOffset(final Date dateValue) {
        return dateValue == null ? null : DATETIMEOFFSET + convertToEdmDateTimeOffset(dateValue) + APPOSTROPHE;
    }

    public static String escapeDecimal(final Long longValue) {
        // 12 becomes 12M; parseEdmDecimal removes that suffix when reading.
        return longValue == null ? null : convertToEdmDecimal(longValue) + CAP_M;
    }

    public static String escapeDouble(final Double doubleValue) {
        return doubleValue == null ? null : convertToEdmDouble(doubleValue);
    }

    public static String escapeGuid(final String guidValue) {
        // abc becomes guid'abc'; the value itself is passed through unchanged.
        return guidValue == null ? null : GUID + convertToEdmGUID(guidValue) + APPOSTROPHE;
    }

    public static String escapeInt16(final Short shortValue) {
        return shortValue == null ? null : convertToEdmInt16(shortValue);
    }

    public static String escapeInt32(final Integer intValue) {
        return intValue == null ? null : convertToEdmInt32(intValue);
    }

    public static String escapeInt64(final Long longValue) {
        // 42 becomes 42L, the form parseEdmInt64 expects when a suffix is present.
        return longValue == null ? null : convertToEdmInt64(longValue) + CAP_L;
    }

    public static String escapeSByte(final Byte byteValue) {
        return byteValue == null ? null : convertToEdmSByte(byteValue);
    }

    public static String escapeSingle(final Float floatValue) {
        // 1.5 becomes 1.5f using Float.toString, so large or small values can come out in exponent
        // form, such as 1.0E10f.
        return floatValue == null ? null : convertToEdmSingle(floatValue) + F;
    }

    public static String escapeString(final String stringValue) {
        // Quotes inside the value are doubled, so an apostrophe stays part of the literal.
        return stringValue == null ? null : APPOSTROPHE
                + convertToEdmString(stringValue).replace(APPOSTROPHE, APPOSTROPHE + APPOSTROPHE)
                + APPOSTROPHE;
    }

    public static String escapeTime(final Date dateValue) {
        // Wraps ODataTimeParser output as time'...'.
        return dateValue == null ? null : TIME + convertToEdmTime(dateValue) + APPOSTROPHE;
    }

    public static String escapeBinary(final byte[] binaryValue) {
        // NO_WRAP keeps the literal on one line, without the line breaks that DEFAULT adds.
        return binaryValue == null ? null : BINARY + Base64.encodeToString(binaryValue, Base64.NO_WRAP) + APPOSTROPHE;
    }

    public static String escapeNull() {
        return NULL;
    }

    public static String convertToEdmBinary(final byte[] binaryValue) {
        // Base64.DEFAULT adds line breaks to long output and a trailing newline; escapeBinary
        // encodes its literal without them.
        return binaryValue == null ? null : Base64.encodeToString(binaryValue, Base64.DEFAULT);
    }

    public static String convertToEdmBoolean(final Boolean boolValue) {
        return boolValue == null ? null : boolValue.toString();
    }

    public static String convertToEdmByte(final Short shortValue) {
        // The short is widened to int before hex conversion, so 255 gives ff.
        return shortValue == null ? null : Integer.toHexString(shortValue.shortValue());
    }

    public static String convertToEdmInt16(final Short shortValue) {
        return shortValue == null ? null : shortValue.toString();
    }

    public static String convertToEdmTime(final Date dateValue) {
        // Each date-like convertToEdm method returns only the formatted text; the escape methods
        // add the prefix and apostrophe.
        return dateValue == null ? null : ODataTimeParser.formatEdmTime(dateValue);
    }

    public static String convertToEdmDateTime(final Date dateValue) {
        return dateValue == null ? null : ODataDateTimeParser.formatEdmDateTime(dateValue);
    }

    public static String convertToEdmDateTimeOffset(final Date dateValue) {
        return dateValue == null ? null : ODataDateTimeOffsetParser.formatEdmDateTimeOffset(dateValue);
    }

    public static String convertToEdmInt64(final Long longValue) {
        return longValue == null ? null : longValue.toString();
    }

    public static String convertToEdmDecimal(final Long longValue) {
        // Plain decimal digits with no M suffix; escapeDecimal adds it.
        return longValue == null ? null : longValue.toString();
    }

    public static String convertToEdmString(final String stringValue) {
        // Returns the input as is, with no quoting or apostrophe doubling; that happens in
        // escapeString.
        return stringValue == null ? null : stringValue;
    }

    public static String convertToEdmGUID(final String stringValue) {
        return stringValue == null ? null : stringValue;
    }

    public static String convertToEdmInt32(final Integer intValue) {
        return intValue == null ? null : intValue.toString();
    }

    public static String convertToEdmSByte(final Byte byteValue) {
        return byteValue == null ? null : byteValue.toString();
    }

    public static String convertToEdmSingle(final Float floatValue) {
        // Float.toString output, without the f suffix that escapeSingle appends.
        return floatValue == null ? null : floatValue.toString();
    }

    public static String convertToEdmDouble(final Double doubleValue) {
        return doubleValue == null ? null : doubleValue.toString();
    }
}
