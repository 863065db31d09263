/*
 * Describes a callable function import: its parameters (as a collection or by name), its HTTP
 * method, its return entity type, its related entity set, its owning container, and whether it
 * returns a collection.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.util.Collection;

public interface FunctionImport extends SchemaChild {
  String getName();
  EntityType getReturnType();
  EntityContainer getEntityContainer();
  EntitySet getEntitySet();
  HTTPMethod getHttpMethod();
  Collection<FunctionParameter> getParameters();
  FunctionParameter getParameter(final String name);
  boolean returnsCollection();
}
