/*
 * Supplies the concrete services, entity factories, login module and cache control that a model
 * uses. The model passes itself as ModelProxy wherever the new object needs to reach back into it.
 * getEntityFactory takes no proxy, and its caller picks the factory type S by inference.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.exceptions.CacheControlUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;

import java.io.Serializable;

public interface ModelServiceStrategy extends Serializable {

    public <T extends Service> T getService(Class<T> serviceClass, ModelProxy model) throws ServiceUnavailableException;

    public <T extends Entity, S extends EntityFactory<T>> S getEntityFactory(Class<T> entityClass) throws EntityFactoryUnavailableException;

    public LoginModule getLoginModule(ModelProxy proxy);

    public ModelCacheControl getCacheControl(ModelProxy modelProxy) throws CacheControlUnavailableException;

}
