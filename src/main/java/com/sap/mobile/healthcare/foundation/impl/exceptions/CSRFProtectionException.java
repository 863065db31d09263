/*
 * Checked exception offering the four usual Exception constructors, which pass any message and
 * cause straight to the superclass.
 */
package com.sap.mobile.healthcare.foundation.impl.exceptions;

public class CSRFProtectionException extends Exception {
  private static final long serialVersionUID = 7527841443859712070L;
  public CSRFProtectionException() {
  }

  public CSRFProtectionException(String message) {
      super(message);
  }

  public CSRFProtectionException(Throwable cause) {
      super(cause);
  }

  public CSRFProtectionException(String message, Throwable cause) {
      super(message, cause);
  }

}
