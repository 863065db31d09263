/*
 * Holds one schema of the service metadata under a namespace. It indexes entity types and
 * associations by fully qualified name, entity containers by plain name, and the entry type of
 * each entity set by that set's name. Entity type lookups accept either a String or a slice of a
 * char array given by start and length. Property and navigation property lookups use no map here
 * and are passed on to the given parent entity type. Two schemas are equal only when both have the
 * same non-null namespace.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Association;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.util.CharArrayKeyMap;

import java.util.Collection;
import java.util.Collections;

public class SchemaImpl implements Schema {

	private static final long serialVersionUID = 4347576330132873440L;
	private String namespace;
	/**
	 * Keyed by fully qualified name and filled by the one-argument addEntityType.
	 */
	private final CharArrayKeyMap<EntityType> entityTypesByName = new CharArrayKeyMap<EntityType>();
	/**
	 * Maps an entity set name to the entity type of its entries. The two-argument addEntityType
	 * fills it, separately from entityTypesByName.
	 */
	private final CharArrayKeyMap<EntityType> entitySetTypesByName = new CharArrayKeyMap<EntityType>();
	private final CharArrayKeyMap<Association> assocations = new CharArrayKeyMap<Association>();
	private final CharArrayKeyMap<EntityContainer> entityContainers = new CharArrayKeyMap<EntityContainer>();
	private static final String NEWLINE = "\n";

	public SchemaImpl() {
	}

	public SchemaImpl(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getNamespace() {
		return namespace;
	}

	@Override
	public Collection<EntityType> getEntityTypes() {
		return Collections.unmodifiableCollection(entityTypesByName.values());
	}

	/**
	 * Keys the type by its fully qualified name, not its short name, so getEntityType must be
	 * given the qualified form. A null or empty qualified name throws IllegalArgumentException
	 * before anything is stored.
	 */
	public void addEntityType(EntityType entityType) {
		String name = entityType.getFullyQualifiedName();
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException(
					"Error! EntityType name must not be null or empty.");
		}

		entityTypesByName.put(entityType.getFullyQualifiedName(), entityType);
	}

	@Override
	public Collection<Association> getAssociations() {
		return Collections.unmodifiableCollection(assocations.values());
	}

	/**
	 * Also keys by fully qualified name, so getAssociation finds an association only when passed
	 * that same qualified string.
	 */
	public void addAssocation(Association association) {
		String name = association.getFullyQualifiedName();
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException(
					"Error! Association name must not be null or empty.");
		}
		assocations.put(association.getFullyQualifiedName(), association);
	}

	@Override
	public Collection<EntityContainer> getEntityContainers() {
		return Collections.unmodifiableCollection(entityContainers.values());
	}

	/**
	 * Unlike types and associations, containers are keyed by their plain name.
	 */
	public void addEntityContainer(EntityContainer entityContainer) {
		String name = entityContainer.getName();
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException(
					"Error! Name of entity container must not be null or empty.");
		}
		entityContainers.put(entityContainer.getName(), entityContainer);
	}

	@Override
	public EntityType getEntityType(String fullyQualifiedEntityTypename) {
		return entityTypesByName.get(fullyQualifiedEntityTypename);
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Two schemas without a namespace on either side are equal only to themselves. The contents of
	 * the maps are never compared.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equals = false;
		if (o != null) {
			if (o == this) {
				equals = true;
			} else if (o instanceof SchemaImpl) {
				SchemaImpl other = (SchemaImpl) o;
				if (namespace != null && other.namespace != null) {
					equals = namespace.equals(other.namespace);
				}
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return namespace != null ? namespace.hashCode() : super.hashCode();
	}

	/**
	 * Does the same lookup as the String overload, but the key is the entityTypeNameLength
	 * characters starting at entityTypeNameStart.
	 */
	@Override
	public EntityType getEntityType(char[] fullyQualifiedEntityTypename,
			int entityTypeNameStart, int entityTypeNameLength) {
		return entityTypesByName.get(fullyQualifiedEntityTypename,
				entityTypeNameStart, entityTypeNameLength);
	}

	/**
	 * Uses no schema state: the parent entity type answers, so parentEntityType must not be null.
	 */
	@Override
	public EntityTypeProperty getEntityTypeProperty(EntityType parentEntityType,
			String propertyName) {
		return parentEntityType.getProperty(propertyName);
	}

	@Override
	public EntityTypeProperty getEntityTypeProperty(EntityType parentEntityType,
			char[] propertyName, int propNameStart, int propNameLength) {
		return parentEntityType.getProperty(propertyName, propNameStart,
				propNameLength);
	}

	/**
	 * Records the entry type for an entity set. This overload checks no name and does not add the
	 * type to entityTypesByName.
	 */
	public void addEntityType(String entitySetName, EntityType entityType) {
		entitySetTypesByName.put(entitySetName, entityType);
	}

	@Override
	public EntityType getEntitySetEntriesType(String entitySetName) {
		return entitySetTypesByName.get(entitySetName);
	}

	@Override
	public NavigationProperty getNavigationProperty(EntityType parentEntityType,
			String navigationPropertyName) {
		return parentEntityType.getNavigationProperty(navigationPropertyName);
	}

	@Override
	public NavigationProperty getNavigationProperty(EntityType parentEntityType,
			char[] navigationPropertyName, int propNameStart, int propNameLength) {
		return parentEntityType.getNavigationProperty(navigationPropertyName,
				propNameStart, propNameLength);
	}

	@Override
	public Association getAssociation(String associationName) {
		return this.assocations.get(associationName);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Schema: ").append(NEWLINE);
		b.append("-- Namespace:                   ").append(this.namespace)
				.append(NEWLINE);

		b.append("-- Entity Types:                ").append(NEWLINE);
		for (EntityType entityType : entityTypesByName.values()) {
			b.append(entityType).append(NEWLINE);
		}

		b.append("-- Entity Sets and Entry Types: ").append(NEWLINE);
		// Walks the entity set names and looks up each set's entry type again to print the pair.
		for (String entitySetName : entitySetTypesByName.keySet()) {
			b.append("Entity Set: ").append(entitySetName).append(
					" --> Entry Type: ").append(
					entitySetTypesByName.get(entitySetName)).append(NEWLINE);
		}

		b.append("-- Associations:                ").append(NEWLINE);
		for (Association assoc : assocations.values()) {
			b.append(assoc).append(NEWLINE);
		}

		b.append("-- Entity Containers:           ").append(NEWLINE);
		for (EntityContainer container : this.entityContainers.values()) {
			b.append(container).append(NEWLINE);
		}

		return b.toString();
	}

}
