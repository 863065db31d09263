/*
 * Describes one end of an association: its entity type, its cardinality, its role name and a link
 * back to the owning association.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface AssociationEnd extends SchemaChild 
{
  EntityType getType();
  Cardinality getCardinality();
  String getRoleName();
  Association getAssociation();
}
