/*
 * Read-only view of a named, namespaced association that exposes its ends as a collection.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.util.Collection;

public interface Association extends SchemaNamespaceMember 
{
  String getName();
  Collection<AssociationEnd> getEnds();
}
