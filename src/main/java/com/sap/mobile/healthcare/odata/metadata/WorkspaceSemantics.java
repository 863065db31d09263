/*
 * Parses the lower-case values "things" and "data" into constants, either from a String or from a
 * char slice. Any other text, including different casing, throws IllegalArgumentException.
 */
package com.sap.mobile.healthcare.odata.metadata;

public enum WorkspaceSemantics {
  
  THINGS, DATA;
  
  private final static String V_THINGS = "things";
  
  private final static String V_DATA = "data";
  
  /**
   * DATA is tested before THINGS, but because matching is exact the order does not change the
   * result. Null input falls through to the exception.
   */
  public static WorkspaceSemantics fromString(final String semantics) {
    if (V_DATA.equals(semantics)) {
      return DATA;
    } else if (V_THINGS.equals(semantics)) {
      return THINGS;
    } else {
      throw new IllegalArgumentException(
          "Error! No WorkspaceSemantics known for string value " + semantics);
    }
  }

  /**
   * Applies the same mapping to buffer[offset .. offset+length-1]. A length of 4 can match only
   * "data", and a length of 6 only "things".
   */
  public static WorkspaceSemantics fromCharArray(final char[] semantics,
      final int offset, final int length) {
    if (equals(semantics, offset, length, V_DATA)) {
      return DATA;
    } else if (equals(semantics, offset, length, V_THINGS)) {
      return THINGS;
    } else {
      throw new IllegalArgumentException(
          "Error! No WorkspaceSemantics known for string value " +
          new String(semantics, offset, length));
    }
  }
  
  /**
   * Compares from right to left, and only when the lengths agree; otherwise it returns false
   * without reading the buffer.
   */
  private static boolean equals(final char[] buffer, final int offset, final int length,
      final String value) {
    boolean eq = false;
    if (value.length() == length) {
      int valueIndex = value.length();
      int bufferIndex = offset + length;
      // Halts at the first differing character. valueIndex falls below zero only after a full
      // match.
      while (--valueIndex >= 0 && buffer[--bufferIndex] == value.charAt(valueIndex))
        ;
      if (valueIndex < 0)
        eq = true;
    }
    return eq;
  }
}
