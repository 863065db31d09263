/*
 * One end of an association set, which ties a role name to an entity set and links back to its
 * owning set.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface AssociationSetEnd extends SchemaChild 
{
  EntitySet getEntitySet();
  String getRoleName();
  AssociationSet getAssociationSet();
}
