package com.sap.mobile.healthcare.odata.properties.impl;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.properties.ODataProperty;

/**
 * <p>
 * The abstract implementation class for OData property.
 * </p>
 */
public abstract class AbstractODataPropertyImpl<T> implements ODataProperty {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4313696153345131343L;
    
    /**
     * The property type
     */
    protected final EntityTypeProperty type;

    /**
     * Constructor
     * 
     * @param entityPropertyType
     *            The property type
     */
    public AbstractODataPropertyImpl(EntityTypeProperty entityPropertyType) {
        // The type is stored once here and can never change, so a property keeps the metadata
        // entry it was built with.
        this.type = entityPropertyType;
    }

    /**
     * @see com.sap.mobile.healthcare.odata.properties.ODataProperty#getEntityTypeProperty()
     */
    @Override
    public EntityTypeProperty getEntityTypeProperty() {
        // Returns the exact object given to the constructor, which may be null.
        return this.type;
    }

    /**
     * @return The value of this property.
     */
    public abstract T getValue();

    /**
     * Set the value.
     * @param value The property's value
     */
    public abstract void setValue(T value);

}
