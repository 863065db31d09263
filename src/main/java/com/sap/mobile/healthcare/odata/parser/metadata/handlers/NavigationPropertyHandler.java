/*
 * Builds one NavigationPropertyImpl per NavigationProperty element of an entity type.
 * EntityTypeHandler sets the owning type and calls newNavigationProperty before pushing this
 * handler. attribute then fills the object and adds it to the type when Name is seen.
 * Relationship, FromRole and ToRole are stored as the raw attribute text and are not matched to
 * associations here.
 */
package com.sap.mobile.healthcare.odata.parser.metadata.handlers;

import com.sap.mobile.healthcare.odata.metadata.impl.EntityTypeImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.NavigationPropertyImpl;
import com.sap.mobile.healthcare.odata.metadata.impl.SchemaImpl;

public class NavigationPropertyHandler extends DefaultSchemaHandler {
	
	private static final String XML_ATTR_FROM_ROLE = "FromRole";
	private static final String XML_ATTR_NAME = "Name";
	private static final String XML_ATTR_RELATIONSHIP = "Relationship";
	private static final String XML_ATTR_TO_ROLE = "ToRole";
	private static final String XML_NAVIGATION_PROPERTY = "NavigationProperty";
	private EntityTypeImpl entityType;
	private NavigationPropertyImpl navigationProperty;

	public NavigationPropertyHandler(AbstractMetadataHandler parent,
			SchemaImpl schema) {
		super(parent, schema);
	}

	public void setEntityType(EntityTypeImpl entityType) {
		this.entityType = entityType;
	}

	public void newNavigationProperty() {
		// setEntityType must be called first, as the new object is linked to the type held at this
		// moment. Each call drops the previous object, so one element's attributes cannot reach
		// the next.
		navigationProperty = new NavigationPropertyImpl(schema);
		navigationProperty.setEntityType(entityType);
	}
	
	/** {@inheritDoc} */
	@Override
	public void attribute(char[] name, int startName, int lengthName,
			char[] value, int startValue, int lengthValue) {
		if (equals(name, startName, lengthName, XML_ATTR_NAME)) {
			// Without a Name attribute, the navigation property is never added to the entity type.
			navigationProperty.setName(new String(value, startValue, lengthValue));
			entityType.addNavigationProperty(navigationProperty);
		} else
			if (equals(name, startName, lengthName,
				XML_ATTR_RELATIONSHIP)) {
			navigationProperty.setRelationshipString(new String(value, startValue, lengthValue));
		} else
			if (equals(name, startName, lengthName,
				XML_ATTR_FROM_ROLE)) {
			navigationProperty.setFromRoleString(new String(value, startValue, lengthValue));
		} else if (equals(name, startName, lengthName, XML_ATTR_TO_ROLE)) {
			navigationProperty.setToRoleString(new String(value, startValue, lengthValue));
		} else {
			super.attribute(name, startName, lengthName, value, startValue, lengthValue);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String elementName() {
		return XML_NAVIGATION_PROPERTY;
	}

}
