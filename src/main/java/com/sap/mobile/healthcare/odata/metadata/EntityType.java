/*
 * Namespaced entity type that exposes its properties, its key properties and its navigation
 * properties. Name lookups accept either a String or a char array slice, and a flag reports
 * whether the type has a stream.
 */
package com.sap.mobile.healthcare.odata.metadata;

import java.util.Collection;

public interface EntityType extends SchemaNamespaceMember 
{
  int getPropertiesCount();
  EntityTypeProperty getProperty(final String name);
  /**
   * The slice variant lets a caller look up a name straight from a char buffer without building a
   * String.
   */
  EntityTypeProperty getProperty(final char[] buffer, final int offset, final int length);
  Collection<EntityTypeProperty> getProperties();
  Collection<EntityTypeProperty> getKeyProperties();
  Collection<NavigationProperty> getNavigationProperties();
  NavigationProperty getNavigationProperty(final String name);
  NavigationProperty getNavigationProperty(final char[] buffer, final int offset,
      final int length);
  boolean hasStream(); 
  String getName();
}
