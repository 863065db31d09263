/*
 * A named, typed function parameter with its direction mode and the function import that owns it.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface FunctionParameter extends SchemaChild {
  String getName();
  EdmType getType();
  ParameterMode getMode();
  FunctionImport getFunctionImport();
}
