/*
 * One configuration entry as a string key and value, with its own id and a read-only flag.
 */
package com.sap.mobile.healthcare.model.services.configuration;

import com.sap.mobile.healthcare.model.base.entities.Entity;

public interface Setting extends Entity
{
    public String getId();

    public String getKey();

    public String getValue();

    public Boolean isReadonly();
}
