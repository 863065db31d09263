/*
 * Holds one property of an entity type in parsed metadata: its name, label, nullability, data
 * type, owning entity type and key flag. The constructor or the setters fill these fields.
 * Equality is by name plus owning entity type, so the same property name under two different
 * entity types stays distinct. toString renders an indented text block listing the fields.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.EdmType;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;

public class EntityTypePropertyImpl extends AbstractSchemaChild implements
		EntityTypeProperty {

	private static final long serialVersionUID = -578150946972292267L;
	private String name;
	private String label;
	private boolean nullable;
	private EdmType type;
	private EntityType entityType;
	/**
	 * Neither constructor sets this flag, so it stays false until setIsKeyProperty is called.
	 */
	private boolean isKeyProperty;
	private static final String NEWLINE = "\n";

	/**
	 * Passes the owning schema to the base class and leaves every other field unset for the
	 * setters to fill.
	 */
	public EntityTypePropertyImpl(SchemaImpl schema) {
		super(schema);
	}

	public EntityTypePropertyImpl(SchemaImpl schema, String name, String label,
			boolean nullable, EdmType type, EntityType entityType) {
		super(schema);
		this.name = name;
		this.label = label;
		this.nullable = nullable;
		this.type = type;
		this.entityType = entityType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isNullable() {
		return nullable;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public EdmType getDataType() {
		return this.type;
	}

	@Override
	public EntityType getEntityType() {
		return this.entityType;
	}

	@Override
	public boolean isKeyProperty() {
		return this.isKeyProperty;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setType(EdmType type) {
		this.type = type;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	public void setIsKeyProperty(boolean isKeyProperty) {
		this.isKeyProperty = isKeyProperty;
	}

	/**
	 * Two instances match only when both have a non-null name and a non-null owning entity type,
	 * and both pairs are equal. If either side lacks one of them, only the very same instance
	 * counts as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean areEqual = false;
		if (this == obj) {
			areEqual = true;
		} else if (obj == null) {
			areEqual = false;
		} else if (!(obj instanceof EntityTypePropertyImpl)) {
			areEqual = false;
		} else {
			EntityTypePropertyImpl other = (EntityTypePropertyImpl) obj;
			if (this.name != null && this.entityType != null
					&& other.name != null && other.entityType != null) {
				if (this.name.equals(other.name)
						&& this.entityType.equals(other.entityType)) {
					areEqual = true;
				} else {
					areEqual = false;
				}
			} else {
				areEqual = false;
			}
		}
		return areEqual;
	}

	/**
	 * Hashes just the name, which equals also compares, so equal objects share a hash. A nameless
	 * property uses the identity hash, which matches equals, since equals then accepts only the
	 * same instance.
	 */
	@Override
	public int hashCode() {
		return this.name != null ? this.name.hashCode() : super.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Entity Type Property:  ").append(NEWLINE);
		b.append("-- Name:               ").append(this.name).append(NEWLINE);
		b.append("-- Nullabel:           ").append(this.nullable)
				.append(NEWLINE);
		b.append("-- Label:              ").append(this.label).append(NEWLINE);
		b.append("-- EdmType:            ").append(this.type).append(NEWLINE);
		// Reads the parent's name, so the owning entity type must be set before toString is
		// called.
		b.append("-- Parent Entity Type: ").append(this.entityType.getName())
				.append(NEWLINE);
		return b.toString();
	}
}
