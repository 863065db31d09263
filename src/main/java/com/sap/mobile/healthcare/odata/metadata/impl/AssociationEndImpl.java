package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Association;
import com.sap.mobile.healthcare.odata.metadata.AssociationEnd;
import com.sap.mobile.healthcare.odata.metadata.Cardinality;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

/**
 * Default implementation of {@link AssociationEnd}.
 *
 */
public class AssociationEndImpl extends AbstractSchemaChild implements AssociationEnd {

    private static final long serialVersionUID = 5878697665684219751L;
    private static final String NEWLINE = "\n";

    /**
     * The {@link EntityType} for this concrete {@link AssociationEnd} of the {@link Association}.
     */
    private EntityType type;

    /**
     * The {@link Cardinality} for this concrete {@link AssociationEnd} of the {@link Association}.
     */
    private Cardinality cardinality;

    /**
     * The name of the role for this concrete {@link AssociationEnd} of the {@link Association}.
     */
    private String roleName;

    /**
     * The {@link Association} for this concrete {@link AssociationEnd} of the {@link Association}.
     */
    private Association association;

    /**
     * A temporary string for the name of the {@link EntityType} of this {@link AssociationEnd},
     * used for the {@link EntityMetaRepository} initialization.
     */
    private String entityTypeString;

    /**
     * Constructs a {@code AssociationEndImpl}.
     * @param schema
     * The schema.
     */
    public AssociationEndImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Constructs a {@code AssociationEndImpl}.
     * @param schema
     * The schema.
     * @param entityType
     * The type.
     * @param name
     * The name
     * @param cardinality
     * The cardinality.
     * @param association
     * The association.
     */
    public AssociationEndImpl(final SchemaImpl schema, final EntityType entityType, final String name, final Cardinality cardinality, final Association association) {
        super(schema);
        this.type = entityType;
        this.roleName = name;
        this.cardinality = cardinality;
        this.association = association;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public EntityType getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cardinality getCardinality() {
        return cardinality;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRoleName() {
        return roleName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Association getAssociation() {
        return association;
    }


    /**
     * Sets the {@link EntityType} for this {@link AssociationEnd}.
     *
     * @param type
     *            The entity type.
     */
    public void setType(final EntityType type) {
        this.type = type;
    }

    /**
     * Sets the {@link Cardinality} for this {@link AssociationEnd}.
     *
     * @param multiplicity
     *            The cardinality.
     */
    public void setMultiplicity(final Cardinality multiplicity) {
        this.cardinality = multiplicity;
    }

    /**
     * Sets the role name for this {@link AssociationEnd}.
     *
     * @param roleName
     *            The role name.
     */
    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    /**
     * Sets the {@link Association} for this {@link AssociationEnd}.
     *
     * @param association
     *            The association.
     */
    public void setAssociation(final Association association) {
        this.association = association;
    }

    /**
     * Gets the temporary string containing the {@link EntityType} name, used for the {@link EntityMetaRepository} initialization.
     *
     * @return The entity type string.
     */
    public String getEntityTypeString() {
        // Holds the unresolved type name from the metadata until the matching EntityType is found
        // and passed to setType; it is not cleared afterwards.
        return entityTypeString;
    }

    /**
     * Sets the temporary string containing the {@link EntityType} name, used for the {@link EntityMetaRepository} initialization.
     *
     * @param entityTypeString the entity type string.
     */
    public void setEntityTypeString(final String entityTypeString) {
        this.entityTypeString = entityTypeString;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Association End:       ").append(NEWLINE);
        // Throws NullPointerException if the type or association has not been set yet, for example
        // after the one-argument constructor before resolution.
        b.append("-- Entity Type:        ").append(this.type.getName()).append(NEWLINE);
        b.append("-- Cardinality:       ").append(this.cardinality).append(NEWLINE);
        b.append("-- Role:               ").append(this.roleName).append(NEWLINE);
        // The parent association must be set before printing, because its name is read directly.
        b.append("-- Parent Association: ").append(this.association.getName()).append(NEWLINE);

        return b.toString();
    }

}
