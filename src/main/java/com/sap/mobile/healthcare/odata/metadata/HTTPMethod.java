/*
 * Maps the upper-case verbs GET, PUT, POST, DELETE and MERGE to constants, either from a String or
 * from a char slice. Anything else throws IllegalArgumentException. Matching is exact and
 * case-sensitive, so "get" fails.
 */
package com.sap.mobile.healthcare.odata.metadata;

public enum HTTPMethod {

  POST, GET, PUT, DELETE, MERGE;
  
  private final static String V_GET = "GET";
  
  private final static String V_PUT = "PUT";
  
  private final static String V_POST = "POST";
  
  private final static String V_DELETE = "DELETE";
  
  private final static String V_MERGE = "MERGE";
  
  /**
   * Each check calls equals on the constant string, so a null method matches nothing and reaches
   * the IllegalArgumentException instead of causing a NullPointerException.
   */
  public static HTTPMethod fromString(final String method) {
    if (V_GET.equals(method)) {
      return HTTPMethod.GET;
    } else if (V_PUT.equals(method)) {
      return HTTPMethod.PUT;
    } else if (V_POST.equals(method)) {
      return HTTPMethod.POST;
    } else if (V_DELETE.equals(method)) {
      return HTTPMethod.DELETE;
    } else if (V_MERGE.equals(method)) {
      return HTTPMethod.MERGE;
    } else {
      throw new IllegalArgumentException("Error! No suitable HTTP Method found for String " +
          "parameter " + method);
    }
  }
  
  /**
   * Checks buffer[offset .. offset+length-1]. For example, offset 2 and length 3 over the chars "x
   * GET" select "GET" and return GET.
   */
  public static HTTPMethod fromCharArray(final char[] method, final int offset,
      final int length) {
    if (equals(method, offset, length, V_GET)) {
      return HTTPMethod.GET;
    } else if (equals(method, offset, length, V_PUT)) {
      return HTTPMethod.PUT;
    } else if (equals(method, offset, length, V_POST)) {
      return HTTPMethod.POST;
    } else if (equals(method, offset, length, V_DELETE)) {
      return HTTPMethod.DELETE;
    } else if (equals(method, offset, length, V_MERGE)) {
      return HTTPMethod.MERGE;
    } else {
      throw new IllegalArgumentException("Error! No suitable HTTP Method found for String " +
          "parameter " + new String(method, offset, length));
    }
  }
  
  /**
   * Walks both strings from the end. If the lengths differ it returns false without touching the
   * buffer.
   */
  private static boolean equals(final char[] buffer, final int offset, final int length,
      final String value) {
    boolean eq = false;
    if (value.length() == length) {
      int valueIndex = value.length();
      int bufferIndex = offset + length;
      // Stops at the first differing character. valueIndex ends at -1 only when every character
      // matched.
      while (--valueIndex >= 0 && buffer[--bufferIndex] == value.charAt(valueIndex))
        ;
      if (valueIndex < 0)
        eq = true;
    }
    return eq;
  }
}
