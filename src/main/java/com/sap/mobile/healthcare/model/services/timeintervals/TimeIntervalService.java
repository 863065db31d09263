package com.sap.mobile.healthcare.model.services.timeintervals;

import com.sap.mobile.healthcare.model.Service;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.List;

/**
 * Lists the time intervals available for one patient.
 */
public interface TimeIntervalService extends Service {
	/**
	 * Failures surface as ServiceException rather than an empty list.
	 */
	List<TimeInterval> getTimeIntervals( final Patient patient ) throws ServiceException;
}
