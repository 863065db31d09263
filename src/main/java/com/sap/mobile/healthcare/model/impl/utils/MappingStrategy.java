package com.sap.mobile.healthcare.model.impl.utils;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;

import java.io.Serializable;

/**
 * Mapping Strategies provide functionality to map domain objects to DataEntries and vice versa.
 */
public interface MappingStrategy<Entity> extends Serializable {
    /**
     * Implementations decide how unknown or missing keys are handled; EntryListMapper adds
     * whatever this returns, null included.
     */
    public Entity map(DataEntry entry) throws MappingException;

    public DataEntry map(Entity entity, DataEntry.Factory factory) throws MappingException;

    /**
     * Extracts the value of an Entity property as mapped to the OData attribute for use outside the mapping process.
     * 
     * @param entity
     *            Entity to retrieve the value for.
     * @param oDataAttributeName
     *            OData attribute name (or accordingly mapped internally maintained key) for the entity property which
     *            the object value should be retrieved for.
     * @return Value of the entity property as mapped to the OData attribute.
     */
    public Object getEntityAttribute(Entity entity, String oDataAttributeName) throws MappingException;
}
