/*
 * Base for services that holds a ModelProxy and a set of listeners. Listeners register through
 * addServiceListener, and subclasses call informListeners to pass a sender, a message and data to
 * each registered listener.
 */
package com.sap.mobile.healthcare.model;

import com.sap.mobile.healthcare.model.services.ServiceListener;

import java.io.Serializable;
import java.util.HashSet;

public abstract class AbstractService implements Service, Serializable {

    private static final long serialVersionUID = 8731191300691718442L;

    protected ModelProxy model;

    /**
     * A HashSet, so adding the same listener twice registers it once and removing it once drops
     * it; the order of notification is not defined.
     */
    protected HashSet<ServiceListener> serviceListeners;

    /**
     * This constructor leaves the model unset; it starts with an empty set of listeners.
     */
    public AbstractService() {
        serviceListeners = new HashSet<ServiceListener>();
    }

    public AbstractService(ModelProxy model) {
        this.model = model;
        serviceListeners = new HashSet<ServiceListener>();
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
        this.serviceListeners.add(listener);
    }

    @Override
    public void removeServiceListener(ServiceListener listener) {
        this.serviceListeners.remove(listener);
    }

    public void setModel(ModelProxy model) {
        this.model = model;
    }

    /**
     * Listeners are called one after another on the caller's thread; an exception from one stops
     * the listeners after it from being told.
     */
    protected void informListeners(Service sender, ServiceListener.ServiceMessage msg, Object data) {
        for (ServiceListener listener : this.serviceListeners) {
            listener.onServiceUpdate(sender, msg, data);
        }
    }
}
