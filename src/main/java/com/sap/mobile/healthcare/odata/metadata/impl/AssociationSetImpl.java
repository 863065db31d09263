package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Association;
import com.sap.mobile.healthcare.odata.metadata.AssociationSet;
import com.sap.mobile.healthcare.odata.metadata.AssociationSetEnd;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link AssociationSet}.
 *
 */
public class AssociationSetImpl extends AbstractSchemaChild implements AssociationSet {

    private static final long serialVersionUID = 4379066016871975154L;
    private static final String NEWLINE = "\n";

    /**
     * The {@link List} of {@link AssociationSetEnd}s for this concrete {@link AssociationSet}.
     */
    private final List<AssociationSetEnd> associationSetEnds = new ArrayList<AssociationSetEnd>();

    /**
     * The {@link EntityContainer} for this concrete {@link AssociationSet}.
     */
    private EntityContainer entityContainer;

    /**
     * The name of this concrete {@link AssociationSet}.
     */
    private String name;

    /**
     * The {@link Association} of this concrete {@link AssociationSet}.
     */
    private Association association;

    /** Temporary string holding the name of the related {@link Association}. */
    private String associationString;

    /**
     * Constructs a {@code AssociationSetImpl}.
     * @param schema
     * The schema.
     */
    public AssociationSetImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Constructs a {@code AssociationSetImpl}.
     * @param schema
     * The schema.
     * @param name
     * The name.
     * @param association
     * The {@link Association} for this concrete {@link AssociationSet}.
     */
    public AssociationSetImpl(final SchemaImpl schema, final String name, final Association association) {
        super(schema);
        this.name = name;
        this.association = association;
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
    public Association getAssociation() {
        return association;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AssociationSetEnd> getEnds() {
        return Collections.unmodifiableCollection(associationSetEnds);
    }

    /**
     * Adds a new {@link AssociationSetEnd} to this {@link AssociationSet}.
     *
     * @param end
     * The association set end.
     * @return {@code true} on success.
     */
    public boolean addEnd(final AssociationSetEnd end) {
        // Duplicates are allowed and order is preserved.
        return associationSetEnds.add(end);
    }

    /**
     * Sets the name of this concrete {@link AssociationSet}.
     *
     * @param name
     *            The name of this concrete {@link AssociationSet}.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sets the {@link Association} for this {@link AssociationSet}.
     *
     * @param association
     *            The association.
     */
    public void setAssociation(final Association association) {
        this.association = association;
    }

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
     * Gets the string containing the name of the {@link Association}.
     *
     * @return The association string.
     */
    public String getAssociationString() {
        // This is the key under which EntityContainerImpl stores the set, so it must be filled
        // before addAssociationSet is called.
        return associationString;
    }

    /**
     * Sets the temporary string containing the name of the {@link Association}.
     *
     * @param associationString The association string.
     */
    public void setAssociationString(final String associationString) {
        this.associationString = associationString;
    }

    /**
     * Short-info string representation of this {@link AssociationSet}.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Association Set:        ").append(NEWLINE);
        b.append("-- Name:                ").append(this.name).append(NEWLINE);
        // The association is appended through its own toString rather than its name, so this nests
        // its full multi-line dump, including every end.
        b.append("-- Association:         ").append(this.association).append(NEWLINE);
        // Throws NullPointerException if the set was never attached to a container.
        b.append("-- Parent Entity Cont.: ").append(this.entityContainer.getName()).append(NEWLINE);
        b.append("-- Ends:                ").append(NEWLINE);
        for (final AssociationSetEnd end : associationSetEnds) {
            b.append(end).append(NEWLINE);
        }

        return b.toString();
    }

}
