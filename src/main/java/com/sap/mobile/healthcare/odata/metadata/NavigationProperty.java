package com.sap.mobile.healthcare.odata.metadata;

/**
 * A link from one EntityType to another through an Association, with both role ends and their
 * entity sets.
 */
public interface NavigationProperty extends SchemaChild
{
  String getName();
  EntityType getEntityType();
  Association getRelationship();
  AssociationEnd getFromRole();
  AssociationEnd getToRole();
  EntitySet getFromRoleEntitySet();
  EntitySet getToRoleEntitySet();
}
