/*
 * Service strategy that lets demo implementations be registered per service interface and prefers
 * them over the parent's lookup. getService checks the registration map first and falls back to
 * EMRModelServiceStrategy only when nothing is registered for that class. getAllServices adds
 * every registered instance to the parent's list.
 */
package com.sap.mobile.healthcare.suite.demo;

import com.sap.mobile.healthcare.foundation.Foundation;
import com.sap.mobile.healthcare.model.ModelProxy;
import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.impl.EMRModelServiceStrategy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultDemoModelServiceStrategy extends EMRModelServiceStrategy {

	private static final long serialVersionUID = 7563669645481151592L;

	// Map containing via service interface class referenced instances
	private Map<Class<? extends Service>, Service> demoServiceInstances = new HashMap<Class<? extends Service>, Service>();

	public DefaultDemoModelServiceStrategy(Foundation foundationLayer) {
		super(foundationLayer);
	}

	// register demo services (to override default impls) by reference
	public<T extends Service,S extends T> void registerDemoService(Class<T> serviceClass,S demoServiceImpl){
		// HashMap put, so registering the same interface again replaces the earlier instance. The
		// bound S extends T guarantees the stored instance implements its key, which is what makes
		// the cast in getService hold.
		demoServiceInstances.put(serviceClass, demoServiceImpl);
	}

	@Override
	public <T extends Service> T getService(Class<T> serviceClass, ModelProxy model)
			throws ServiceUnavailableException {
		// Exact Class key lookup: an implementation registered under one interface is not found
		// when asked for by a subinterface or concrete class.
		Service serviceHandle = demoServiceInstances.get(serviceClass);
		if(serviceHandle == null){
			serviceHandle = super.getService(serviceClass, model);
		}
		// Unchecked cast.
		return (T) serviceHandle;
	}
	
	@Override
	public List<Service> getAllServices(ModelProxy model)
			throws ServiceUnavailableException {
		List<Service> services = super.getAllServices(model);
		// Appends to the list the parent returned, so that list must be modifiable. No
		// de-duplication is done, so a type present in both sources is listed from each.
		services.addAll(demoServiceInstances.values());
		return services;
	}
}
