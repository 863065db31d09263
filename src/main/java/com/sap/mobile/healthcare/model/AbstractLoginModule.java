/*
 * Base for login modules that keeps the ModelProxy passed at construction, so subclasses can reach
 * services and the model session while logging in or out.
 */
package com.sap.mobile.healthcare.model;

public abstract class AbstractLoginModule implements LoginModule {

    private static final long serialVersionUID = -6652878230832001397L;

    protected ModelProxy model;

    public AbstractLoginModule(ModelProxy model) {
        this.model = model;
    }

}
