/*
 * Session state shown to callers of Model: the logged-in user, an id, a validity flag and a
 * key-value store that, unlike ModelSession, also allows removal.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.User;

import java.io.Serializable;

public interface UserSession extends Serializable {
    public User getUser();
    public String getId();

    public Object get(String key);
    public Object put(String key, Object value);
    public Object remove(String key);
    public boolean isValid();
}
