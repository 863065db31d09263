package com.sap.mobile.healthcare.model.impl.utils;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for mapping Lists of DataEntries to Lists of domain Entities.
 */
public class EntryListMapper {
    /**
     * Maps a list of DataEntries to a list of Entity implementations using the supplied MappingStrategy.
     * <p>
     * CAUTION: This method does not verify the results of the mapping, if the result for a certain DataEntry
     * is <code>null</code>, it will still be added to the resulting list.
     * 
     * @param dataEntries
     *            List of dataEntries to be mapped.
     * @param mappingStrategy
     *            Mapping strategy to use for the mapping. The source DataEntry type must match the type of the entity
     *            being mapped to.
     * @return the generated List containing the mapping result for each DataEntry.
     * @throws MappingException
     *             in case mapping is not successful, e.g. entities are of wrong type.
     */
    public static <EntityType, EntityTypeImpl extends EntityType> List<EntityType> map(List<DataEntry> dataEntries,
            MappingStrategy<EntityTypeImpl> mappingStrategy) throws MappingException {
        // Presized to the input; a null list fails here with NullPointerException. Output order
        // matches input order.
        List<EntityType> entities = new ArrayList<EntityType>(dataEntries.size());

        for (DataEntry entry : dataEntries) {
            // A MappingException from the strategy propagates unchanged, leaving no partial list
            // for the caller.
            EntityType entity = mappingStrategy.map(entry);
            entities.add(entity);
        }

        return entities;
    }

    /**
     * Maps a list of domain entities to a list of DataEntries using the supplied MappingStrategy and Factory.
     * <p>
     * CAUTION: This method does not verify the results of the mapping, if the result for a certain DataEntry is null,
     * it will still be added to the resulting list.
     * 
     * @param entities
     *            List of domain entities to be mapped.
     * @param mappingStrategy
     *            Mapping strategy to use for the mapping. The source DataEntry type must match the type of the entity
     *            being mapped to.
     * @param factory
     *            Factory to use for the creation of new DataEntry instances.
     * @return List containing the mapped Entries.
     * @throws MappingException
     *             in case mapping is not successful, e.g. entities are of wrong type, new DataEntry creation fails.
     */
    @SuppressWarnings("unchecked")
    public static <EntityType, EntityTypeImpl extends EntityType> List<DataEntry> map(List<EntityType> entities,
            MappingStrategy<EntityTypeImpl> mappingStrategy, DataEntry.Factory factory) throws MappingException {
        try {
            List<DataEntry> entries = new ArrayList<DataEntry>(entities.size());

            for (EntityType entity : entities) {
                // The unchecked cast fails only when the strategy touches the entity, and that
                // ClassCastException is wrapped below as a MappingException.
                DataEntry entry = mappingStrategy.map((EntityTypeImpl) entity, factory);
                entries.add(entry);
            }

            return entries;
        } catch (Exception e) {
            throw new MappingException("Error! Could not map list of entities to list of DataEntries.", e);
        }
    }
}
