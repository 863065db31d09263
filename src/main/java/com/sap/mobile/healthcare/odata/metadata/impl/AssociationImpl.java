package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.Association;
import com.sap.mobile.healthcare.odata.metadata.AssociationEnd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link Association}.
 *
 */
public class AssociationImpl extends AbstractSchemaChild implements Association {

    private static final long serialVersionUID = 3365580628336305575L;
    private static final String NEWLINE = "\n";

    /**
     * The {@link List} of {@link AssociationEnd}s for this concrete {@link Association}.
     */
    private final List<AssociationEnd> associationEnds = new ArrayList<AssociationEnd>();

    /**
     * The name of this concrete {@link Association}.
     */
    private String name;

    /**
     * Fully qualified name of this concrete {@link Association}.
     */
    private String fqdn;

    /**
     * Constructs a {@code AssociationImpl}.
     * @param schema
     * The schema.
     */
    public AssociationImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Constructs a {@code AssociationImpl}.
     * @param schema
     * The schema.
     * @param name
     * The name.
     */
    public AssociationImpl(final SchemaImpl schema, final String name) {
        super(schema);
        this.name = name;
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
    public Collection<AssociationEnd> getEnds() {
        // The view is read-only but live, so ends added later are visible through it.
        return Collections.unmodifiableCollection(associationEnds);
    }

    /**
     * Sets the name for this {@link Association}.
     *
     * @param name
     *            The name of the association.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Adds a new {@link AssociationEnd} to this {@link AssociationImpl}.
     *
     * @param end
     * The association end.
     * @return {@code true} as specified by {@link Collection#add(Object)}.
     */
    public boolean addEnd(final AssociationEnd end) {
        // Ends are kept in insertion order and duplicates are not rejected.
        return associationEnds.add(end);
    }

    @Override
    public String getNamespace() {
        return schema.getNamespace();
    }


    @Override
    public String getFullyQualifiedName() {
        // Built on first use and cached, so a later setName or a namespace change on the schema
        // will not be reflected. Example: namespace "NS" and name "A" give "NS.A".
        if (fqdn == null) {
            StringBuilder b = new StringBuilder();
            b.append(getNamespace()).append(DOT).append(getName());
            fqdn = b.toString();
        }
        return fqdn;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Association: ").append(NEWLINE);
        b.append("-- Name:     ").append(this.name).append(NEWLINE);
        b.append("-- Ends:     ").append(NEWLINE);
        for (final AssociationEnd end : associationEnds) {
            b.append(end.toString()).append(NEWLINE);
        }

        return b.toString();
    }

}
