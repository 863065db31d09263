/*
 * EMRApp plugs the electronic medical record application into SuiteFramework by supplying its
 * identity strings, a facet factory and the handlers for patient header and preview section
 * clicks. The framework asks getContentFacet for the main content, which yields a descriptor with
 * the preview id; the inner FacetFactoryImpl turns that id into a cached PatientPreviewFragment
 * wired back to this object as its click listener. Header and section clicks all end in
 * launchPatientDetailActivity, which records the chosen facet in the model's user session and then
 * starts PatientDetailActivity. The factory builds each native facet lazily on first request and
 * returns that same instance afterwards, and it also produces the fixed list of ten default facet
 * descriptors.
 */
package com.sap.mobile.healthcare.emr;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sap.mobile.healthcare.commons.cookie.SharedCookieStore;
import com.sap.mobile.healthcare.emr.preview.PatientPreviewFragment;
import com.sap.mobile.healthcare.emr.testing.webfacet.LocalWebFacetTestConfig;
import com.sap.mobile.healthcare.emr.ui.facets.clinicalorders.ClinicalOrdersFacet;
import com.sap.mobile.healthcare.emr.ui.facets.clinicaltasks.ClinicalTasksFacet;
import com.sap.mobile.healthcare.emr.ui.facets.coding.CodingFacet;
import com.sap.mobile.healthcare.emr.ui.facets.demographics.DemographicsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.documents.DocumentsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.images.ImagesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.labresults.LabResultsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.patientsummary.PatientSummaryFacet;
import com.sap.mobile.healthcare.emr.ui.facets.progressnotes.ProgressNotesFacet;
import com.sap.mobile.healthcare.emr.ui.facets.vitalsigns.VitalSignsFacet;
import com.sap.mobile.healthcare.emr.ui.facets.webfacet.WebFacet;
import com.sap.mobile.healthcare.emr.ui.patientdetail.PatientDetailActivity;
import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.facets.framework.FacetFactory;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.model.services.configuration.WebFacetConfig;
import com.sap.mobile.healthcare.suite.PatientHeaderClickListener;
import com.sap.mobile.healthcare.suite.SuiteFramework;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The entry point for SAP Electronic Medical Record.
 */
