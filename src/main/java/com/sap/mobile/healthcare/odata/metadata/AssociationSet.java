/*
 * Read-only view of an association set, giving its name, its ends, the association it is based on
 * and the entity container that owns it.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.util.Collection;

public interface AssociationSet extends SchemaChild 
{
  String getName();
  Collection<AssociationSetEnd> getEnds();
  Association getAssociation();
  EntityContainer getEntityContainer();
}
