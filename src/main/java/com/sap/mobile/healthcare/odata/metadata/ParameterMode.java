/*
 * Converts the mode strings "In", "Out" and "InOut" into constants, either from a String or from a
 * char slice. Matching is case-sensitive, and unknown text throws IllegalArgumentException.
 */
package com.sap.mobile.healthcare.odata.metadata;

public enum ParameterMode {

  IN, OUT, INOUT;
  
  private final static String V_IN = "In";
  
  private final static String V_OUT = "Out";
  
  private final static String V_INOUT = "InOut";
  
  /**
   * Each check calls equals on the constant string, so a null mode matches nothing and throws
   * IllegalArgumentException.
   */
  public static ParameterMode fromString(final String mode) {
    if (V_IN.equals(mode)) {
      return ParameterMode.IN;
    } else if (V_OUT.equals(mode)) {
      return ParameterMode.OUT;
    } else if (V_INOUT.equals(mode)) {
      return ParameterMode.INOUT;
    } else {
      throw new IllegalArgumentException(
          "Error! There is no parameter mode for the given string value of " + mode);
    }
  }
  
  /**
   * The length check stops "In" from matching the start of "InOut". A five-character slice can
   * match only V_INOUT, and a two-character slice only V_IN.
   */
  public static ParameterMode fromCharArray(final char[] mode, final int offset,
      final int length) {
    if (equals(mode, offset, length, V_IN)) {
      return ParameterMode.IN;
    } else if (equals(mode, offset, length, V_OUT)) {
      return ParameterMode.OUT;
    } else if (equals(mode, offset, length, V_INOUT)) {
      return ParameterMode.INOUT;
    } else {
      throw new IllegalArgumentException(
          "Error! There is no parameter mode for the given string value of " +
          new String(mode, offset, length));
    }
  }
  
  /**
   * Compares from right to left, and only after confirming that the lengths are equal.
   */
  private static boolean equals(final char[] buffer, final int offset, final int length,
      final String value) {
    boolean eq = false;
    if (value.length() == length) {
      int valueIndex = value.length();
      int bufferIndex = offset + length;
      // The loop exits at the first mismatch. A valueIndex below zero means the whole value
      // matched.
      while (--valueIndex >= 0 && buffer[--bufferIndex] == value.charAt(valueIndex))
        ;
      if (valueIndex < 0)
        eq = true;
    }
    return eq;
  }
}
