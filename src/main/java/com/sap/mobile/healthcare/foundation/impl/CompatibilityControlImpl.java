/*
 * Answers whether entity sets, create, update and delete operations, associations, function
 * imports and properties exist in an OData metadata schema. The constructor checks the schema and
 * picks one entity container once. Entity set checks query that stored container. Association and
 * property checks look up entity types on the schema itself. Function checks scan the schema's
 * containers again on every call. Null names throw IllegalArgumentException, and lookups that find
 * nothing return false.
 */
package com.sap.mobile.healthcare.foundation.impl;

import com.sap.mobile.healthcare.foundation.CompatibilityControl;
import com.sap.mobile.healthcare.odata.metadata.EntityContainer;
import com.sap.mobile.healthcare.odata.metadata.EntitySet;
import com.sap.mobile.healthcare.odata.metadata.EntityType;
import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;
import com.sap.mobile.healthcare.odata.metadata.NavigationProperty;
import com.sap.mobile.healthcare.odata.metadata.Schema;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.Collection;

/**
 * This class represents an implementation of {@link CompatibilityControl} and
 * checks whether something is available in the backend system or not.
 * 
 *
 */
public class CompatibilityControlImpl implements CompatibilityControl {
	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = -2374902249319817155L;
	
	/**
	 * Logger instance.
	 */
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(CompatibilityControlImpl.class);
	
	/**
	 * The Schema this checker is bound to.
	 */
	private Schema schema;

	/**
	 * The detected default container;
	 */
	private EntityContainer defaultContainer;
	
