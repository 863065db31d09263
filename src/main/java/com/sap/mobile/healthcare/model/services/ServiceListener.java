/*
 * Callback contract that tells observers a Service has updated, passing the service, an empty
 * marker message type and untyped data.
 */
package com.sap.mobile.healthcare.model.services;

import com.sap.mobile.healthcare.model.Service;

public interface ServiceListener
{
    public interface ServiceMessage
    {

    }

    public void onServiceUpdate(final Service service,
                                final ServiceMessage serviceMessage,
                                final Object data);
}
