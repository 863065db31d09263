/*
 * Maps the multiplicity text "1", "0..1" and "*" to the three constants, either from a String or
 * from a slice of a char array. Both entry points throw IllegalArgumentException on any other
 * text.
 */
package com.sap.mobile.healthcare.odata.metadata;

public enum Cardinality {

  ONE, ZERO_TO_ONE, MANY;
  
  private final static String VAL_ONE = "1";
  
  private final static String VAL_ZERO_TO_ONE = "0..1";
  
  private final static String VAL_MANY = "*";
  
  /**
   * Each check calls equals on the constant string, so a null multiplicity matches nothing and
   * ends in the exception rather than a NullPointerException.
   */
  public static Cardinality fromString(final String multiplicity) {
    if (VAL_ONE.equals(multiplicity))
      return Cardinality.ONE;
    else if (VAL_ZERO_TO_ONE.equals(multiplicity))
      return Cardinality.ZERO_TO_ONE;
    else if (VAL_MANY.equals(multiplicity))
      return Cardinality.MANY;
    else
      throw new IllegalArgumentException(
          "Error! There is no enum constant for the given string multiplicity: " +
          multiplicity);
  }
  
    /**
     * Applies the same mapping to buffer[offset .. offset+length-1] without building a String
     * first. A String is created only for the error message when nothing matches.
     */
    public static Cardinality fromCharArray(final char[] cardinality, final int offset,
      final int length) {
    if (equals(cardinality, offset, length, VAL_ONE))
      return Cardinality.ONE;
    else if (equals(cardinality, offset, length, VAL_MANY))
      return Cardinality.MANY;
    else if (equals(cardinality, offset, length, VAL_ZERO_TO_ONE))
      return Cardinality.ZERO_TO_ONE;
    else
      throw new IllegalArgumentException(
          "Error! There is no enum constant for the given string multiplicity: " +
          new String(cardinality, offset, length));
  }

  /**
   * Compares the slice with value from right to left. If the lengths differ it returns false
   * without reading the buffer.
   */
  private static boolean equals(final char[] buffer, final int offset, final int length,
      final String value) {
    boolean eq = false;
    if (value.length() == length) {
      int valueIndex = value.length();
      int bufferIndex = offset + length;
      // The loop stops at the first differing character. valueIndex drops below zero only when
      // every character matched; for example, "0..1" compared with itself ends at -1.
      while (--valueIndex >= 0 && buffer[--bufferIndex] == value.charAt(valueIndex))
        ;
      if (valueIndex < 0)
        eq = true;
    }
    return eq;
  }
  
}
