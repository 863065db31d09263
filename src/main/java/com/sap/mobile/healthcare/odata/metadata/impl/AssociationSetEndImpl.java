package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.AssociationSet;
import com.sap.mobile.healthcare.odata.metadata.AssociationSetEnd;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;

/**
 * Default implementation of {@link AssociationSetEnd}.
 *
 */
public class AssociationSetEndImpl extends AbstractSchemaChild implements AssociationSetEnd {

    private static final long serialVersionUID = -1703222069086882288L;
    private static final String NEWLINE = "\n";
    // Temporary string holding the name of the entity set
    private String entitySetString;

    private AssociationSet associationSet;
    private EntitySet entitySet;
    private String roleName;



    /**
     * Construct an {@link AssociationSetEndImpl}.
     *
     * @param schema
     *            The schema.
     */
    public AssociationSetEndImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Construct an {@link AssociationSetEndImpl}.
     *
     * @param schema
     *            The schema.
     * @param entitySet
     *            The entity set.
     * @param role
     *            The role name.
     */
    public AssociationSetEndImpl(final SchemaImpl schema, final EntitySet entitySet, final String role) {
        super(schema);
        this.entitySet = entitySet;
        this.roleName = role;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public EntitySet getEntitySet() {
        return entitySet;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRoleName() {
        return roleName;
    }

    /**
     * Sets the {@link EntitySet} for this {@link AssociationSetEnd}.
     *
     * @param entitySet
     *            The entity set.
     */
    public void setEntitySet(final EntitySet entitySet) {
        this.entitySet = entitySet;
    }

    /**
     * Sets the role name for this {@link AssociationSetEnd}.
     *
     * @param roleName
     *            The role name.
     */
    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AssociationSet getAssociationSet() {
        return associationSet;
    }

    /**
     * Sets the {@link AssociationSet} for this {@link AssociationSetEnd}.
     *
     * @param associationSet
     *            The association set.
     */
    public void setAssociationSet(final AssociationSet associationSet) {
        this.associationSet = associationSet;
    }

    /**
     * Gets the temporary string containing the {@link EntitySet} name.
     *
     * @return The entity set string.
     */
    public String getEntitySetString() {
        // Carries the entity set name from parsing until the real EntitySet is resolved and set;
        // both may coexist afterwards.
        return entitySetString;
    }

    /**
     * Sets the temporary string containing the {@link EntitySet} name.
     *
     * @param entitySetString The entity set string.
     */
    public void setEntitySetString(final String entitySetString) {
        this.entitySetString = entitySetString;
    }


    /**
     * Multi-line string representation of the association set end.
     */
    @Override
    public String toString() {

        final StringBuilder b = new StringBuilder();
        b.append("Association Set End:       ").append(NEWLINE);
        // Both entitySet and associationSet must already be resolved, otherwise this throws
        // NullPointerException.
        b.append("-- Entity Set:             ").append(this.entitySet.getName()).append(NEWLINE);
        b.append("-- Role:                   ").append(this.roleName).append(NEWLINE);
        b.append("-- Parent Association Set: ").append(this.associationSet.getName()).append(NEWLINE);

        return b.toString();
    }
}
