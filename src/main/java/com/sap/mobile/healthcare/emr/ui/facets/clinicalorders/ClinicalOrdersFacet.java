/*
 * Shows a patient's clinical orders in a grid-based entity display. loadData fetches the orders
 * for the facet context's patient and time interval from the model's clinical orders service. The
 * adapter's view holder turns each order into a full grid cell, and the preview holder turns it
 * into the compact preview lines. Orders can be filtered by department: addFiltersFromEntity
 * collects the distinct departments, matches compares each order's department with the chosen
 * value, and getFilterLabel relabels the "all" entry. Grid cells are not selectable, and clicking
 * a preview item only logs its title.
 */
package com.sap.mobile.healthcare.emr.ui.facets.clinicalorders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.entitydisplay.DefaultEntityDisplayItemViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityDisplayAdapter;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityPreviewViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityViewHolder;
import com.sap.mobile.healthcare.facets.entitydisplay.GridViewBasedEntityDisplayFacet;
import com.sap.mobile.healthcare.facets.preview.DefaultFacetPreviewItemViewHolder;
import com.sap.mobile.healthcare.model.Model;
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrder;
import com.sap.mobile.healthcare.model.services.clinicalorders.ClinicalOrdersService;
import com.sap.mobile.healthcare.model.services.patients.Patient;
import com.sap.mobile.healthcare.model.services.timeintervals.TimeInterval;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClinicalOrdersFacet extends GridViewBasedEntityDisplayFacet<ClinicalOrder> {

    public static final String FACETID_CLINICAL_ORDERS = "clinical_orders";
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(ClinicalOrdersFacet.class);

    /**
     * Short date plus short time in the default locale, shared by the grid cells and the preview
     * lines. DateFormat is not synchronized, and this instance is only used from the two fill
     * methods below.
     */
    private static final DateFormat DEFAULT_DATE_FORMAT =
            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    @Override
    protected List<ClinicalOrder> loadData(FacetContext facetContext) throws Exception {
        Patient patient = facetContext.getPatient();
        TimeInterval timeInterval = facetContext.getTimeInterval();

        Model model = facetFramework.getModel();
        // getService can throw when the service is unavailable; that exception leaves loadData
        // unhandled, as does any failure of the query itself.
        ClinicalOrdersService service = model.getService(ClinicalOrdersService.class);
        List<ClinicalOrder> clinicalOrders = service.getClinicalOrders(patient, timeInterval);

        // An empty result becomes an exception, so loadData never returns an empty list and the
        // caller sees a failure instead; a non-empty list is returned as the service gave it.
        if (clinicalOrders.isEmpty()) {
            throw new Exception("No clinical orders returned from server for given patient and time interval.");
        } else {
            return clinicalOrders;
        }
    }

    @Override
    protected EntityDisplayAdapter<ClinicalOrder> createEntityDisplayAdapter() {

        // Read once here and captured by every view holder the adapter creates; each holder uses
        // it to brand the order icon.
        final BrandingManager brandingManager = this.facetFramework.getBrandingManager();

        return new EntityDisplayAdapter<ClinicalOrder>() {

            @Override
            protected EntityViewHolder<ClinicalOrder> createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // Each new cell gets a default item view holder whose fill maps one order onto its
                // title, subtitle, details, extra-info and status lines.
                return new DefaultEntityDisplayItemViewHolder<ClinicalOrder>(inflater, parent, brandingManager) {

                    @Override
                    public void fill(ClinicalOrder entity) {
                        // Null fields are replaced with localized placeholder strings before
                        // display; for example, a null creation timestamp puts the unknown-date
                        // text in the subtitle instead of a formatted date.
                        String title = entity.getTitle();
                        String dept = entity.getDepartment();
                        Date timestamp = entity.getCreationTimestamp();
                        String status = entity.getStatus();

                        if (title == null) {
                            title = getString(R.string.clinical_orders_no_title);
                        }

                        if (dept == null) {
                            dept = getString(R.string.clinical_orders_unknown_department);
                        }

                        String timestampString;
                        if (timestamp == null) {
                            timestampString = getString(R.string.clinical_orders_unknown_date);
                        } else {
                            timestampString = DEFAULT_DATE_FORMAT.format(timestamp);
                        }

                        if (status == null) {
                            status = getString(R.string.clinical_orders_unknown_department);
                        }

                        getTitleLine().setText(title);
                        // The title colour is set on every fill, so it holds whatever the holder
                        // did before.
                        getTitleLine().setTextColor(getResources().getColor(R.color.sap_dark_grey));
                        getSubtitleLine().setText(timestampString);

                        // Department and phone are joined with ", " only when both exist:
                        // department "Cardiology" with phone "1234" gives "Cardiology, 1234",
                        // department alone gives "Cardiology", and neither gives an empty line,
                        // which also clears a recycled cell.
                        StringBuilder content = new StringBuilder();
                        if (entity.getDepartment() != null) {
                            content.append(entity.getDepartment());
                            if (entity.getDepartmentPhone() != null) {
                                content.append(", ");
                            }
                        }

                        if (entity.getDepartmentPhone() != null) {
                            content.append(entity.getDepartmentPhone());
                        }

                        getDetailsLine().setText(content);

                        StringBuilder fourthLine = new StringBuilder();
                        // The extra-info line shows the localized id label, a space and the order
                        // id, or stays empty when the order has no id.
                        if (entity.getOrderId() != null) {
                            fourthLine.append(getString(R.string.id_colon) + " " + entity.getOrderId());
                        }

                        getExtraInfosLine().setText(fourthLine);

                        // The status line is cleared when there is no status, so a recycled cell
                        // does not keep the previous order's status.
                        if (entity.getStatus() != null) {
                            getStatusLine().setText(entity.getStatus());
                        } else {
                            getStatusLine().setText("");
                        }

                        // The same order icon is set for every cell and then handed to the
                        // branding manager, which is the one captured when the adapter was
                        // created.
                        getImage().setImageResource(R.drawable.medical_order);
                        this.brandingManager.brandImageView(getImage(), false);
                    }
                };
            }

            @Override
            protected boolean isItemEnabled(ClinicalOrder e, int position) {
                // Returning false for every order makes all grid cells non-selectable.
                return false;
            }
        };

    }

    @Override
    protected EntityPreviewViewHolder<ClinicalOrder> createPreviewViewHolder(LayoutInflater layoutInflater,
            ViewGroup parent) {
        // Preview rows show title and department on the left and timestamp and status on the
        // right, each replaced by a localized placeholder string when null.
        return new DefaultFacetPreviewItemViewHolder<ClinicalOrder>(layoutInflater, parent) {
            @Override
            public void fill(ClinicalOrder entity) {
                String title = entity.getTitle();
                String dept = entity.getDepartment();
                Date timestamp = entity.getCreationTimestamp();
                String status = entity.getStatus();
                // Strings are resolved through the context of the parent view captured from
                // createPreviewViewHolder's argument.
                Context context = parent.getContext();

                if (title == null) {
                    title = context.getString(R.string.clinical_orders_no_title);
                }

                if (dept == null) {
                    dept = context.getString(R.string.clinical_orders_unknown_department);
                }

                String timestampString;
                if (timestamp == null) {
                    timestampString = context.getString(R.string.clinical_orders_unknown_date);
                } else {
                    timestampString = DEFAULT_DATE_FORMAT.format(timestamp);
                }

                if (status == null) {
                    status = context.getString(R.string.clinical_orders_unknown_department);
                }

                getFirstLine().setText(title);
                getSecondLine().setText(dept);
                getRightFirstLine().setText(timestampString);
                getRightSecondLine().setText(status);
            }
        };
    }

    @Override
    protected void onPreviewItemClicked(ClinicalOrder item, FacetContext facetContext, Context ctx) {
        // Clicking a preview item opens nothing; only the order's title is written to the log.
        logger.info("On preview item clicked " + item.getTitle());
    }

    @Override
    protected boolean matches(ClinicalOrder entity, String filter, String filterId) {
        // An order matches when its department equals the filter value, and an order without a
        // department matches only a null filter. For example, filter "Cardiology" accepts
        // department "Cardiology" but not "cardiology", since equals is case-sensitive. filterId
        // is not consulted because there is a single filter category.
        return entity.getDepartment() == null ? filter == null : entity.getDepartment().equals(filter);
    }

    @Override
    protected LinkedHashSet<String> getFilterIdentifiers() {
        // One filter category, the localized department label; the linked set keeps categories in
        // insertion order.
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        ids.add(getActivity().getString(R.string.clinical_orders_filtercategory_department));
        return ids;
    }

    @Override
    protected String getFilterLabel(String filterId, String filterEntryId) {
        // When the chosen entry equals the localized "all" string, the label becomes the
        // department category name followed by that entry in parentheses, for example "Department
        // (All)"; any other entry uses the inherited label.
        if (getString(R.string.all).equals(filterEntryId)) {
            return getString(R.string.clinical_orders_filtercategory_department) + " (" + filterEntryId + ")";
        } else {
            return super.getFilterLabel(filterId, filterEntryId);
        }
    }

    @Override
    protected void addFiltersFromEntity(Set<String> filters, ClinicalOrder entity, String filterId) {
        // Each order with a department adds it, and the set removes duplicates, so each department
        // appears once as a filter option. A null department would break the sort of the options.
        if (entity.getDepartment() != null) {
            filters.add(entity.getDepartment());
        }
    }

}
