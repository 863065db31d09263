/*
 * Holds a to-do category, consisting of an Id and a Name, and converts it to and from a DataEntry
 * through the static MAPPING_STRATEGY. Associations are copied both ways through the inherited
 * store, and getEntityAttribute gives access to the two attributes by name.
 */
package com.sap.mobile.healthcare.model.impl.services.todos;

import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.model.impl.base.entities.EMREntity;
import com.sap.mobile.healthcare.model.impl.utils.MappingStrategy;
import com.sap.mobile.healthcare.model.services.todos.TodoCategory;

import java.util.Set;

/**
 * The {@link EMRTodoCategory} represents a TodoCategory entity and refers to the entity type <tt>MOBILE_EMR.TodoCategory</tt>.
 * 
 */
public class EMRTodoCategory
              extends EMREntity
           implements TodoCategory {

    private static final long serialVersionUID = 6570192167467143483L;

    /**
     * The name of the entity type.
     */
    public static final String ENTITY_TYPE = "MOBILE_EMR.TodoCategory"; //$NON-NLS-1$
    
    /**
     * The OData attribute names.
     */
    private static final String K_ID   = "Id"; //$NON-NLS-1$
    /**
     * K_ID and K_NAME serve as entry keys when reading and writing and as the only names
     * getEntityAttribute accepts.
     */
    private static final String K_NAME = "Name"; //$NON-NLS-1$
    
    private String id;
    private String name;
    

    /**
     * The mapping strategy to map {@link EMRTodoCategory} entities to {@link DataEntry} instances and vice versa.
     */
    public static final MappingStrategy<EMRTodoCategory> MAPPING_STRATEGY = new MappingStrategy<EMRTodoCategory>() {

        private static final long serialVersionUID = 4680866880715670160L;

        @Override
        public EMRTodoCategory map(DataEntry fromEntry) throws MappingException {
            
            // Creates a fresh category on each call. The two attributes are read first, then every
            // association of the entry is copied under its own key.
            EMRTodoCategory category = new EMRTodoCategory();            
            category.setId(fromEntry.getString(EMRTodoCategory.K_ID));
            category.setName(fromEntry.getString(EMRTodoCategory.K_NAME));
         
            Set<String> associationKeys = fromEntry.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = fromEntry.getAssociation(key);
                category.setAssociation(key, assoc);
            }
            
            return category;
        }

        @Override
        public DataEntry map(EMRTodoCategory category, DataEntry.Factory factory) throws MappingException {
            
            // Both attributes are written even when null, then the associations held by the
            // category are added to the new entry under the same keys.
            DataEntry entry = factory.newDataEntry(EMRTodoCategory.ENTITY_TYPE);
            
            entry.setString(EMRTodoCategory.K_ID, category.getId());
            entry.setString(EMRTodoCategory.K_NAME, category.getName());
         
            Set<String> associationKeys = category.getAssociationKeys();
            for (String key : associationKeys) {
                DataEntry.Association assoc = category.getAssociation(key);
                entry.addAssociation(key, assoc);
            }
            
            return entry;
        }

        @Override
        public Object getEntityAttribute(EMRTodoCategory category, String attributeName) throws MappingException {
            
            String value;
            
            // Uses an exact, case-sensitive match: 'Name' returns getName(), while 'name', null or
            // any other string reaches the IllegalArgumentException. That unchecked exception is
            // thrown rather than the declared MappingException.
            if (EMRTodoCategory.K_ID.equals(attributeName)) {
                value = category.getId();
            } else if (EMRTodoCategory.K_NAME.equals(attributeName)) {
                value = category.getName();
            } else {
                throw new IllegalArgumentException("Error! The OData Attribute name '" //$NON-NLS-1$
                        + attributeName + "' cannot be mapped to an entity property."); //$NON-NLS-1$
            }

            return value;
        }
    };


    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.TodoCategory#getId()
     */
    @Override
    public String getId() {
        return this.id;
    }
    
    /* (non-Javadoc)
     * @see com.sap.mobile.healthcare.model.services.todos.TodoCategory#getName()
     */
    @Override
    public String getName() {
        return this.name;
    }
    
    /**
     * Plain assignment with no checks; null is accepted and later written to the entry as it is.
     */
    public void setId(String id) {
        
        this.id = id;
    }
    
    public void setName(String name) {
        
        this.name = name;
    }
    
    // ---------------------------------------------------------------
    // Object support
    // ---------------------------------------------------------------

    @Override
    public String toString() {
        // Lists Id and Name one per line. Null values print as null, and associations are left
        // out.
        StringBuilder b = new StringBuilder();
        b.append("Todo Category:\n"); //$NON-NLS-1$
        b.append("-- Id:   ").append(this.id).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        b.append("-- Name: ").append(this.name).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return b.toString();
    }
}
