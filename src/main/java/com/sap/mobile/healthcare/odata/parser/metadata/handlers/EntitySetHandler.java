/*
 * Builds one EntitySetImpl per EntitySet element of the metadata schema and adds it to the entity
 * container that was set beforehand. The caller sets the container and then calls newEntitySet for
 * each element. attribute then fills the current set: it adds the set to the container when its
 * Name arrives, and clears a flag only when that flag's value is "false". Attributes it does not
 * know go to the parent class.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.EntityContainerImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.EntitySetImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

public class EntitySetHandler extends DefaultSchemaHandler {

	private static final String FALSE = "false";
	private static final String XML_ATTR_DELETABLE = "deletable";
	private static final String XML_ATTR_UPDATABLE = "updatable";
	private static final String XML_ATTR_CREATABLE = "creatable";
	private static final String XML_ATTR_ENTITY_TYPE = "EntityType";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ENTITY_SET = "EntitySet";
	private static final String XML_ATTR_SEARCHABLE = "searchable";

	/**
	 * Container that newEntitySet links into each new set and that attribute adds the set to, so
	 * it must be set before newEntitySet is called.
	 */
	private EntityContainerImpl entityContainer;
	private EntitySetImpl entitySet;

	public EntitySetHandler(AbstractMetadataHandler parent, SchemaImpl schema) {
		super(parent, schema);
	}

	public void setEntityContainer(EntityContainerImpl entityContainer) {
		this.entityContainer = entityContainer;
	}

	public void newEntitySet() {
		// Replaces the previous set, so attributes of one EntitySet element never reach the object
		// built for the one before.
		entitySet = new EntitySetImpl(schema);
		entitySet.setEntityContainer(entityContainer);
	}

	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			entitySet.setName(new String(value, startValue, lengthValue));
			// The set is added when the Name attribute arrives, not when the element closes, so an
			// EntitySet without Name is never added to the container.
			entityContainer.addEntitySet(entitySet);
		} else
			if (equals(name, startName, lengthName, XML_ATTR_ENTITY_TYPE)) {
			entitySet.setEntityTypeString(new String(value, startValue, lengthValue));
		} else
			if (equals(name, startName, lengthName, XML_ATTR_CREATABLE)) {
			// Only a case-insensitive "false" changes the flag. "true", an empty value or any
			// other text leaves the flag as EntitySetImpl initialises it.
			if (equalsIgnoreCase(value, startValue, lengthValue, FALSE)) {
				entitySet.setCreatable(false);
			}
		} else
			if (equals(name, startName, lengthName, XML_ATTR_UPDATABLE)) {
			if (equalsIgnoreCase(value, startValue, lengthValue, FALSE)) {
				entitySet.setUpdatable(false);
			}
		} else
			if (equals(name, startName, lengthName, XML_ATTR_DELETABLE)) {
			if (equalsIgnoreCase(value, startValue, lengthValue, FALSE)) {
				entitySet.setDeletable(false);
			}
		} else
			if (equals(name, startName, lengthName, XML_ATTR_SEARCHABLE)) {
				if (equalsIgnoreCase(value, startValue, lengthValue, FALSE)) {
					entitySet.setSearchable(false);
				}
		} else {
			super.attribute(name, startName, lengthName, value, startValue,
					lengthValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_ENTITY_SET;
	}

}
