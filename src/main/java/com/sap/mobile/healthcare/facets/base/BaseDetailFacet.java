package com.sap.mobile.healthcare.facets.base;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.commons.PooledAsyncTask;
import com.sap.mobile.healthcare.commons.connectivity.ConnectivityCheck;
import com.sap.mobile.healthcare.commons.errorhandling.ErrorNotificationCenter;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * Base class that can be used to implement a full-view facets similar to allergies, problems, etc.
 */

public abstract class BaseDetailFacet<T> extends BaseFacet {

    private static final SAPLogger logger = SAPLogManager.getCategoryLogger(BaseDetailFacet.class);
    private static final int MAIN_LAYOUT = R.layout.base_detail_facet;
    /**
     * Sentinel with identity of its own, so a failed load can be told apart from any result, null
     * included, by the == test in onPostExecute.
     */
    private static final Object LOADING_FAILED = new Object();

    private View loadingIndicatorView;
    private View noDataAvailableView;
    /**
     * Only the most recent task is held; starting a new load drops the reference to the old one
     * without cancelling it.
     */
    private BaseDetailFacet<T>.FacetLoadingTask loadingTask;
    private boolean loadInterrupted;
    private ViewGroup facetContentContainer;
    protected View facetContentView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached to the container; the fragment manager attaches the
        // returned view.
        View mainView = inflater.inflate(MAIN_LAYOUT, container, false);
        // The subviews must be found before the content view is added, since addFacetContentView()
        // writes into facetContentContainer.
        initializeSubviews(mainView);
        addFacetContentView(inflater, container);
        return mainView;
    }

    private void addFacetContentView(LayoutInflater inflater, ViewGroup root) {
        facetContentView = getFacetContentView(inflater, root);
        facetContentContainer.addView(facetContentView);
    }

    private void initializeSubviews(View mainView) {
        loadingIndicatorView = mainView.findViewById(R.id.facet_loading_view);
        loadingIndicatorView.setVisibility(View.GONE);
        noDataAvailableView = mainView.findViewById(R.id.no_data_available);
        noDataAvailableView.setVisibility(View.GONE);
        facetContentContainer = (ViewGroup) mainView.findViewById(R.id.facet_content_container);
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() may already have started a new load through updateSubviews.
        if (loadInterrupted && loadingTask == null) {
            startLoadingData();
        }
        loadInterrupted = false;
    }

    @Override
    public void onStop() {
        // Cancelling with interruption stops background work once the fragment stops;
        // onPostExecute is then skipped by AsyncTask, and the next start loads again.
        if (loadingTask != null) {
            loadInterrupted = loadingTask.getStatus() != AsyncTask.Status.FINISHED;
            loadingTask.cancel(true);
        }
        loadingTask = null;
        super.onStop();
    }

    @Override
    protected void updateSubviews(FacetContext facetContext) {
        startLoadingData();
    }

    @SuppressWarnings("unused")
    // this method may be called by subclasses in their refresh actions
    protected void reloadData() {
        startLoadingData();
    }

    private void startLoadingData() {
        logger.debug("BaseDetailFacet is now starting to load data");

        // Captures the current facetContext, so onPostExecute can compare it against the one
        // current when the load ends.
        loadingTask = new FacetLoadingTask(facetContext, getActivity());
        loadingTask.executeOnExecutor(PooledAsyncTask.getThreadPoolExecutor());
    }

    /**
     * Called on the UI thread before the data is loaded in the background.
     */
    protected void onBeforeLoadData(FacetContext facetContext) {
        // do nothing by default
    }


    /**
     * Receives the loaded data on the UI thread. Subclasses may feed this data to their content view,
     * e.g. via instance variables.
     */
    protected void onAfterLoadData(T result, FacetContext facetContext) {
        // do nothing by default
    }

    private void showLoading() {
        facetContentContainer.setVisibility(View.GONE);
        noDataAvailableView.setVisibility(View.GONE);
        loadingIndicatorView.setVisibility(View.VISIBLE);
    }

    private void showFacetContainer() {
        loadingIndicatorView.setVisibility(View.GONE);
        noDataAvailableView.setVisibility(View.GONE);
        facetContentContainer.setVisibility(View.VISIBLE);
    }

    private void showNoDataAvailable() {
        loadingIndicatorView.setVisibility(View.GONE);
        facetContentContainer.setVisibility(View.GONE);
        noDataAvailableView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs in an AsyncTask on background thread and returns the data. Catching exceptions should not be needed. If an
     * exception is thrown it is logged and the no-data view is shown; if there is no connectivity, the user gets an
     * error message. Do not modify UI in this method.
     *
     * Must be implemented by subclasses.

     */
    protected abstract T loadData(FacetContext facetContext) throws Exception;

    /**
     * Returns a new View instance for the inner view of the facet, i.e. without the no-data and the loading facet
     * views.
     *
     * Must be implemented by subclasses.
     *
     */
    protected abstract View getFacetContentView(LayoutInflater inflater, ViewGroup parentView);

    /**
     * Result type is Object so that either a T or the LOADING_FAILED sentinel can be returned.
     */
    private class FacetLoadingTask extends PooledAsyncTask<Void, Void, Object> {
        private FacetContext facetContext;
        private Activity activity;

        public FacetLoadingTask(FacetContext facetContext, Activity activity) {
            logger.debug("FacetLoadingTask created");
            this.facetContext = facetContext;
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            logger.debug("FacetLoadingTask onPreExecute");
            // Runs on the UI thread before doInBackground, so the spinner shows and the hook runs
            // ahead of loading.
            showLoading();
            onBeforeLoadData(facetContext);
        }

        @Override
        protected Object doInBackground(Void... credentials) {
            Object result;
            try {
                // Any exception from loadData becomes LOADING_FAILED, so the task itself never
                // fails and the error is dealt with on the UI thread.
                result = loadData(facetContext);
            } catch (Exception e) {
                logger.error("Error! Loading data failed!", e);
                result = LOADING_FAILED;
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object resultData) {
            // Once the fragment is detached no view is touched, and the result is dropped.
            if (!isAdded()) {
                logger.warn(
                        "Warning! Async Task returned, but facet is no longer attached to activity. Discarding data.");
            } else {
                if (!isVisible()) {
                    logger.warn("Warning! Async Task returned, but facet is no longer visible.");
                }
                // Check: Has patient changed in between?
                if (BaseDetailFacet.this.facetContext.getPatient() != facetContext.getPatient()) {
                    logger.warn(
                            "Patient has changed while loading data in the background. Not passing data on to facet.");
                } else {
                    // Identity test, so a T that equals the sentinel under equals() cannot be
                    // taken for a failure.
                    if (resultData == LOADING_FAILED) {
                        logger.warn("Detected error while loading. Handling error.");
                        handleLoadingError();
                    } else {
                        // The subclass gets the data before the container is made visible, so it
                        // can fill its views first.
                        onAfterLoadData((T) resultData, facetContext);
                        showFacetContainer();
                    }
                }
            }
        }

        private void handleLoadingError() {
            logger.debug("Handling loading error.");
            // Offline means neither Wi-Fi nor mobile data; only then is the user shown the error,
            // for 5000 ms.
            boolean isConnected = ConnectivityCheck.isWifiConnected(activity)
                    || ConnectivityCheck.is3GConnected(activity);
            if (!isConnected) {
                logger.debug("Connectivity break detected. Probably this was the root of the loading errors. Notifying user.");
                ErrorNotificationCenter.INSTANCE.showError(activity.getString(R.string.generic_error_nowificonnection),
                        5000);
            }
            // The no-data view is shown on every failure, whether or not connectivity was lost.
            showNoDataAvailable();
        }
    }
}
