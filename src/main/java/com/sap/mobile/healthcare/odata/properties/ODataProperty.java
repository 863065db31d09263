package com.sap.mobile.healthcare.odata.properties;

import com.sap.mobile.healthcare.odata.metadata.EntityTypeProperty;

import java.io.Serializable;

/**
 * <p>
 * Defines the OData property.
 * </p>
 */
public interface ODataProperty extends Serializable {

    /**
     * Get OData property type.
     * 
     * @return The type of this property.
     */
    EntityTypeProperty getEntityTypeProperty();

}
