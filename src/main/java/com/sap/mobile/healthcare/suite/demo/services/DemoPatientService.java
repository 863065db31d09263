/*
 * Overlays edited patients and replaced patient binaries on the inherited patient service, keeping
 * both in memory per patient id. getPatients swaps each edited patient into the exact position of
 * its server entry and carries over the server's grouping info. getBinaryData prefers a locally
 * set binary. Search always returns an empty list.
 */
package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.base.entities.Binary;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.impl.services.patients.EMRPatient;
import com.sap.mobile.healthcare.model.services.patientlists.PatientList;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patients.PatientService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DemoPatientService extends DemoService<PatientService> implements PatientService {
	
	private static final long serialVersionUID = 5901627600085660983L;
	
	/**
	 * Last edit of each patient and last binary set for each patient, both keyed by patient id.
	 */
	private Map<String, Patient> updatedPatients=new HashMap<String, Patient>();
	private Map<String, Binary> updatedBinaries=new HashMap<String, Binary>();

	public DemoPatientService(PatientService service) {
		super(service);
	}

	@Override
	public List<Patient> searchPatients(String searchTerm) throws ServiceException {
		//search is not supported in the demo service
		return new ArrayList<Patient>();
	}

	@Override
	public List<Patient> getPatients(PatientList patientList) throws ServiceException {
		List<Patient> serverPatients = service.getPatients(patientList);
		
		Iterator<Patient> patientsIt = serverPatients.iterator();
		List<Patient> updatedPatientsToAddLater = new ArrayList<Patient>(); 
		// Original positions of the replaced entries, collected in ascending order.
		// updatedPatientsToAddLater holds the replacements in the same order.
		List<Integer> updatedPatientsIndices = new ArrayList<Integer>(); 
		int updatedPatientIndex = 0;
		while (patientsIt.hasNext()) {
			Patient serverPatient = patientsIt.next();
			String serverPatientId = serverPatient.getId();
			Patient updatedPatient = updatedPatients.get(serverPatientId);
			if(updatedPatient != null) {
				patientsIt.remove();
				//move the grouping info from the server patient to the updated one
				String groupingInfo = serverPatient.getGroupingInfo();
				((EMRPatient) updatedPatient).setGroupingInfo(groupingInfo);
				// The cast above assumes the stored patient is an EMRPatient. Grouping info is
				// taken from the fresh server copy, not from the edited one.
				updatedPatientsToAddLater.add(updatedPatient);
				updatedPatientsIndices.add(updatedPatientIndex);
			}
			updatedPatientIndex++;
		}
		int counter = 0;
		// Inserting at the recorded positions in ascending order restores the original order. For
		// example, with server list [A, B, C] where B and C were edited, removal leaves [A], and
		// inserting at 1 and then 2 gives [A, B2, C2].
		for (Integer index: updatedPatientsIndices) {
			serverPatients.add(index, updatedPatientsToAddLater.get(counter));
			counter++;
		}
		return serverPatients;
	}

	@Override
	public Binary getBinaryData(Patient p) throws ServiceException {
		Binary updatedBinary = updatedBinaries.get(p.getId());
		// With no local binary set for this patient, the inherited service supplies the data.
		if (updatedBinary == null) {
			updatedBinary = service.getBinaryData(p);
		}
		return updatedBinary;
	}

	@Override
	public void setBinaryData(Patient p, Binary b) throws ServiceException {
		updatedBinaries.put(p.getId(), b);
	}

	@Override
	public void updatePatient(Patient p) throws ServiceException {
		updatedPatients.put(p.getId(), p);
	}

	@Override
	public boolean isUpdateFavoriteColorCodeAvailable() throws ServiceException {
		return service.isUpdateFavoriteColorCodeAvailable();
	}

}
