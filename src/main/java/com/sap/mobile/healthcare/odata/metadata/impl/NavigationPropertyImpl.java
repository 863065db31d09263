/*
 * Describes a navigation property of an entity type: the association it follows, its from and to
 * ends, the entity set on each end and the owning entity type. The association and both role ends
 * also have string fields, so names can be recorded first and the resolved objects set later
 * through their own setters. toString prints the association and role names.
 */
package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Association;
import com.sap.mobile.healthcare.odata.metadata.AssociationEnd;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;

public class NavigationPropertyImpl extends AbstractSchemaChild implements
		NavigationProperty {

	private static final long serialVersionUID = 1517657437412088444L;
	/**
	 * Owning entity type. Neither constructor sets it, so setEntityType must be called.
	 */
	private EntityType entityType;
	private String name;
	private Association relationship;
	private AssociationEnd fromRole;
	private AssociationEnd toRole;
	/**
	 * Names of the association and the two role ends as text. This class never turns them into the
	 * object fields, which have separate setters.
	 */
	private String relationshipString;
	private String fromRoleString;
	private String toRoleString;
	/**
	 * Entity sets on each end, set only through setFromRoleEntitySet and setToRoleEntitySet, and
	 * null until then.
	 */
	private EntitySet fromEntitySet;
	private EntitySet toEntitySet;
	private static final String NEWLINE = "\n";

	public NavigationPropertyImpl(SchemaImpl schema) {
		super(schema);
	}

	/**
	 * Sets the name, the association and both ends. The entity type, the entity sets and the
	 * string forms stay unset.
	 */
	public NavigationPropertyImpl(SchemaImpl schema, String name,
			Association relationship, AssociationEnd fromRole,
			AssociationEnd toRole) {
		super(schema);
		this.name = name;
		this.relationship = relationship;
		this.fromRole = fromRole;
		this.toRole = toRole;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Association getRelationship() {
		return relationship;
	}

	@Override
	public AssociationEnd getFromRole() {
		return fromRole;
	}

	@Override
	public AssociationEnd getToRole() {
		return toRole;
	}

	@Override
	public EntitySet getFromRoleEntitySet() {
		return this.fromEntitySet;
	}

	@Override
	public EntitySet getToRoleEntitySet() {
		return this.toEntitySet;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRelationship(Association relationship) {
		this.relationship = relationship;
	}

	public void setFromRole(AssociationEnd fromRole) {
		this.fromRole = fromRole;
	}

	public void setToRole(AssociationEnd toRole) {
		this.toRole = toRole;
	}

	public void setFromRoleEntitySet(EntitySet fromEntitySet) {
		this.fromEntitySet = fromEntitySet;
	}

	public void setToRoleEntitySet(EntitySet toEntitySet) {
		this.toEntitySet = toEntitySet;
	}

	public String getRelationshipString() {
		return relationshipString;
	}

	public String getFromRoleString() {
		return fromRoleString;
	}

	public String getToRoleString() {
		return toRoleString;
	}

	public void setRelationshipString(String relationshipString) {
		this.relationshipString = relationshipString;
	}

	public void setFromRoleString(String fromRoleString) {
		this.fromRoleString = fromRoleString;
	}

	public void setToRoleString(String toRoleString) {
		this.toRoleString = toRoleString;
	}

	@Override
	public EntityType getEntityType() {
		return this.entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Navigation Property: ").append(NEWLINE);
		b.append("-- Name:                      ").append(this.name).append(
				NEWLINE);
		// Reads names from the association, both role ends and the entity type, so all four must
		// be set before toString is called.
		b
				.append("-- Relationship Association:  ")
				.append(this.relationship.getName()).append(NEWLINE);
		b.append("-- From Role Association End: ").append(
				this.fromRole.getRoleName()).append(NEWLINE);
		b.append("-- To Role Association End:   ").append(
				this.toRole.getRoleName()).append(NEWLINE);
		b.append("-- Parent Entity Type:        ").append(
				this.entityType.getName()).append(NEWLINE);
		return b.toString();
	}

}
