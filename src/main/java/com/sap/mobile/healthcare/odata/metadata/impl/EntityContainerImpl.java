package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.AssociationSet;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.FunctionImport;
import com.sap.mobile.healthcare.odata.util.CharArrayKeyMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link EntityContainer}.
 *
 */
public class EntityContainerImpl extends AbstractSchemaChild implements EntityContainer {

    private static final long serialVersionUID = -1090891601350345917L;
    private static final String NEWLINE = "\n";

    /**
     * The map of {@link EntitySet}s for this concrete {@link EntityContainer}.
     *
     * The pairs are a name as a key string and the concrete {@link EntitySet} implementation
     * representing the entity set.
     */
    private final Map<String, EntitySet> entitySetsByName = new HashMap<String, EntitySet>();

    /**
     * The array map of {@link AssociationSet}s for this concrete {@link EntityContainer}
     * having the name of the associated {@link Association} as a key.
     */
    private final CharArrayKeyMap<AssociationSet> associationSets = new CharArrayKeyMap<AssociationSet>();

    /**
     * The array map of {@link FunctionImport}s for this concrete {@link EntityContainer}.
     */
    private final CharArrayKeyMap<FunctionImport> functionImports = new CharArrayKeyMap<FunctionImport>();

    /**
     * The name of this concrete {@link EntityContainer}.
     */
    private String name;

    /**
     * Boolean flag determining whether this concrete {@link EntityContainer} is a default one.
     */
    private boolean isDefaultEntityContainer;

    /**
     * Instantiates a new entity container impl.
     *
     * @param schema the schema
     */
    public EntityContainerImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Instantiates a new entity container impl.
     *
     * @param schema the schema
     * @param name the name
     * @param isDefaultEntityContainer the is default entity container
     */
    public EntityContainerImpl(final SchemaImpl schema, final String name, final boolean isDefaultEntityContainer) {
        super(schema);
        this.name = name;
        this.isDefaultEntityContainer = isDefaultEntityContainer;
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
    public boolean isDefaultEntityContainer() {
        return isDefaultEntityContainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntitySet getEntitySet(final String name) {
        return entitySetsByName.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<EntitySet> getEntitySets() {
        // Iteration order follows HashMap and is not the declaration order.
        return Collections.unmodifiableCollection(entitySetsByName.values());
    }

    /**
     * Adds a new {@link EntitySet} to the map of this concrete {@link EntityContainer}.
     *
     * @param set
     *            The new entity set.
     * @return {@code true} on success
     */
    public boolean addEntitySet(final EntitySet set) {
        final String name = set.getName();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Error! EntitySet name must not be null or empty.");
        }

        // A second set with the same name silently replaces the first, yet true is still returned.
        entitySetsByName.put(set.getName(), set);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AssociationSet> getAssociationSets() {
        return Collections.unmodifiableCollection(associationSets.values());
    }

    /**
     * Adds a new {@link AssociationSet} to the map of this concrete {@link EntityContainer}.
     * As a key for the map, the name of the associated {@link Association} is used.
     *
     * @param set
     *            The new association set.
     */
    public void addAssociationSet(final AssociationSet set) {
        // Only AssociationSetImpl is accepted; any other AssociationSet implementation fails here
        // with ClassCastException.
        final AssociationSetImpl setImpl = (AssociationSetImpl) set;
        final String relatedAssociationName = setImpl.getAssociationString();
        if (relatedAssociationName == null || relatedAssociationName.isEmpty()) {
            throw new IllegalArgumentException("Error! AssociationSet's association name must not be null or empty.");
        }
        // Keyed by the association name, not the set name, so getAssociationSet expects an
        // association name and two sets for one association overwrite each other.
        associationSets.put(relatedAssociationName, set);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<FunctionImport> getFunctionImports() {
        return Collections.unmodifiableCollection(functionImports.values());
    }

    /**
     * Adds a new {@link FunctionImport} to this {@link EntityContainerImpl}.
     *
     * @param functionImport
     *            The function import.
     */
    public void addFunctionImport(final FunctionImport functionImport) {
        final String name = functionImport.getName();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Error! FunctionImport name must not be null or empty.");
        }

        // A duplicate function import name replaces the earlier entry.
        functionImports.put(functionImport.getName(), functionImport);
    }

    /**
     * Sets the name of this {@link EntityContainer}.
     *
     * @param name
     *            The name of the entity container.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sets a flag to indicate whether this container is a default container for the schema.
     *
     * @param isDefaultEntityContainer
     *            The indication flag.
     */
    public void setDefaultEntityContainer(final boolean isDefaultEntityContainer) {
        this.isDefaultEntityContainer = isDefaultEntityContainer;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.metadata.EntityContainer#getAssociationSet(java.lang.String)
     */
    @Override
    public AssociationSet getAssociationSet(final String name) {
        return associationSets.get(name);
    }

    /**
     * @see com.sap.mobile.healthcare.odata.metadata.EntityContainer#getFunctionImport(java.lang.String)
     */
    @Override
    public FunctionImport getFunctionImport(final String name) {
        return functionImports.get(name);
    }

    /**
     * Verbose string representation of this {@link EntityContainer}.
     *
     * Contains the container's properties plus the verbose string representation of
     * all of its {@link EntitySet}s, {@link AssociationSet}s and {@link FunctionImport}s.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Entity Container:        ").append(NEWLINE);
        b.append("-- Name:                 ").append(this.name).append(NEWLINE);
        b.append("-- is default container: ").append(this.isDefaultEntityContainer).append(NEWLINE);
        b.append("-- Entity Sets:          ").append(NEWLINE);
        // Each child toString dereferences its own parent links, so printing a partially resolved
        // container can throw.
        for (final EntitySet set : entitySetsByName.values()) {
            b.append(set).append(NEWLINE);
        }

        b.append("-- Association Sets:     ").append(NEWLINE);
        for (final AssociationSet assocSet : associationSets.values()) {
            b.append(assocSet).append(NEWLINE);
        }

        b.append("-- Function Imports:     ").append(NEWLINE);
        for (final FunctionImport functionImport : functionImports.values()) {
            b.append(functionImport).append(NEWLINE);
        }

        return b.toString();
    }


}
