/*
 * Reads vital-sign data: getVitalSignTypes supplies the MeasurementInfo descriptions, and
 * getVitalSigns returns a patient's Measurement list.
 */
package com.sap.mobile.healthcare.model.services.vitalsigns;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;

import java.util.List;

/**
 * The vital signs service interface.
 *
 */
public interface VitalSignsService extends Service {
	
	List<MeasurementInfo> getVitalSignTypes( ) throws ServiceException;
	List<Measurement> getVitalSigns( Patient patient ) throws ServiceException;
	/**
	 * Overload taking a TimeInterval, such as one returned by
	 * TimeIntervalService.getTimeIntervals.
	 */
	List<Measurement> getVitalSigns( Patient patient, TimeInterval timeInterval ) throws ServiceException;

}
