package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;

/**
 * Default implementation of {@link EntitySet}.
 *
 */
public class EntitySetImpl extends AbstractSchemaChild implements EntitySet {

    private static final long serialVersionUID = 439541607796247433L;
    private static final String NEWLINE = "\n";


    private EntityContainer entityContainer;
    private String entityTypeString;
    /**
     * All four capability flags default to true, so an entity set allows every operation unless
     * the metadata turns one off.
     */
    private boolean isCreatable = true;
    private boolean isUpdatable = true;
    private boolean isDeletable = true;
    private boolean isSearchable = true;

    private String name;
    private EntityType entityType;



    /**
     * Constructs an {@code EntitySetImpl}.
     *
     * @param schema
     *            The schema.
     */
    public EntitySetImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Constructs an {@code EntitySetImpl}.
     *
     * @param schema
     *            The schema.
     * @param name
     *            The name.
     * @param entityType
     *            The entity type.
     */
    public EntitySetImpl(final SchemaImpl schema, final String name, final EntityType entityType) {
        super(schema);
        this.name = name;
        this.entityType = entityType;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityType getEntityType() {
        return entityType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCreatable() {
        return isCreatable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isUpdatable() {
        return isUpdatable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeletable() {
        return isDeletable;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSearchable() {
        return isSearchable;
    }

    /**
     * Sets the name of the entity set.
     *
     * @param name
     *            The name of the entity set.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Allows changing entity type of the {@link EntitySet}.
     *
     * @param entityType
     * The new entity type for this entity set.
     */
    public void setEntityType(final EntityType entityType) {
        this.entityType = entityType;
    }

    /**
     * Gets the {@link EntityContainer}.
     *
     * @return
     * The entity container.
     */
    @Override
    public EntityContainer getEntityContainer() {
        return entityContainer;
    }

    /**
     * Sets the entity container.
     *
     * @param container
     * The entity container.
     */
    public void setEntityContainer(final EntityContainer container) {
        this.entityContainer = container;
    }


    /**
     * Gets the string containing the entity name implemented by this {@link EntitySet}.
     *
     * @return The entity type's string representation.
     */
    public String getEntityTypeString() {
        // Raw type name kept until the EntityType is resolved; setEntityType does not update it.
        return entityTypeString;
    }

    /**
     * Sets the name of the {@link EntityType} implemented by this {@link EntitySet}.
     *
     * @param entityTypeString The entity type's string representation.
     */
    public void setEntityTypeString(final String entityTypeString) {
        this.entityTypeString = entityTypeString;
    }

    /**
     * Sets the flag if the entity set allows entity creation.
     *
     * @param value The flag value.
     */
    public void setCreatable(final boolean value) {
        this.isCreatable = value;
    }

    /**
     * Sets the flag if the entity set allows entity update.
     *
     * @param value The flag value.
     */
    public void setUpdatable(final boolean value) {
        this.isUpdatable = value;
    }

    /**
     * Sets the flag if the entity set allows entity deletion.
     *
     * @param value The flag value.
     */
    public void setDeletable(final boolean value) {
        this.isDeletable = value;
    }

    /**
     * Sets the flag if the entity set allows searching for entities.
     *
     * @param value The flag value.
     */
    public void setSearchable(final boolean value) {
        this.isSearchable = value;
    }


    /**
     * Multi-line short string representation of the entity set.
     */
    @Override
    public String toString() {

        final StringBuilder b = new StringBuilder();
        b.append("Entity Set:                 ").append(NEWLINE);
        b.append("-- Name:                    ").append(this.name).append(NEWLINE);
        // Requires both entityType and entityContainer to be set, or NullPointerException follows.
        b.append("-- Entity Type:             ").append(this.entityType.getName()).append(NEWLINE);
        b.append("-- Parent Entity Container: ").append(this.entityContainer.getName()).append(NEWLINE);

        return b.toString();

    }

}