public class EMRApp extends SuiteFramework implements PatientHeaderClickListener,
        PatientPreviewFragment.OnSectionHeaderClickedListener {

    /**
     * Java serialization uses this value to check that a stored form of the class matches the
     * class being loaded.
     */
    private static final long serialVersionUID = 8206810788355147397L;

    /**
     * Static and shared by every EMRApp instance and by the inner factory, which logs unknown
     * facet ids through it.
     */
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(EMRApp.class);

    /**
     * Assigned once in the constructor and returned by getFacetFactory, so the facets the factory
     * caches last as long as this application object.
     */
    private FacetFactoryImpl facetFactory;

    private static final String APPLICATION_IDENTIFIER = "com.sap.mobile.healthcare.emr";

    /**
     * The same constant is used by getContentFacet and by the factory; if the two ever differed,
     * the content facet request would fall into the factory's unknown-id branch and get null.
     */
    private static final String PREVIEW_ID = "preview";

    public EMRApp() {

        logger.debug("Calling EMR App Constructor.");
        facetFactory = new FacetFactoryImpl();
    }

    /**
     * Writes the banner to the logger passed in by the caller, not to this class's own static
     * logger.
     */
    @Override
    public void logApplicationInfo(SAPLogger logger) {

        logger.info("------------------- SAP Electronic Medical Record for Android -------------------");
        logger.info("Application Information: MOB EMR UNWIRED AND 2.0.0");
        logger.info("---------------------------------------------------------------------------------");
        logger.info("CSS Component (for trouble tickets): MOB-APP-EMR");
        logger.info("---------------------------------------------------------------------------------");
    }

    @Override
    public void logout() {

        logger.info("EMR Application: logout() called.");
        // Adds only a log line; all logout work is left to SuiteFramework.
        super.logout();
    }

    @Override
    public FacetDescriptor getContentFacet() {

        // Only the id is set because the factory chooses a facet by id alone; label, icon and
        // position are not needed to resolve the content facet.
        FacetDescriptor previewFacetDescriptor = new FacetDescriptor();
        previewFacetDescriptor.setId(PREVIEW_ID);
        return previewFacetDescriptor;
    }

    @Override
    public PatientHeaderClickListener getHeaderClickListener() {

        // The application object is its own listener, so a header click reaches
        // onPatientHeaderClicked below.
        return this;
    }

    @Override
    public void onPatientHeaderClicked() {

        logger.debug("EMRApp Patient header clicked.");

        // Called with no arguments, so the varargs array is empty and any earlier facet selection
        // is removed from the session before the detail screen opens.
        launchPatientDetailActivity();
    }

    @Override
    public void onFacetSectionHeaderClicked(FacetDescriptor facet) {

        logger.debug("EMRApp Facet Section Header clicked.");

        // The clicked section's descriptor becomes the preselected facet stored in the session.
        launchPatientDetailActivity(facet);

    }

    @Override
    public void onAllergiesRisksSectionClicked() {

        // The id must match the "demographics" id used by the factory and the default descriptor
        // list; no other field is set.
        FacetDescriptor demographicsFacet = new FacetDescriptor();
        demographicsFacet.setId("demographics");
        launchPatientDetailActivity(demographicsFacet);
    }

    /**
     * The varargs let one method serve both "no preselection" and "preselect this facet"; only the
     * first element is read and any extra ones are ignored. When the model is null, nothing is
     * stored and no activity is started.
     */
    private void launchPatientDetailActivity(FacetDescriptor... facet) {

        final Model model = getModel();
        if (model == null) {
            logger.warn("Warning! Model is null and you are trying to launch PatientDetailActivity. "
                    + "Could be you have recently logged out. Ignoring call to getModel().");
        } else {
            if (facet.length > 0) {
                FacetDescriptor preselectedFacet = facet[0];
                // Storing under a fixed session key overwrites any earlier selection, so the most
                // recent click decides the preselected facet.
                model.getUserSession().put("com.sap.mobile.healthcare.session.SelectedFacet", preselectedFacet);
            } else {
                // Clearing the key keeps a selection from an earlier section click from carrying
                // over to a plain header click.
                model.getUserSession().remove("com.sap.mobile.healthcare.session.SelectedFacet");
            }

            Intent patientDetail = new Intent(this, PatientDetailActivity.class);

            // Android requires this flag when startActivity is called from a Context that is not
            // an Activity.
            patientDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(patientDetail);
        }
    }

    @Override
    public String getApplicationIdentifier() {

        return APPLICATION_IDENTIFIER;
    }

    @Override
    public String getApplicationName() {

        // The name, version and title come from string resources, so they follow the device's
        // resource configuration.
        return getString(R.string.sap_emr_title);
    }

    @Override
    public String getApplicationVersion() {

        return getString(R.string.sap_emr_version);
    }

    @Override
    public String getApplicationDisplayTitle() {

        return getString(R.string.sap_emr_title_header);
    }

    @Override
    public Uri getApplicationInfoUrl() {

        return Uri.parse("http://www.sap.com/emr");
    }

    @Override
    public FacetFactory getFacetFactory() {

        // Always returns the one instance made in the constructor, so callers share its cached
        // facets.
        return facetFactory;
    }

    private WebFacetConfig createLocalWebFacetTestConfig(String id) {

        return new LocalWebFacetTestConfig(id);
    }

    /**
     * A non-static inner class, so it can reach EMRApp.this for the preview listener, for string
     * and drawable resources, and for the shared cookie store.
     */
    private class FacetFactoryImpl implements FacetFactory {

        private PatientPreviewFragment previewFacet;

        private CodingFacet codingFacet;

        private DemographicsFacet demographicsFacet;

        private PatientSummaryFacet patientSummaryFacet;

        private ClinicalOrdersFacet clincalClinicalOrdersFacet;

        private LabResultsFacet labResultsFacet;

        private ImagesFacet imagesFacet;

        private VitalSignsFacet vitalSignsFacet;

        private DocumentsFacet documentsFacet;

        private WebFacet webFacet;

        private ProgressNotesFacet progressNotesFacet;

        private ClinicalTasksFacet clinicalTasksFacet;

        /**
         * Compares the descriptor id with fixed strings; each match creates its facet on first
         * request and caches it in a field, so later requests for the same id return the same
         * object. For example, asking for "charts" twice yields one VitalSignsFacet both times. A
         * null id or an unrecognised id such as "xyz" matches no branch and is logged, and the
         * method returns null, so callers must handle null; a null descriptor fails at the first
         * getId call.
         */
        @Override
        public Facet createFacet(FacetDescriptor config) {

            Facet facet = null;

            if (PREVIEW_ID.equals(config.getId())) {
                if (previewFacet == null) {
                    previewFacet = new PatientPreviewFragment();
                    // The listener is attached only when the fragment is created; because the
                    // fragment is cached, that single attachment covers every later request.
                    previewFacet.setOnFacetSectionHeaderClickedListener(EMRApp.this);
                }
                facet = (Facet) previewFacet;

            } else if ("coded_data".equals(config.getId())) {
                if (codingFacet == null) {
                    codingFacet = new CodingFacet();
                }
                facet = (Facet) codingFacet;

            } else if ("demographics".equals(config.getId())) {
                if (demographicsFacet == null) {
                    demographicsFacet = new DemographicsFacet();
                }
                facet = (Facet) demographicsFacet;

            } else if ("patient_summary".equals(config.getId())) {
                if (patientSummaryFacet == null) {
                    patientSummaryFacet = new PatientSummaryFacet();
                }
                facet = (Facet) patientSummaryFacet;

            } else if ("documents".equals(config.getId())) {
                if (documentsFacet == null) {
                    documentsFacet = new DocumentsFacet();
                }
                facet = (Facet) documentsFacet;
            } else if ("notes".equals(config.getId())) {
                if (progressNotesFacet == null) {
                    progressNotesFacet = new ProgressNotesFacet();
                }
                facet = (Facet) progressNotesFacet;
            } else if ("todos".equals(config.getId())) {
                if (clinicalTasksFacet == null) {
                    clinicalTasksFacet = new ClinicalTasksFacet();
                }
                facet = (Facet) clinicalTasksFacet;
            } else if ("clinical_orders".equals(config.getId())) {
                if (clincalClinicalOrdersFacet == null) {
                    clincalClinicalOrdersFacet = new ClinicalOrdersFacet();
                }
                facet = (Facet) clincalClinicalOrdersFacet;
            } else if ("lab_results".equals(config.getId())) {
                if (labResultsFacet == null) {
                    labResultsFacet = new LabResultsFacet();
                }
                facet = (Facet) labResultsFacet;
            } else if ("images".equals(config.getId())) {
                if (imagesFacet == null) {
                    imagesFacet = new ImagesFacet();
                }
                facet = (Facet) imagesFacet;
            } else if ("charts".equals(config.getId())) {
                if (vitalSignsFacet == null) {
                    vitalSignsFacet = new VitalSignsFacet();
                }
                facet = (Facet) vitalSignsFacet;
            } else {
                logger.error("Error! EMR Facet Factory received request to create a facet "
                        + "which is not known. Facet ID was: " + config.getId());
                facet = null;
            }

            return facet;
        }

        /**
         * Every web facet request shares one WebFacet instance. Each call reconfigures it with the
         * given config and the current cookie store, so the most recent call's config is the one
         * it holds. A null config is logged and produces null without touching the cached
         * instance.
         */
        @Override
        public Facet createFacet(FacetDescriptor config, WebFacetConfig webFacetConfig) {

            final Facet facet;

            if (webFacetConfig == null) {
                logger.error("Error! WebFacetConfig is null. Cannot create WebFacet for ID: "
                        + config.getId());
                facet = null;
            } else {
                // Fetched on every call, so a reused WebFacet always receives the cookie store the
                // framework currently holds.
                final SharedCookieStore sharedCookieStore = getSharedCookieStore();
                final WebFacetConfig activeConfig = webFacetConfig;

                if (webFacet == null) {
                    webFacet = WebFacet.createWebFacet(sharedCookieStore, activeConfig);
                } else {
                    webFacet.setWebFacetConfig(activeConfig);
                    webFacet.setCookieStore(sharedCookieStore);
                }
                facet = (Facet) webFacet;
            }

            return facet;
        }

        @Override
        public List<FacetDescriptor> createDefaultFacets() {

            // Builds a new list on every call, so each call creates new descriptors and decodes
            // every icon bitmap again.
            return generateDefaultFacetConfigs();
        }

        /**
         * Produces ten descriptors with positions 0 to 9; each preview position equals its
         * position, and every id here has a matching branch in createFacet.
         */
        private List<FacetDescriptor> generateDefaultFacetConfigs() {

            final List<FacetDescriptor> facetConfigurations = new ArrayList<FacetDescriptor>();
            // A single variable is reused; each block assigns a new FacetDescriptor before setting
            // fields, so no entry in the list shares an object with another.
            FacetDescriptor facet = new FacetDescriptor();

            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            // Every default facet is native; web facets come only through the two-argument
            // createFacet.
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("charts");
            // The label comes from a resource string and can vary with the resource configuration,
            // while the name set next is a fixed English string.
            facet.setLabel(EMRApp.this.getString(R.string.facet_charts_title));
            facet.setName("Vital Signs");
            facet.setPosition(0);
            facet.setPreviewPosition(0);
            facet.setHasIcon(true);
            // BitmapFactory.decodeResource decodes the drawable into a new Bitmap each time this
            // runs.
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_charts));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("documents");
            facet.setLabel(EMRApp.this.getString(R.string.facet_documents_title));
            facet.setName("Documents");
            facet.setPosition(1);
            facet.setPreviewPosition(1);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_documents));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("images");
            facet.setName("Images");
            facet.setLabel(EMRApp.this.getString(R.string.facet_images_title));
            facet.setPosition(2);
            facet.setPreviewPosition(2);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_images));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("lab_results");
            facet.setLabel(EMRApp.this.getString(R.string.facet_labresults_title));
            facet.setName("Lab Results");
            facet.setPosition(3);
            facet.setPreviewPosition(3);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_labresults));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("clinical_orders");
            facet.setLabel(EMRApp.this.getString(R.string.facet_clinicalorders_title));
            facet.setName("Clinical Orders");
            facet.setPosition(4);
            facet.setPreviewPosition(4);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_orders));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("coded_data");
            facet.setLabel(EMRApp.this.getString(R.string.facet_codeddata_title));
            facet.setName("Coding");
            facet.setPosition(5);
            facet.setPreviewPosition(5);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_codeddata));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("demographics");
            facet.setLabel(EMRApp.this.getString(R.string.facet_demographics_title));
            facet.setName("Demographics");
            facet.setPosition(6);
            facet.setPreviewPosition(6);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_demographics));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("notes");
            facet.setLabel(EMRApp.this.getString(R.string.facet_notes_title));
            facet.setName("Notes");
            facet.setPosition(7);
            facet.setPreviewPosition(7);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_notes));
            facetConfigurations.add(facet);

            facet = new FacetDescriptor();
            // The summary is the only default entry disabled both as a facet and in the preview,
            // but createFacet still builds it if asked for "patient_summary".
            facet.setFacetDisabled(true);
            facet.setPreviewDisabled(true);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("patient_summary");
            facet.setLabel(EMRApp.this.getString(R.string.facet_patientsummary_title));
            facet.setName("Summary");
            facet.setPosition(8);
            facet.setPreviewPosition(8);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_summary));
            facetConfigurations.add(facet);
            
            facet = new FacetDescriptor();
            facet.setFacetDisabled(false);
            facet.setPreviewDisabled(false);
            facet.setFacetType(FacetDescriptor.FacetType.NATIVE.toString());
            facet.setId("todos");
            facet.setLabel(EMRApp.this.getString(R.string.facet_clinical_tasks_title));
            facet.setName("Clinical Tasks");
            // Takes position 9, after the disabled summary at 8, so the positions stay contiguous
            // from 0 to 9.
            facet.setPosition(9);
            facet.setPreviewPosition(9);
            facet.setHasIcon(true);
            facet.setIcon(BitmapFactory.decodeResource(EMRApp.this.getResources(), R.drawable.tabbar_clinical_tasks));
            facetConfigurations.add(facet);

            return facetConfigurations;
        }

    }

}
