/*
 * A schema child that also reports its namespace and its fully qualified name.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface SchemaNamespaceMember extends SchemaChild 
{
  String getNamespace();
  String getFullyQualifiedName();
}
