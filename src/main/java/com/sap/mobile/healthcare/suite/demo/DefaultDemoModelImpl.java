/*
 * Model whose service lookup goes straight to the inherited modelServiceStrategy, passing itself
 * as the model argument.
 */
package com.sap.mobile.healthcare.suite.demo;

import com.sap.mobile.healthcare.model.ModelProperties;
import com.sap.mobile.healthcare.model.ModelServiceStrategy;
import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.defaults.DefaultModelImpl;
import com.sap.mobile.healthcare.model.exceptions.InvalidSessionException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;

public class DefaultDemoModelImpl extends DefaultModelImpl {

	private static final long serialVersionUID = -5223601495501168159L;

	public DefaultDemoModelImpl(ModelProperties properties,
			ModelServiceStrategy modelServiceStrategy) {
		super(properties, modelServiceStrategy);
	}

	@Override
	public <T extends Service> T getService(Class<T> serviceClass)
			throws ServiceUnavailableException, InvalidSessionException {
		T service = null;
		// Whatever the strategy returns, including null, is returned as is; its exceptions
		// propagate unchanged.
		service = modelServiceStrategy.getService(serviceClass, this);
		return service;
	}

}
