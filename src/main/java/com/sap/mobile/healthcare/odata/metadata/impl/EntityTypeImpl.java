package com.sap.mobile.healthcare.odata.metadata.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.odata.util.CharArrayKeyMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link EntityType}.
 *
 */
public class EntityTypeImpl extends AbstractSchemaChild implements EntityType {

    private static final long serialVersionUID = 8339459784447502230L;
    private static final String NEWLINE = "\n";

    /** Cached fully qualified name of this concrete {@link EntityType}. */
    private String fqdn;

    /** The map of properties by name for this concrete {@link EntityType}. */
    private final CharArrayKeyMap<EntityTypeProperty> propertiesByName = new CharArrayKeyMap<EntityTypeProperty>();

    /** The map of navigation properties by names. */
    private final CharArrayKeyMap<NavigationProperty> navigationPropertiesByName = new CharArrayKeyMap<NavigationProperty>();

    /** The set of key properties for this concrete {@link EntityType}. */
    private Collection<EntityTypeProperty> keyProperties = new ArrayList<EntityTypeProperty>();

    /** Temporary string list used for initialization of this concrete {@link EntityType} key properties. */
    private List<String> keyPropertiesStrings = new ArrayList<String>();

    private String name;

    /**
     * Instantiates a new entity type impl.
     *
     * @param schema the schema
     */
    public EntityTypeImpl(final SchemaImpl schema) {
        super(schema);
    }

    /**
     * Instantiates a new entity type impl.
     *
     * @param schema the schema
     * @param name the name
     * @param hasStream the has stream
     */
    public EntityTypeImpl(final SchemaImpl schema, final String name, final boolean hasStream) {
        // Delegating to this(schema) keeps the super call in one place; hasStream is assigned
        // after its declaration below, which is allowed because field initializers run first.
        this(schema);
        this.name = name;
        this.hasStream = hasStream;
    }

    /** The has stream. */
    private boolean hasStream;

    /**
     * Adds the key property for this entity type.
     *
     * @param keyProperty the key property
     */
    public void addKeyProperty(final EntityTypeProperty keyProperty) {
        // Key properties are not checked against propertiesByName, so a key can be added that is
        // not a regular property, and duplicates are kept.
        keyProperties.add(keyProperty);
    }

    /**
     * Adds the property to this entity type.
     *
     * @param property the property
     */
    public void addProperty(final EntityTypeProperty property) {
        final String name = property.getName();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Error! Property name must not be null or empty.");
        }

        // An existing property with the same name is replaced.
        propertiesByName.put(name, property);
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
    public boolean hasStream() {
        return hasStream;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Schema getSchema() {
        // Same as the inherited getter; the override changes nothing.
        return schema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<EntityTypeProperty> getProperties() {
        return Collections.unmodifiableCollection(propertiesByName.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<EntityTypeProperty> getKeyProperties() {
        return Collections.unmodifiableCollection(keyProperties);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityTypeProperty getProperty(final String name) {
        return propertiesByName.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityTypeProperty getProperty(final char[] name, final int offset, final int length) {
        // Looks up by a slice of a char array, so callers can search straight from a parse buffer
        // without building a String; offset plus length must stay within the array.
        return propertiesByName.get(name, offset, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<NavigationProperty> getNavigationProperties() {
        return Collections.unmodifiableCollection(navigationPropertiesByName.values());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NavigationProperty getNavigationProperty(final String name) {
        return navigationPropertiesByName.get(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NavigationProperty getNavigationProperty(final char[] navPropertyName, final int start, final int length) {
        return navigationPropertiesByName.get(navPropertyName, start, length);
    }

    /**
     * Adds a new {@link NavigationProperty} to the map for this concrete {@link EntityType}.
     *
     * @param navigationProperty
     *            The new navigation property.
     */
    public void addNavigationProperty(final NavigationProperty navigationProperty) {
        final String name = navigationProperty.getName();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("NavigationProperty name must not be null or empty.");
        } else {
            navigationPropertiesByName.put(name, navigationProperty);
        }
    }

    /**
     * @return Number of properties of the type.
     */
    @Override
    public int getPropertiesCount() {
        return propertiesByName.size();
    }

    /**
     * Indicates if the entity is {@code (m)edia (r)esource}.
     * MRs are entities, holding the {@code HasStream="true"} XML attribute in the
     * {@code EntityType} tag in the metadata document.
     *
     * @return
     * {@code true} if this entity type has a stream.
     * {@code false} otherwise.
     */
    public boolean isHasStream() {
        return hasStream;
    }

    /**
     * Sets the name of this entity type.
     *
     * @param name
     *            The name of the entity type.
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Sets the indicating flag that determines whether this {@link EntityType} has streams or not.
     *
     * @param hasStream
     *            The indicator variable.
     */
    public void setHasStream(final boolean hasStream) {
        this.hasStream = hasStream;
    }

    /**
     * Gets the list of strings containing key properties.
     *
     * @return The key properties strings.
     */
    public List<String> getKeyPropertiesStrings() {
        // Returns the mutable internal list itself, so callers can change the pending key names
        // directly.
        return keyPropertiesStrings;
    }

    /**
     * Adds a new string representing a key property of this concrete {@link EntityType}.
     *
     * @param keyPropertyString
     *            The key property string.
     */
    public void addKeyPropertyString(final String keyPropertyString) {
        keyPropertiesStrings.add(keyPropertyString);
    }

    @Override
    public String getNamespace() {
        return schema.getNamespace();
    }

    /**
     * Returns the fully qualified name of the entity type in the metadata document.
     *
     * @return The fully qualified name as a {@link String} object.
     */
    @Override
    public String getFullyQualifiedName() {
        // The name is cached on first call; setName afterwards leaves the cached FQN, and so
        // equals and hashCode, unchanged.
        if (fqdn == null) {
            final StringBuilder b = new StringBuilder();
            b.append(getNamespace()).append(DOT).append(getName());
            fqdn = b.toString();
        }
        return fqdn;
    }

    @Override
    public boolean equals(final Object obj) {

        boolean result = false;
        if (this == obj) { // compare EntityType by reference
            result = true;
        } else if (obj != null && obj instanceof EntityTypeImpl) {
            final EntityTypeImpl other = (EntityTypeImpl) obj;

            // Equality uses only the fully qualified name, so two instances with the same
            // namespace and name are equal even when their properties differ.
            result = getFullyQualifiedName().equals(other.getFullyQualifiedName());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals, and stays stable only because the FQN is cached once
        // computed.
        return getFullyQualifiedName().hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("Entity Type:       ").append(NEWLINE);
        b.append("-- Name:           ").append(this.name).append(NEWLINE);
        b.append("-- Has Stream:     ").append(this.hasStream).append(NEWLINE);
        b.append("-- Key Properties: ").append(NEWLINE);
        for (final EntityTypeProperty keyProp : keyProperties) {
            b.append("----- ").append(keyProp.getName()).append(NEWLINE);
        }

        b.append("-- Properties: ").append(NEWLINE);
        for (final EntityTypeProperty prop : propertiesByName.values()) {
            b.append(prop).append(NEWLINE);
        }
        b.append("-- Navigation Properties: ").append(NEWLINE);
        for (final NavigationProperty navProp : navigationPropertiesByName.values()) {
            b.append(navProp).append(NEWLINE);
        }

        return b.toString();
    }

}
