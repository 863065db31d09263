/*
 * Clears a patient's stored picture by writing an empty PNG-typed binary through the patient
 * service, then puts the supplied replacement bitmap on the client patient. The constructor
 * rejects any null argument. doInBackground makes the service call and logs and swallows a
 * ServiceException. onPostExecute then sets the image whatever the service outcome was.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.graphics.Bitmap;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.model.EntityFactory;
import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.patients.PatientService;
import com.sap.mobile.healthcare.suite.model.ClientPatient;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

class RemovePatientPictureTask extends PooledAsyncTask<Void, Void, Void> {

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(RemovePatientPictureTask.class);

    private PatientService patientService;
    private EntityFactory<Binary> binaryFactory;
    private ClientPatient patient;
    private Bitmap alternativeBitmap;

    /**
     * All four arguments are required, and a null one throws IllegalArgumentException at
     * construction, so the later steps use the fields without null checks.
     */
    public RemovePatientPictureTask(PatientService patientService, EntityFactory<Binary> binaryFactory,
            ClientPatient patient, Bitmap alternativeBitmap) {
        if (patientService == null) {
            throw new IllegalArgumentException("PatientService instance must not be null.");
        }
        if (binaryFactory == null) {
            throw new IllegalArgumentException("Binary factory instance must not be null.");
        }
        if (patient == null) {
            throw new IllegalArgumentException("Patient instance must not be null.");
        }
        if (alternativeBitmap == null) {
            throw new IllegalArgumentException("Alternative image instance must not be null.");
        }
        this.patientService = patientService;
        this.binaryFactory = binaryFactory;
        this.patient = patient;
        this.alternativeBitmap = alternativeBitmap;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {

            // A fresh entity from the factory gets zero bytes and the PNG MIME type before it is
            // handed to the service together with the wrapped Patient.
            Binary binary = binaryFactory.newEntityInstance();

            // an empty payload removes the stored picture
            byte[] bitmapdata = new byte[0];

            binary.setData(bitmapdata);
            binary.setMimeType("image/png");

            patientService.setBinaryData(patient.getPatient(), binary);

        } catch (ServiceException e) {
            // A failure is only logged, and the method still returns normally.
            logger.error("Error! Could not remove patient picture", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs whether or not setBinaryData succeeded, because its exception was caught
        // above.
        patient.setImage(alternativeBitmap);
    }
}
