/*
 * Session state kept inside the model: the logged-in user, an id, a validity flag and a key-value
 * store.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.User;

import java.io.Serializable;

public interface ModelSession extends Serializable {
    public User getUser();
    public String getId();

    public Object get(String key);
    public Object put(String key, Object value);
    public boolean isValid();
}
