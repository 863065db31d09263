/*
 * A typed, labelled property of an entity type that reports whether it is nullable, whether it is
 * part of the key, and which type owns it.
 */
package com.sap.mobile.healthcare.odata.metadata;

public interface EntityTypeProperty extends SchemaChild 
{
  String getName();
  String getLabel();
  EdmType getDataType();
  boolean isNullable();
  boolean isKeyProperty();
  EntityType getEntityType();
}
