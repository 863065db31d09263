/*
 * View of the model that the default model passes to its strategy when creating services, login
 * modules and cache control. It gives model properties, the internal model session, and service
 * and entity factory lookup, but no login or logout.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;

import java.io.Serializable;

public interface ModelProxy extends Serializable {

    public ModelProperties getModelProperties();

    public ModelSession getModelSession();

    public <T extends Service> T getService(Class<T> serviceClass) throws ServiceUnavailableException;

    public <T extends Entity> EntityFactory<T> getEntityFactory(Class<T> entityClass) throws EntityFactoryUnavailableException;
}
