/*
 * Reads a patient's problems through the foundation layer and drops cached problem data, either
 * for one patient or for all patients. getProblems takes the patient's "Problems" association and
 * can narrow it with a time-interval filter. It then sends the request and maps the returned
 * entries to EMRProblem objects; the one-argument overload passes a null interval. Checked
 * foundation exceptions raised while reading are wrapped in ServiceExceptionImpl, while
 * cache-control failures during invalidation are only logged. Every call goes through the
 * foundationLayer field inherited from EMRFoundationBasedService.
 */
package com.sap.mobile.healthcare.model.impl.services.problems;

import com.sap.mobile.healthcare.foundation.CacheControl;
import com.sap.mobile.healthcare.foundation.DataEntry;
import com.sap.mobile.healthcare.foundation.RequestBuilder;
import com.sap.mobile.healthcare.foundation.Response;
import com.sap.mobile.healthcare.foundation.exceptions.AuthenticationException;
import com.sap.mobile.healthcare.foundation.exceptions.BackendConnectionException;
import com.sap.mobile.healthcare.foundation.exceptions.CacheControlUnsupportedException;
import com.sap.mobile.healthcare.foundation.exceptions.DataFormatException;
import com.sap.mobile.healthcare.foundation.exceptions.MappingException;
import com.sap.mobile.healthcare.foundation.exceptions.RequestBuilderException;
import com.sap.mobile.healthcare.foundation.requests.ReadEntriesRequest;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.EMRFoundationBasedService;
import com.sap.mobile.healthcare.model.impl.PatientDataInvalidation;
import com.sap.mobile.healthcare.model.impl.ServiceExceptionImpl;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.impl.utils.EntryListMapper;
import com.sap.mobile.healthcare.model.impl.utils.FilterBuilder;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.problems.Problem;
import com.sap.mobile.healthcare.model.services.problems.ProblemsService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class EMRProblemsService extends EMRFoundationBasedService implements ProblemsService, PatientDataInvalidation {

	/**
	 * Key of the patient association that leads to its problem entries, shared by reading and by
	 * single-patient invalidation.
	 */
	private static final String K_PROBLEMS_ASSOCIATION = "Problems";
	private static final long serialVersionUID = 8600551624660034604L;
	private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRProblemsService.class);
	
	@Override
	public List<Problem> getProblems(Patient p, TimeInterval timeInterval) throws ServiceException {
		// The argument checks throw IllegalArgumentException inside this try, but no catch below
		// matches it, so it reaches the caller unwrapped instead of as a ServiceException.
		try {
			// check parameters
			if (p == null) {
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			// The request is built from associations that only EMRPatient exposes, so any other
			// Patient implementation is rejected before any request is built.
			if (!(p instanceof EMRPatient)) {
				throw new IllegalArgumentException("Error! Unsupported Patient implementation.");
			}
			// retrieve path of problem association
			EMRPatient patient = (EMRPatient) p;
			DataEntry.Association followedAssociation = patient.getAssociation(K_PROBLEMS_ASSOCIATION);
			// build request
			RequestBuilder rb = foundationLayer.getRequestBuilder();
			ReadEntriesRequest request;
			// A null interval means no filter: every problem behind the association is requested,
			// which is what the one-argument overload relies on.
			if (timeInterval != null) {
				String timeIntervalFilter = FilterBuilder.getTimeIntervalFilter(timeInterval);
				request = rb.readEntries(followedAssociation).filter(timeIntervalFilter);
			} else {
				request = rb.readEntries(followedAssociation);
			}
			// send request
			Response<List<DataEntry>> response = foundationLayer.sendRequest(request);
			// retrieve result
			List<DataEntry> dataEntries = response.getData();
			// A null payload is passed on as null rather than as an empty list, so callers have to
			// handle both.
			return (dataEntries == null) ? null : EntryListMapper.map(dataEntries, EMRProblem.MAPPING_STRATEGY);
		} catch (BackendConnectionException e) {
			throw new ServiceExceptionImpl(e);
		} catch (RequestBuilderException e) {
			throw new ServiceExceptionImpl(e);
		} catch (MappingException e) {
			throw new ServiceExceptionImpl(e);
		} catch (DataFormatException e) {
			throw new ServiceExceptionImpl(e);
		} catch (AuthenticationException e) {
			throw new ServiceExceptionImpl(e);
		}
	}
	
	@Override
	public List<Problem> getProblems(Patient p) throws ServiceException {
		return getProblems(p, null);
	}

	/**
	 * Drops cached problem entries for one patient; when the patient has no Problems association,
	 * nothing is invalidated and the cache control is not even fetched.
	 */
	@Override
	public void invalidateData(EMRPatient p) {
		try {
			// check parameters
			if (p == null) {
				// Not caught by the catch below, so a null patient ends this call with an
				// unchecked exception.
				throw new IllegalArgumentException("Error! Patient must not be null.");
			}
			DataEntry.Association association = p.getAssociation(K_PROBLEMS_ASSOCIATION);
			if (association != null) {
				// If getting the cache control throws CacheControlUnsupportedException, the error
				// is logged and the method returns normally without invalidating anything.
				CacheControl cacheControl = foundationLayer.getCacheControl();
				cacheControl.invalidateCacheForAsscociation(association);
			}
		} catch (CacheControlUnsupportedException e) {
			// log error, there is nothing more we can do at this point
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

	/**
	 * Invalidates by entity type rather than by association, so one call drops the cached problems
	 * of every patient.
	 */
	@Override
	public void invalidateDataForAllPatients() {
		try {
			foundationLayer.getCacheControl().invalidateCache(EMRProblem.ENTITY_TYPE);
		} catch (CacheControlUnsupportedException e) {
			// log error, there is nothing more we can do at this point
			logger.error("Error retrieving foundation layer cache control. Aborting Cache Invalidation", e);
		}
	}

}
