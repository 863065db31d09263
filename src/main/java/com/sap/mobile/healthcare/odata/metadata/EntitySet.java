/*
 * Describes a named entity set: its entity type, its owning container, and the search, create,
 * update and delete permissions it reports.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface EntitySet extends SchemaChild 
{
  String getName();
  EntityType getEntityType(); 
  boolean isSearchable();
  boolean isCreatable();
  boolean isUpdatable();
  boolean isDeletable(); 
  EntityContainer getEntityContainer();
}
