/*
 * Runs a server-side patient search on a background thread and turns each returned Patient into a
 * ClientPatient. onStartLoading either forces a new background load or hands back the cached list.
 * deliverResult stores whatever reaches the consumer as that cache. onReset recycles the cached
 * patients' images and drops the cache, so the next start searches again. A ServiceException or a
 * null search result is logged, not thrown, so the consumer always receives a list.
 */
package com.sap.mobile.healthcare.suite.patientlist;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

public class PatientServerSearchLoader extends AsyncTaskLoader<List<ClientPatient>> {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientCollectionLoader.class);
	private List<ClientPatient> loadedPatients;

	private PatientService patientService;
	private String searchCriterion;

	/**
	 * Both arguments are required. The criterion is fixed for the loader's lifetime and sent
	 * unchanged on every load, so searching for different text needs a new loader.
	 */
	public PatientServerSearchLoader(Context context,
			PatientService patientService, String searchCriterion) {
		super(context);
		
		if(patientService == null){
			throw new IllegalArgumentException("Patient Service Instance must not be null.");
		}
		if(searchCriterion == null){
			throw new IllegalArgumentException("Patient Search Criterion must not be null.");
		}
		
		this.patientService = patientService;
		this.searchCriterion = searchCriterion;
	}

	@Override
	public List<ClientPatient> loadInBackground() {
		logger.debug(this + ": Load In Background started.");
		// A fresh list is made on every load and cached only when delivered. If the search
		// throws, the caller gets it empty or partly filled instead of an exception.
		List<ClientPatient> patients = new ArrayList<ClientPatient>();
		try {
			List<Patient> patientCollection = loadPatients(searchCriterion);
			// A null from the service is treated like no matches: the consumer gets an empty list.
			if (patientCollection == null) {
				logger.error("Error! List of Patients search on server for current PatientList was null. Returning empty patient list.");
				return patients;
			}
			for (Patient patient : patientCollection) {
				ClientPatient clientPatient = new ClientPatient(patient);
				
				patients.add(clientPatient);
			}
		} catch (ServiceException e) {
			logger.error("Error! Loading Patient Collection", e);
		}
		logger.debug(this + ": Load In Background finished.");
		return patients;
	}
	
	/**
	 * The only call to the service; a ServiceException is passed up to loadInBackground, which
	 * logs it.
	 */
	private List<Patient> loadPatients(String criterion) throws ServiceException{
		return patientService.searchPatients(criterion);
	}
	
	/**
	 * Logs and defers to the framework, which in turn calls loadInBackground; onForceLoad and
	 * onAbandon below are the same logging pass-throughs.
	 */
	@Override
	protected List<ClientPatient> onLoadInBackground() {
		logger.debug(this + ": onLoadInBackground called.");
		return super.onLoadInBackground();
	}

	@Override
	protected void onStartLoading() {
		logger.debug(this + ": onStartLoading called.");
		super.onStartLoading();
		// A null cache means nothing has been delivered yet (a cancelled load is not cached), or
		// the loader was reset. Only then is a new background load started.
		if (loadedPatients == null) {
			forceLoad();
		} else {
			deliverResult(loadedPatients);
		}
	}
	
	@Override
	protected void onStopLoading() {
		logger.debug(this + ": onStopLoading called.");
		super.onStopLoading();
		// Cancelling leaves the cache untouched, so a load stopped before delivery is started
		// again by the next onStartLoading.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		logger.debug(this + ": onReset called.");
		super.onReset();
		// Must run before the field is nulled, or the cached list and its bitmaps could no longer
		// be reached.
		releaseResources(loadedPatients);
		loadedPatients = null;
	}

	@Override
	protected void onForceLoad() {
		logger.debug(this + ": onForceLoad called.");
		super.onForceLoad();
	}

	@Override
	protected void onAbandon() {
		logger.debug(this + ": onAbandon called.");
		super.onAbandon();
	}

	@Override
	public void deliverResult(List<ClientPatient> data) {
		logger.debug(this + ": deliverResult called.");
		// Cached before passing on, so a later onStartLoading re-delivers this same list without
		// searching again.
		loadedPatients = data;
		super.deliverResult(data);
	}

	/**
	 * Works on the very list that was delivered, so the consumer's list is emptied and its bitmaps
	 * recycled too. Null is accepted for a loader that never delivered.
	 */
	private void releaseResources(List<ClientPatient> patients) {
		logger.debug("Releasing resources of patient list.");
		if (patients == null) {
			return;
		}
		for (ClientPatient patient : patients) {
			if (patient.getImage() != null) {
				patient.getImage().recycle();
			}
		}
		patients.clear();
	}
}
