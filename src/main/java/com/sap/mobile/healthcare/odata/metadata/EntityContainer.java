/*
 * Groups a container's entity sets, function imports and association sets. Each kind can be
 * fetched as a collection or by name, and the container also reports whether it is the default
 * one.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.util.Collection;

public interface EntityContainer extends SchemaChild 
{
  String getName();
  boolean isDefaultEntityContainer();
  EntitySet getEntitySet(final String name);
  Collection<EntitySet> getEntitySets();
  FunctionImport getFunctionImport(final String name);
  Collection<FunctionImport> getFunctionImports();
  Collection<AssociationSet> getAssociationSets();
  AssociationSet getAssociationSet(final String name);
}
