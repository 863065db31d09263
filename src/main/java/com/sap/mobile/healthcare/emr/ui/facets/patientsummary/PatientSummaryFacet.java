/*
 * Supplies the patient summary facet in two forms: a compact preview built directly from the
 * patient summary service, and a detail list loaded through the base facet's data cycle. For the
 * detail view, getFacetContentView inflates the layout and keeps the list view, loadData fetches
 * and validates the entries, and onAfterLoadData binds them through a new PatientSummaryAdapter.
 * That last step depends on the list view stored by the first. Both paths take the model and
 * branding manager from the inherited facet framework and the patient from the facet context.
 */
package com.sap.mobile.healthcare.emr.ui.facets.patientsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.facets.preview.EmptyPreviewAdapter;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryEntry;
import com.sap.mobile.healthcare.model.services.patientsummary.PatientSummaryService;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;

public class PatientSummaryFacet extends
    BaseDetailFacet<List<PatientSummaryEntry>> {

    private static final SAPLogger logger = SAPLogger.getCategoryLogger(PatientSummaryFacet.class);
    
    public static final String FACETID_PATIENT_SUMMARY = "patient_summary";

    /**
     * Holds the most recent loaded result; it is replaced on each onAfterLoadData call.
     */
    private List<PatientSummaryEntry> patientSummaryEntries;
    private PatientSummaryAdapter adapter;
    /**
     * Assigned only in getFacetContentView and dereferenced in onAfterLoadData, so the content
     * view must exist before loaded data is delivered.
     */
    private ListView patientSummaryList;
    
    @Override
    public FacetPreview getPreview(FacetContext facetContext, Context androidContext) {

        BrandingManager brandingManager = facetFramework.getBrandingManager();
        Model model = facetFramework.getModel();
        Patient patient = facetContext.getPatient();

        // Stays null when either service exception is caught, so callers get null instead of a
        // preview in those cases.
        FacetPreview facetPreview = null;

        try {
            PatientSummaryService service = model.getService(PatientSummaryService.class);

            // retrieve list of patient summary entries
            List<PatientSummaryEntry> patientSummaryEntries = service.getPatientSummaryEntries(patient);

            // create adapter
            BaseAdapter patientSummaryPreviewAdapter = null;
            // A null or empty result still yields a preview backed by the empty adapter, whereas
            // loadData treats the same result as a failure.
            if (patientSummaryEntries != null && !patientSummaryEntries.isEmpty()) {
            	patientSummaryPreviewAdapter = new PatientSummaryPreviewAdapter(patientSummaryEntries, brandingManager);
            } else {
                patientSummaryPreviewAdapter = new EmptyPreviewAdapter();    
            }
            
            // create preview
            facetPreview = new FacetPreview(patientSummaryPreviewAdapter, FacetPreview.DEFAULT_FACET_PREVIEW_CONTROLLER);

        } catch (final ServiceException e) {
            logger.error("Error! Service Exception while creating patient preview.", e);
        } catch (final ServiceUnavailableException e) {
            logger.error("Error! Service Unavailable Exception while creating patient preview.", e);
        }
        return facetPreview;
    }

    @Override
    protected View getFacetContentView(LayoutInflater inflater, ViewGroup parent) {
        // load the UI layout
        View view = inflater.inflate(R.layout.patient_summary_list, null);
        patientSummaryList = (ListView)view.findViewById(R.id.patient_summary_list);      
        return view;
    }

    @Override
    protected List<PatientSummaryEntry> loadData(FacetContext facetContext) throws Exception {
        Model model = facetFramework.getModel();
        Patient patient = facetContext.getPatient();

        List<PatientSummaryEntry> loadedPatientSummaryEntries = null;

        try {
            PatientSummaryService service = model.getService(PatientSummaryService.class);
            loadedPatientSummaryEntries = service.getPatientSummaryEntries(patient);

            // check result for data; throws an exception if result data is not valid
            checkLoadedData(loadedPatientSummaryEntries);
            
        } catch (final ServiceException e) {
            logger.error("Error! Service Exception while loading patient preview data.", e);
            // Rethrown after logging so the base facet sees the failure. Unlike getPreview,
            // ServiceUnavailableException is not caught here and propagates unlogged, as does the
            // Exception thrown by checkLoadedData.
            throw e;
        }

        return loadedPatientSummaryEntries;
    }
    
    // check loaded data from server
    private void checkLoadedData(final List<PatientSummaryEntry> patientSummaryEntries) throws Exception {
        // Null and empty are both failures: null is logged as an error and empty only as a
        // warning, but each throws, so loadData never returns a null or empty list.
        if (patientSummaryEntries == null) {
            logger.error("Error! Patient Summary entries returned from server are null.");
            throw new Exception("Error! PatientSummaryEntries is null.");
        } else if (patientSummaryEntries.isEmpty()) {
            logger.warn("Warning! Patient Summary Entries returned from Server are empty!");
            throw new Exception("Error! PatientSummaryEntries is empty.");
        }
    }
    
    @Override 
    protected void onAfterLoadData(List<PatientSummaryEntry> result, FacetContext facetContext) {
        // The adapter is rebuilt on every load and given the same list via setEntities;
        // notifyDataSetChanged then makes the list redraw from it.
        this.patientSummaryEntries = result;
        BrandingManager brandingManager = facetFramework.getBrandingManager();
        adapter = new PatientSummaryAdapter(brandingManager);
        adapter.setEntities(patientSummaryEntries);
        patientSummaryList.setAdapter(adapter);
        adapter.notifyDataSetChanged();    
    }
}
