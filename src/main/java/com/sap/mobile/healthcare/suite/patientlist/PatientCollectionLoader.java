package com.sap.mobile.healthcare.suite.patientlist;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which asynchronously loads a patient list from the patient service.
 * 
 */
public class PatientCollectionLoader extends AsyncTaskLoader<List<ClientPatient>> {

	private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientCollectionLoader.class);

	private List<ClientPatient> loadedPatients;

	private PatientService patientService;
	private PatientList patientList;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Android context.
	 * @param patientService
	 *            Implementation of the patient service.
	 * @param patientList
	 *            Patient list whose patients are loaded.
	 */
	public PatientCollectionLoader(Context context, PatientService patientService, PatientList patientList) {
		super(context);

		// Both arguments are checked up front because loadInBackground runs on a worker thread
		// where a null would fail far from the caller.
		if (patientService == null) {
			throw new IllegalArgumentException("Patient Service Instance must not be null.");
		}
		if (patientList == null) {
			throw new IllegalArgumentException("Patient List Instance must not be null.");
		}

		this.patientService = patientService;
		this.patientList = patientList;
	}

	@Override
	public List<ClientPatient> loadInBackground() {
		logger.debug(this + ": Load In Background started.");

		// Filled locally and cached only once complete, so even a failed load caches an empty
		// result, and onStartLoading will not reload it until reset.
		List<ClientPatient> patients = new ArrayList<ClientPatient>();
		try {
			List<Patient> patientCollection = loadPatients(patientList);

			// A null collection from the service is treated like an empty one rather than an error
			// thrown to the caller.
			if (patientCollection == null) {
				logger.error("Error! List of Patients from server for current PatientList was null. Returning empty patient list.");
				loadedPatients = patients;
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
		loadedPatients = patients;
		return patients;
	}

	/**
	 * Uses the Patient Service to load the patients.
	 * @param patientList The patient list of which the patients should be loaded.
	 * @return The list of loaded patients.
	 * @throws ServiceException if the patient service fails.
	 */
	private List<Patient> loadPatients(PatientList patientList) throws ServiceException
	{
		return patientService.getPatients(patientList);
	}

	@Override
	protected List<ClientPatient> onLoadInBackground() {
		logger.debug(this + ": onLoadInBackground called.");

		return super.onLoadInBackground();
	}

	@Override
	protected void onStartLoading() {
		logger.debug(this + ": onStartLoading called.");

		super.onStartLoading();

		// Loads only once; later starts redeliver the cached patients in a fresh list so receivers
		// cannot alter the cache.
		if (loadedPatients == null) {
			forceLoad();
		} else {
			deliverResult(new ArrayList<ClientPatient>(loadedPatients));
		}
	}

	@Override
	protected void onStopLoading() {
		logger.debug(this + ": onStopLoading called.");

		super.onStopLoading();

		// Stopping cancels any running load; the cached result is kept for the next start.
		cancelLoad();
	}

	@Override
	protected void onReset() {
		logger.debug(this + ": onReset called.");

		super.onReset();
		// Bitmaps are recycled and the cache cleared before nulling it, so the next start triggers
		// a new load. Any list delivered earlier still references these patients with their images
		// now null.
		this.releaseResources(loadedPatients);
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
		super.deliverResult(data);
	}

	private void releaseResources(List<ClientPatient> patients) {
		logger.debug("Releasing resources of patient list.");
		if (patients != null) {
			for (ClientPatient patient : patients) {
				if (patient.getImage() != null) {
					// Recycling frees the bitmap's pixel memory; the image is then set to null so
					// no caller draws a recycled bitmap.
					patient.getImage().recycle();
					patient.setImage(null);
				}
			}

			patients.clear();
		}
	}

}
