/*
 * Overlays memos created and edited in the demo on the memos the inherited service returns,
 * without passing the changes on. Both kinds of change are kept per patient id and then per memo
 * id. getMemos first replaces server memos that have an edited version and appends those edited
 * versions. It then appends the created memos, after removing from the created map any memo
 * already in the list, which is the case for a created memo that was later edited.
 */
package com.sap.mobile.healthcare.suite.demo.services;

import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.services.memos.Memo;
import com.sap.mobile.healthcare.model.services.memos.MemosService;
import com.sap.mobile.healthcare.model.services.patients.Patient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DemoMemosService extends DemoService<MemosService> implements MemosService {

    private static final long serialVersionUID = -1402960068084960899L;
    /**
     * Edited memos by patient id and then memo id; getMemos uses them to replace server entries.
     */
    private Map<String, Map<String, Memo>> updatedMemos = new HashMap<>();
    /**
     * Memos created here, by patient id and then by their generated memo id.
     */
    private Map<String, Map<String, Memo>> createdMemos = new HashMap<>();

    public DemoMemosService(final MemosService service) {
        super(service);
    }

    @Override
    public List<Memo> getMemos(final Patient patient) throws ServiceException {
        final List<Memo> serverMemos = this.service.getMemos(patient);

        // get updated memos for this patient
        final Map<String, Memo> updatedPatientMemos = this.updatedMemos.get(patient.getId());

        Iterator<Memo> serverMemosIt;
        if (updatedPatientMemos != null) {
            // replace server memos that have been updated
            serverMemosIt = serverMemos.iterator();
            // Removing through the iterator filters the list in place, and because the edited
            // versions are appended afterwards, they move to the end.
            while (serverMemosIt.hasNext()) {
                final String serverMemoID = serverMemosIt.next().getId();
                final Memo updatedServerMemo = updatedPatientMemos.get(serverMemoID);
                if (null != updatedServerMemo) {
                    serverMemosIt.remove();
                }
            }
            serverMemos.addAll(updatedPatientMemos.values());
        }

        // get created memos for this patient
        final Map<String, Memo> createdPatientMemos = this.createdMemos.get(patient.getId());

        if (createdPatientMemos != null) {
            // drop created memos that are already in the list
            serverMemosIt = serverMemos.iterator();
            // A created memo that was later edited is already in the list through the edited map,
            // so removing it from the created map keeps it from being added twice. For example,
            // memo m is created and then updated to m2 with the same id: the list holds m2, m is
            // found here and removed, and addAll adds nothing for it. The removal is permanent.
            while (serverMemosIt.hasNext()) {
                final String serverMemoID = serverMemosIt.next().getId();
                final Memo createdAndAfterwardsUpdatedMemo = createdPatientMemos.get(serverMemoID);
                if (null != createdAndAfterwardsUpdatedMemo) {
                    createdPatientMemos.remove(createdAndAfterwardsUpdatedMemo.getId());
                }
            }
            serverMemos.addAll(createdPatientMemos.values());
            return serverMemos;
        } else {
            return serverMemos;
        }
    }

    @Override
    public Memo createMemo(final Memo memo, final Patient patient) throws ServiceException {
        Map<String, Memo> createdPatientMemos = this.createdMemos.get(patient.getId());

        // assign id
        final String MemoId = UUID.randomUUID().toString();
        memo.setId(MemoId);

        if (createdPatientMemos == null) {
            createdPatientMemos = new HashMap<>();
            this.createdMemos.put(patient.getId(), createdPatientMemos);
        }
        createdPatientMemos.put(memo.getId(), memo);

        return memo;
    }

    @Override
    public void updateMemo(final Memo memo, final Patient patient) throws ServiceException {
        Map<String, Memo> updatedPatientMemos = this.updatedMemos.get(patient.getId());

        if (updatedPatientMemos == null) {
            updatedPatientMemos = new HashMap<>();
            this.updatedMemos.put(patient.getId(), updatedPatientMemos);
        }
        // Updating the same memo again replaces the stored version by id.
        updatedPatientMemos.put(memo.getId(), memo);
    }

    @Override
    public boolean memosAvailable() throws ServiceException {
        return this.service.memosAvailable();
    }

}
