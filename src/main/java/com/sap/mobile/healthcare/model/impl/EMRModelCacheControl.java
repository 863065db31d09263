package com.sap.mobile.healthcare.model.impl;

import com.sap.mobile.healthcare.model.ModelCacheControl;
import com.sap.mobile.healthcare.model.ModelProxy;
import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

/**
 * The Class EMRModelCacheControl is the cache control implementation of the
 * EMR App. It forwards invalidation requests to all services implementing
 * {@link PatientDataInvalidation}.
 */
public class EMRModelCacheControl implements ModelCacheControl {

    /**
     * Category logger used only to report failures that are swallowed below.
     */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRModelCacheControl.class);
    
	private ModelProxy model;
	private EMRModelServiceStrategy modelStrategy;
	
	/**
	 * Instantiates a new EMR model cache control.
	 *
	 * @param model the model
	 * @param strategy the strategy
	 */
	public EMRModelCacheControl(ModelProxy model, EMRModelServiceStrategy strategy){
		this.model = model;
		this.modelStrategy = strategy;
	}
	
	/**
	 * Does nothing in this implementation.
	 */
	public void invalidateCache() {
		// Is ignored here, because there is no clear definition when "the entire application"
		// is considered to be "cached", certainly not the set of patients from all doctors!
	}
	
	/**
	 * {@inheritDoc}<p/>
	 * Note: Removes the cached data of the given patient from all services
	 * implementing {@link PatientDataInvalidation}.
	 */
	@Override
	public void invalidateCacheOfPatient(Patient p) {
		try {
			// Only EMRPatient can be passed to PatientDataInvalidation; other implementations are
			// rejected. This IllegalArgumentException is not caught by the handler below.
			if (!(p instanceof EMRPatient)){
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			
			EMRPatient patient = (EMRPatient)p;
			// getAllServices creates fresh instances on every call, so invalidation works only if
			// those services keep their cached data somewhere shared rather than per instance.
			List<Service> allServices = modelStrategy.getAllServices(model);
			for (Service service : allServices){
				if (service instanceof PatientDataInvalidation){
					 ((PatientDataInvalidation)service).invalidateData(patient);
				}
			}
		} catch (ServiceUnavailableException e) {
			// Failure is only logged, so callers get no sign that the cache was left as it was.
			logger.error("Error! Could not invalidate Cache. ", e);
		}
	
	}
	
	/**
	 * {@inheritDoc}<p/>
	 * Note: Removes the cached data of all patients from all services
	 * implementing {@link PatientDataInvalidation}.
	 * 
	 */
	@Override
	public void invalidateCacheOfAllPatients() {
		try {
			// Same approach as for one patient; any registered service not implementing
			// PatientDataInvalidation is skipped.
			List<Service> allServices = modelStrategy.getAllServices(model);
			for (Service service : allServices){
				if (service instanceof PatientDataInvalidation){
					 ((PatientDataInvalidation)service).invalidateDataForAllPatients();
				}
			}
		} catch (ServiceUnavailableException e) {
			logger.error("Error! Could not invalidate Cache. ", e);
		}
	}
}
