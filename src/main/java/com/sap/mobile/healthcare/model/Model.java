/*
 * Entry point to the data layer: a caller logs in with a name and password, then gets services,
 * entity factories, cache control and the user session, and logout ends the session. In the
 * default implementation, services and the user session throw InvalidSessionException before login
 * and after logout, while entity factories stay available.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.exceptions.CacheControlUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.EntityFactoryUnavailableException;
import com.sap.mobile.healthcare.model.exceptions.InvalidSessionException;
import com.sap.mobile.healthcare.model.exceptions.LoginException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;

import java.io.Serializable;

public interface Model extends Serializable {

    public void login(String name, String password) throws LoginException;

    public void logout();

    public ModelCacheControl getCacheControl() throws CacheControlUnavailableException;

    public <T extends Entity> EntityFactory<T> getEntityFactory(Class<T> entityClass) throws EntityFactoryUnavailableException;

    public <T extends Service> T getService(Class<T> serviceClass) throws ServiceUnavailableException;

    public UserSession getUserSession() throws InvalidSessionException;
}
