/*
 * Serializable root of the metadata model, holding the entity types, entity containers and
 * associations of one namespace. Entity types, properties and navigation properties can be looked
 * up by String or by char array slice. Elements that implement SchemaChild return this object from
 * getSchema.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.io.Serializable;
import java.util.Collection;

public interface Schema extends Serializable 
{
  String getNamespace();
  EntityType getEntityType(final String fullyQualifiedName);
  /**
   * The slice form lets a caller resolve a type name straight from a char buffer.
   */
  EntityType getEntityType(char[] buffer, final int offset, final int length);
  EntityType getEntitySetEntriesType(final String entitySetFulyQualifiedName);
  EntityTypeProperty getEntityTypeProperty(EntityType entityType, String propertyName);
  /**
   * Resolves a property within the given entity type, taking the name as a String or as a char
   * slice in the overload below.
   */
  EntityTypeProperty getEntityTypeProperty(EntityType entityType, char[] buffer, int offset,
      int length);
  NavigationProperty getNavigationProperty(EntityType entityType, String propertyName);
  NavigationProperty getNavigationProperty(EntityType entityType, char[] buffer, int offset,
      int length);
  Collection<EntityType> getEntityTypes();
  Collection<EntityContainer> getEntityContainers();
  Association getAssociation(final String fullyQualifiedName);
  Collection<Association> getAssociations();
}
