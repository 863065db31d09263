/*
 * Detail facet that shows a patient's problems, diagnoses and procedures as one list with a
 * section per kind. getFacetContentView inflates the list and builds the header view holder.
 * loadData fetches all three lists for the facet context's patient and time interval and fills a
 * fresh CodingAdapter. onAfterLoadData then attaches the header, when it has content, and the new
 * adapter to the list. loadData returns no value and leaves its result in the adapter field, so
 * onAfterLoadData relies on loadData having run first and on getFacetContentView having created
 * the list and the header.
 */
package com.sap.mobile.healthcare.emr.ui.facets.coding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.emr.ui.facets.coding.CodingAdapter.Entry;
import com.sap.mobile.healthcare.emr.ui.facets.coding.CodingAdapter.HeaderEntry;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.base.BaseDetailFacet;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.exceptions.ServiceException;
import com.sap.mobile.healthcare.model.exceptions.ServiceUnavailableException;
import com.sap.mobile.healthcare.model.services.diagnoses.DiagnosesService;
import com.sap.mobile.healthcare.model.services.diagnoses.Diagnosis;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.problems.Problem;
import com.sap.mobile.healthcare.model.services.problems.ProblemsService;
import com.sap.mobile.healthcare.model.services.procedures.Procedure;
import com.sap.mobile.healthcare.model.services.procedures.ProceduresService;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class CodingFacet extends BaseDetailFacet<Void> {

    /**
     * Built in getFacetContentView and reused on every load; setPatient decides whether it is
     * shown.
     */
    private ExtendedDRGHeaderViewHolder codingHeader;

    public static final String FACETID_CODED_DATA = "coded_data";
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(CodingFacet.class);

    /**
     * Activity context, set again in both getFacetContentView and loadData; the add methods
     * resolve their strings through it.
     */
    private Context ctx;

    private ListView listView;
    /**
     * Replaced by a new adapter on each load, so rows from an earlier load are never appended to.
     */
    private CodingAdapter adapter;

    /**
     * Short date only, in the default locale, used for observation and conduction dates.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);

    @Override
    protected View getFacetContentView(final LayoutInflater inflater, final ViewGroup root) {

        this.ctx = getActivity();

        BrandingManager brandingManager = this.facetFramework.getBrandingManager();

        View contentView = inflater.inflate(R.layout.coding, null);

        listView = (ListView) contentView.findViewById(R.id.list);
        codingHeader = new ExtendedDRGHeaderViewHolder(inflater, brandingManager);
        return contentView;
    }

    @Override
    protected Void loadData(FacetContext facetContext) throws Exception {
        this.ctx = getActivity();

        BrandingManager brandingManager = this.facetFramework.getBrandingManager();

        Model model = this.facetFramework.getModel();

        Patient patient = facetContext.getPatient();
        TimeInterval timeInterval = facetContext.getTimeInterval();

        DiagnosesService diagnosesService;
        ProblemsService problemsService;
        ProceduresService proceduresService;
        // A missing service is logged and rethrown unchanged, so loadData fails before any adapter
        // is built.
        try {
            diagnosesService = model.getService(DiagnosesService.class);
            problemsService = model.getService(ProblemsService.class);
            proceduresService = model.getService(ProceduresService.class);
        } catch (ServiceUnavailableException e) {
            logger.error("Error! Could not retrieve service from model.", e);
            throw e;
        }

        adapter = new CodingAdapter(getActivity(), brandingManager);

        try {

            // All three queries finish before any row is added, so a service failure leaves the
            // new adapter with no rows rather than some sections.
            List<Diagnosis> diagnoses = diagnosesService.getDiagnoses(patient, timeInterval);
            List<Problem> problems = problemsService.getProblems(patient, timeInterval);
            List<Procedure> procedures = proceduresService.getProcedures(patient, timeInterval);

            // The order of these calls is the on-screen order of the sections, independent of the
            // fetch order above.
            this.addProblems(problems);
            this.addDiagnoses(diagnoses);
            this.addProcedures(procedures);
        } catch (ServiceException e) {
            logger.error("Error retrieving demographics data!", e);
            throw e;
        }
        return null;
    }

    @Override
    protected void onAfterLoadData(Void result, FacetContext facetContext) {
        super.onAfterLoadData(result, facetContext);
        // The adapter is detached before the header changes because older ListView versions accept
        // addHeaderView only before setAdapter.
        listView.setAdapter(null);
        // The header view is added only when the header has something to show for this patient,
        // and removed otherwise, so repeated loads do not leave a stale header.
        // (Removed first in either case: a second load added it a second time.)
        listView.removeHeaderView(codingHeader.getView());
        // setPatient binds the patient into the header and reports whether the header has anything
        // to show.
        boolean headerShouldBeShown = codingHeader.setPatient(facetContext.getPatient());
        if (headerShouldBeShown) {
            // Added as not selectable and with no extra data; dividers below headers are switched
            // off only while the header is present.
            listView.addHeaderView(codingHeader.getView(), null, false);
            listView.setHeaderDividersEnabled(false);
        } else {
            listView.removeHeaderView(codingHeader.getView());
            listView.setHeaderDividersEnabled(true);
        }

        listView.setVerticalFadingEdgeEnabled(false);
        // Reattaching the adapter shows the rows appended during loadData.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adds the diagnoses header and one entry per diagnosis. A primary diagnosis gets a space and
     * the localized primary marker added to its code, so code "I10" becomes "I10" plus the marker.
     * An empty code or description falls back to the no-information text, and a missing
     * observation time leaves the date empty.
     */
    private void addDiagnoses(List<Diagnosis> diagnoses) {
        List<CodingAdapter.BaseEntry> entries = new ArrayList<CodingAdapter.BaseEntry>();
        adapter.add(new HeaderEntry(R.string.codeddata_diagnosis));

        if (diagnoses.size() > 0) {
            for (Diagnosis d : diagnoses) {
                String code = d.getCode();
                String date = "";

                if (d.isPrimaryDiagnosis()) {
                    code += " " + this.ctx.getString(R.string.codeddata_primary);
                }

                if (d.getObservationTimestamp() != null) {
                    date = DEFAULT_DATE_FORMAT.format(d.getObservationTimestamp());
                }

                if (code == null || code.length() == 0) {
                    code = ctx.getString(R.string.no_information);
                }
                String description = d.getDescription();
                if (description == null || description.length() == 0) {
                    description = ctx.getString(R.string.no_information);
                }
                entries.add(new Entry(code, description, date));
            }
        } else {
            // Placeholder row when there are no diagnoses: the no-items text goes in the code
            // slot, and the null date is shown by the adapter as empty text.
            entries.add(new Entry(ctx.getString(R.string.patient_detail_noItemsAvailable), ctx.getString(R.string.empty), null));
        }

        adapter.addAll(entries);

    }

    /**
     * Problems put their title in the code slot and their description in the content slot; the
     * date is a single space when there is no observation time.
     */
    private void addProblems(List<Problem> problems) {
        List<CodingAdapter.BaseEntry> entries = new ArrayList<CodingAdapter.BaseEntry>();

        adapter.add(new HeaderEntry(R.string.codeddata_problems));

        if (problems.size() > 0) {
            for (Problem p : problems) {
                String date = " ";

                if (p.getObservationTimestamp() != null) {
                    date = DEFAULT_DATE_FORMAT.format(p.getObservationTimestamp());
                }

                String title = p.getTitle();
                if (title == null || title.length() == 0) {
                    title = ctx.getString(R.string.no_information);
                }
                String description = p.getDescription();
                if (description == null || description.length() == 0) {
                    description = ctx.getString(R.string.no_information);
                }
                entries.add(new Entry(title, description, date));
            }
        } else {
            entries.add(new Entry(ctx.getString(R.string.patient_detail_noItemsAvailable), ctx.getString(R.string.empty), ctx
                    .getString(R.string.empty)));
        }

        adapter.addAll(entries);
    }

    /**
     * Same pattern as diagnoses, but using the primary-procedure flag and the conduction time for
     * the date.
     */
    private void addProcedures(List<Procedure> procedures) {
        List<CodingAdapter.BaseEntry> entries = new ArrayList<CodingAdapter.BaseEntry>();

        adapter.add(new HeaderEntry(R.string.codeddata_procedures));
        if (procedures.size() > 0) {
            for (Procedure p : procedures) {

                String code = p.getCode();
                if (p.isPrimaryProcedure()) {
                    code += " " + this.ctx.getString(R.string.codeddata_primary);
                }

                String date = " ";

                if (p.getConductionTimestamp() != null) {
                    date = DEFAULT_DATE_FORMAT.format(p.getConductionTimestamp());
                }

                if (code == null || code.length() == 0) {
                    code = ctx.getString(R.string.no_information);
                }
                String description = p.getDescription();
                if (description == null || description.length() == 0) {
                    description = ctx.getString(R.string.no_information);
                }
                entries.add(new Entry(code, description, date));
            }
        } else {
            entries.add(new Entry(ctx.getString(R.string.patient_detail_noItemsAvailable), ctx.getString(R.string.empty), ctx
                    .getString(R.string.empty)));
        }
        // The header was added on its own first and the entries in one batch afterwards, so each
        // section's header comes before its rows.
        adapter.addAll(entries);
    }

}
