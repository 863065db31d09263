package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.base.entities.User;
import com.sap.mobile.healthcare.model.exceptions.LoginException;

import java.io.Serializable;

/**
 *
 * Logs a user into the underlying data system.
 * Implementations operate on the ModelProxy interface instead of Model which allows
 * taking advantage of the ModelSession.
 *
 */
public interface LoginModule extends Serializable {
    public User login(String name, String password) throws LoginException;
    public void logout(User user);
}