	/**
	 * Constructor for an instance of this class. To use it, it requires a 
	 * {@link Schema} instance. It is already checked here, whether the 
	 * {@link Schema} instance has its {@link EntityContainer} instances 
	 * correctly set.
	 *  
	 * @param schema the {@link Schema} instance this instance of {@link CompatibilityControlImpl}
	 * 				 works with.
	 */
	public CompatibilityControlImpl(final Schema schema) {
		
		// The schema is checked before any field is set, so a failed construction leaves no partly
		// bound instance.
		if (schema == null) {
			throw new IllegalArgumentException("Schema must not be null!");
		}
		
		this.schema = schema;
		
		Collection<EntityContainer> entityContainers = this.schema.getEntityContainers();
		
		// A null or empty collection has no first entry to fall back on, so it is rejected here
		// rather than failing later in the fallback below.
		if ((entityContainers == null) || (entityContainers.isEmpty())) {
			throw new IllegalArgumentException("Cannot find entity container in schema." +
					" Entity containers null or empty.");
		}
		
		// The loop does not break, so if several containers are flagged default, the last one
		// iterated is kept; for containers A (default), B, C (default), C is stored.
		for (EntityContainer container : entityContainers) {
			if (container.isDefaultEntityContainer()) {
				this.defaultContainer = container;
			}
		}
		
		// When no container is flagged default, the first one in the collection's iteration order
		// is used instead.
		if (defaultContainer == null) {
			logger.warn("Warning! No default entity container found in Schema. Trying to take " +
					"first one.");
			defaultContainer = entityContainers.iterator().next();
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isEntrySetSupported(java.lang.String)
	 */
	@Override
	public boolean isEntrySetSupported(final String entitySetName) {
		if (entitySetName == null) {
			throw new IllegalArgumentException("Entity set name must not be null!");
		}
		
		// Only the container chosen in the constructor is searched, so a set that exists in
		// another container reports false.
		EntitySet entitySet = this.defaultContainer.getEntitySet(entitySetName);
		
		return (entitySet != null);
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isCreateEntrySupported(java.lang.String)
	 */
	@Override
	public boolean isCreateEntrySupported(final String entitySetName) {
		if (entitySetName == null) {
			throw new IllegalArgumentException("Entity set name must not be null!");
		}
		
		EntitySet entitySet = this.defaultContainer.getEntitySet(entitySetName);
		
		boolean isCreatable;
		
		// An unknown set yields false with a warning instead of an exception; the update and
		// delete checks below follow the same pattern.
		if (entitySet == null) {
			logger.warn("Warning! Entity Set could not be found in entity container. " + 
					"Returning false.");
			isCreatable = false;
		} else {
			// The answer is the creatable flag read from the set's metadata; the schema is not
			// queried again.
			isCreatable = entitySet.isCreatable();
		}
		
		return isCreatable; 
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isUpdateEntrySupported(java.lang.String)
	 */
	@Override
	public boolean isUpdateEntrySupported(final String entitySetName) {
		if (entitySetName == null) {
			throw new IllegalArgumentException("Entity set name must not be null!");
		}
		
		// Looks up the same stored container as the create check.
		EntitySet entitySet = this.defaultContainer.getEntitySet(entitySetName);
		
		boolean isUpdatable;
		
		if (entitySet == null) {
			logger.warn("Warning! Entity Set could not be found in entity container. " + 
					"Returning false.");
			isUpdatable = false;
		} else {
			isUpdatable = entitySet.isUpdatable();
		}
		
		return isUpdatable;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isDeleteEntrySupported(java.lang.String)
	 */
	@Override
	public boolean isDeleteEntrySupported(final String entitySetName) {
		if (entitySetName == null) {
			throw new IllegalArgumentException("Entity set name must not be null!");
		}
		
		// Looks up the same stored container as the create check.
		EntitySet entitySet = this.defaultContainer.getEntitySet(entitySetName);
		
		boolean isDeletable; 
		
		if (entitySet == null) {
			logger.warn("Warning! Entity Set could not be found in entity container. " + 
					"Returning false.");
			isDeletable = false;
		} else {
			isDeletable = entitySet.isDeletable();
		}
		
		return isDeletable;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isAssociationAvailable(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isAssociationAvailable(final String entityTypeName, final String associationName) {
		if (entityTypeName == null) {
			throw new IllegalArgumentException("Entity type name must not be null!");
		}
		
		if (associationName == null) {
			throw new IllegalArgumentException("Association name must not be null!");
		}
		
		// An unknown entity type name returns false.
		EntityType entityType = this.schema.getEntityType(entityTypeName);
		
		if (entityType == null) {
			return false;
		}
		
		// The association name is matched against the entity type's navigation properties.
		NavigationProperty association = entityType.getNavigationProperty(associationName);
		
		return (association != null);
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isFunctionAvailable(java.lang.String)
	 */
	@Override
	public boolean isFunctionAvailable(final String functionName) {
		// Stays false when the schema has no containers, when no container is flagged default, or
		// when that container has no such function import.
		boolean isAvailable = false;
		
		if (functionName == null) {
			throw new IllegalArgumentException("Function name must not be null!");
		}
		
		Collection<EntityContainer> entityContainers = this.schema.getEntityContainers();
		
		// Unlike the constructor, a null or empty container list here returns false instead of
		// throwing, because the containers are read from the schema again on each call.
		if ((entityContainers == null) || (entityContainers.isEmpty())) {
			return isAvailable;
		}
		
		// Only the first default entity container is checked.
		for (EntityContainer container : entityContainers) {
			if (container.isDefaultEntityContainer()) {
				if (container.getFunctionImport(functionName) != null) {
					isAvailable = true;
				}
				
				// The loop stops at the first default container whether or not it matched. With
				// containers A (default) and C (default), only A is checked, while the constructor
				// stored C.
				break;
			}
		}
		
		return isAvailable;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.healthcare.foundation.CompatibilityControl#isPropertyAvailable(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isPropertyAvailable(final String entityTypeName, final String propertyName) {
		if (entityTypeName == null) {
			throw new IllegalArgumentException("Entity type name must not be null!");
		}
		
		if (propertyName == null) {
			throw new IllegalArgumentException("Property name must not be null!");
		}
		
		EntityType entityType = this.schema.getEntityType(entityTypeName);
		
		// An unknown entity type name returns false, as in
		// isAssociationAvailable.
		if (entityType == null) {
			return false;
		}
		
		// The property name is looked up among the entity type's own properties; a match gives
		// true.
		EntityTypeProperty property = entityType.getProperty(propertyName);
		
		return (property != null);
	}

}
