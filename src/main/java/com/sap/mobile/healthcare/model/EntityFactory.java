/*
 * Supplies new instances of one entity type through newEntityInstance, so callers need not name
 * the implementing class.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface EntityFactory<EntityType extends Entity> {

    public EntityType newEntityInstance();
}
