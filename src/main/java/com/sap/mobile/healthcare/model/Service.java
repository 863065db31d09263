/*
 * Common base of model services, letting each register and remove listeners for its updates.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.services.ServiceListener;

import java.io.Serializable;

public interface Service extends Serializable {
    public void addServiceListener(ServiceListener listener);
    public void removeServiceListener(ServiceListener listener);
}
