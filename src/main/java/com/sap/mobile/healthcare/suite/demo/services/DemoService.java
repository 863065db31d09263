/*
 * Base for the demo wrappers: it holds the wrapped service for subclasses to delegate to and the
 * demo user name and role they stamp on created items. Listener registration is accepted and
 * ignored.
 */
package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.services.ServiceListener;

public class DemoService<T extends Service>
	implements Service
{
	
    private static final long serialVersionUID = 2655090747039410814L;
    
    protected final String DEMO_USER_NAME = "Dr. Jordan Sample";
    
    protected final String DEMO_USER_ROLE = "PHYSICIAN";

    protected T service;
	
	public DemoService(T service) {
		this.service = service;		
	}

	/**
	 * Add and remove do nothing, so a registered listener is never notified by this class.
	 */
	@Override
	public void addServiceListener(ServiceListener listener) {		
		
	}

	@Override
	public void removeServiceListener(ServiceListener listener) {
		
	}
	
	
}
