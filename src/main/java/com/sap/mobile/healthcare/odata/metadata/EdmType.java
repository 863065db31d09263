/*
 * Lists the OData primitive types and ties each one to its "Edm."-prefixed name, which toString
 * returns. fromString and fromCharArray turn such a name back into a constant by testing the
 * constants one at a time against toString. Changing a constant's text therefore changes parsing
 * and printing together. Text that matches no constant throws IllegalArgumentException.
 */
package com.sap.mobile.healthcare.odata.metadata;

public enum EdmType 
{
  
  /**
   * Each constant carries the exact type name that the lookups compare against.
   */
  BINARY("Edm.Binary"),
  BOOLEAN("Edm.Boolean"),
  BYTE("Edm.Byte"),
  DATETIME("Edm.DateTime"),
  DATETIMEOFFSET("Edm.DateTimeOffset"),
  DECIMAL("Edm.Decimal"),
  DOUBLE("Edm.Double"),
  GUID("Edm.Guid"),
  INT16("Edm.Int16"),
  INT32("Edm.Int32"),
  INT64("Edm.Int64"),
  SBYTE("Edm.SByte"),
  SINGLE("Edm.Single"),
  STRING("Edm.String"),
  TIME("Edm.Time"),
  NULL("Edm.Null");
  
  /**
   * Holds the wire name that toString returns and that both lookup methods use. It is set once for
   * each constant.
   */
  private String edmStringValue;
  
  private EdmType(final String edmStringValue) {
    this.edmStringValue = edmStringValue;
  }
  
  /**
   * Matching is exact and case-sensitive. The method calls equals on the argument, so a null
   * edmType throws NullPointerException, whereas Cardinality.fromString compares from the constant
   * side.
   */
  public static EdmType fromString(final String edmType) {
    EdmType type;
    // Because every test is an exact match, the order of the checks affects only speed. For
    // example, "Edm.DateTime" never matches DATETIMEOFFSET.
    if (edmType.equals(BINARY.toString())) {
      type = BINARY;
    } else if (edmType.equals(BOOLEAN.toString())) {
      type = BOOLEAN;
    } else if (edmType.equals(BYTE.toString())) {
      type = BYTE;
    } else if (edmType.equals(DATETIME.toString())) {
      type = DATETIME;
    } else if (edmType.equals(DECIMAL.toString())) {
      type = DECIMAL;
    } else if (edmType.equals(DOUBLE.toString())) {
      type =DOUBLE;
    } else if (edmType.equals(SINGLE.toString())) {
      type = SINGLE;
    } else if (edmType.equals(GUID.toString())) {
      type = GUID;
    } else if (edmType.equals(INT16.toString())) {
      type = INT16;
    } else if (edmType.equals(INT32.toString())) {
      type = INT32;
    } else if (edmType.equals(INT64.toString())) {
      type = INT64;
    } else if (edmType.equals(SBYTE.toString())) {
      type = SBYTE;
    } else if (edmType.equals(STRING.toString())) {
      type = STRING;
    } else if (edmType.equals(TIME.toString())) {
      type = TIME;
    } else if (edmType.equals(DATETIMEOFFSET.toString())) {
      type = DATETIMEOFFSET;
    } else if (edmType.equals(NULL.toString())) {
      type = NULL;
    } else {
      throw new IllegalArgumentException(
          "Error! There is no enum constant for the given string type: " + edmType);
    }
    return type;
  }
  
  /**
   * Performs the same lookup on a char slice. For example, a slice at offset 4 with length 9 that
   * holds "Edm.Int32" matches INT32. equals rejects any candidate of a different length before it
   * reads the buffer.
   */
  public static EdmType fromCharArray(final char [] edmType, final int offset,
      final int length) {
    EdmType type;
    if (equals(edmType, offset, length, BINARY.toString())) {
      type = BINARY;
    } else if (equals(edmType, offset, length, BOOLEAN.toString())) {
      type = BOOLEAN;
    } else if (equals(edmType, offset, length, BYTE.toString())) {
      type = BYTE;
    } else if (equals(edmType, offset, length, DATETIME.toString())) {
      type = DATETIME;
    } else if (equals(edmType, offset, length, DECIMAL.toString())) {
      type = DECIMAL;
    } else if (equals(edmType, offset, length, DOUBLE.toString())) {
      type =DOUBLE;
    } else if (equals(edmType, offset, length, SINGLE.toString())) {
      type = SINGLE;
    } else if (equals(edmType, offset, length, GUID.toString())) {
      type = GUID;
    } else if (equals(edmType, offset, length, INT16.toString())) {
      type = INT16;
    } else if (equals(edmType, offset, length, INT32.toString())) {
      type = INT32;
    } else if (equals(edmType, offset, length, INT64.toString())) {
      type = INT64;
    } else if (equals(edmType, offset, length, SBYTE.toString())) {
      type = SBYTE;
    } else if (equals(edmType, offset, length, STRING.toString())) {
      type = STRING;
    } else if (equals(edmType, offset, length, TIME.toString())) {
      type = TIME;
    } else if (equals(edmType, offset, length, DATETIMEOFFSET.toString())) {
      type = DATETIMEOFFSET;
    } else if (equals(edmType, offset, length, NULL.toString())) {
      type = NULL;
    } else {
      throw new IllegalArgumentException(
          "Error! There is no enum constant for the given string type: " +
          new String(edmType, offset, length));
    }
    return type;
  }
    
  /**
   * Returns the Edm name instead of the constant name, so name() and toString() differ: INT32
   * prints as Edm.Int32.
   */
  @Override
  public String toString() {
    return this.edmStringValue;
  }

  /**
   * Compares characters from right to left, as the other enums here do. The lengths must be equal
   * before any buffer index is read.
   */
  private static boolean equals(final char[] buffer, final int offset, final int length,
      final String value) {
    boolean eq = false;
    if (value.length() == length) {
      int valueIndex = value.length();
      int bufferIndex = offset + length;
      // Stops at the first differing character. valueIndex falls below zero only when every
      // character matched.
      while (--valueIndex >= 0 && buffer[--bufferIndex] == value.charAt(valueIndex))
        ;
      if (valueIndex < 0)
        eq = true;
    }
    return eq;
  }
}
