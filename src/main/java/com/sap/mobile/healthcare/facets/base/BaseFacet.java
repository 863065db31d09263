package com.sap.mobile.healthcare.facets.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

import com.sap.mobile.healthcare.facets.Facet;
import com.sap.mobile.healthcare.facets.FacetContext;
import com.sap.mobile.healthcare.facets.FacetFrameworkContext;
import com.sap.mobile.healthcare.facets.FacetPreview;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.logging.Level;

/**
 * Base implementation for the fragment based facet interface. Basically implements the Facet interface while making the
 * other fragment methods available to subclasses as fragment lifecycle methods.
 *
 * Uses Fragment.setRetainInstance() so that the facet context survives configuration changes.
 */

public abstract class BaseFacet extends Fragment implements Facet {
    private static final SAPLogger logger = SAPLogger.getCategoryLogger(BaseFacet.class);

    protected FacetContext facetContext;
    protected FacetFrameworkContext facetFramework;
    private boolean dontUpdateViewsOnStart;

    /**
     * Keeping the instance across configuration changes preserves facetContext and facetFramework;
     * otherwise onStart would find no context after rotation.
     */
    public BaseFacet() {
        setRetainInstance(true);
    }


    @Override
    public void init(FacetFrameworkContext facetFramework) {
        this.facetFramework = facetFramework;
    }

    @Override
    public void display(FacetContext context) {
        // Null is refused so that onStart and updateSubviews may assume the context once set is
        // non-null.
        if (context == null) {
            throw new IllegalArgumentException("FacetContext must not be null.");
        }
        this.facetContext = context;

        // Trigger update of views if fragment is already visible. If it is not visible, the update will happen
        // during the onStart() lifecycle callback.
        if (isVisible()) {
            logger.debug("Updating views due to change of FacetContext.");
            // When visible, the views update now and dontUpdateViewsOnStart is left as it was.
            updateSubviews(facetContext);
        } else {
            // Clearing the flag makes the next onStart apply the new context even when an earlier
            // update has already happened.
            dontUpdateViewsOnStart = false;
            logger.debug("NOT updating views after change of FacetContext since the facet fragment is not visible.");
        }
    }

    /**
     * Overwrite this method if you want to use this facet as a collapsed preview facet.
     *
     * {@inheritDoc}
     */
    @Override
    public FacetPreview getPreview(FacetContext context, Context androidContext) {
        return null;
    }

    /**
     * Return "this" by default to support the default case of the facet being a subclass of fragment.
     *
     * {@inheritDoc}
     */
    @Override
    public Fragment getFacetView() {
        return this;
    }

    /**
     * Return {@link Facet.PreferredScreenOrientation#ANY} by default. Overwrite in subclass if your facet prefers
     * locked landscape or portrait mode.
     *
     * {@inheritDoc}
     */
    @Override
    public Facet.PreferredScreenOrientation getPreferredOrientation(Display display) {
        return Facet.PreferredScreenOrientation.ANY;
    }

    @Override
    public void onAttach(Activity activity) {
        logger.debug("onAttach() called");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate() called");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        logger.debug("onActivityCreated() called");
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onStart() {
        // The check skips building the string with isVisible() when debug output is off.
        if (logger.isLoggable(Level.FINE)) {
            // Only execute if log level is debug or lower -> avoid expensive concatenation.
            logger.debug("onStart() called");
            logger.debug("onStart() called - isVisible: " + isVisible());
        }
        super.onStart();

        // Only update the views if
        // - display() has set a new FacetContext
        // - the fragment has been detached since the last update
        if (dontUpdateViewsOnStart) {
            logger.warn("Warning! Don't update flag ist true. Not updating view.");
        } else {
            if (facetContext != null) {
                updateSubviews(facetContext);
                // Set only after a real update, so with no context the next onStart tries again.
                dontUpdateViewsOnStart = true;
            } else {
                logger.warn("Warning! BaseFacet.onStart() was called but no FacetContext was set. Probably your facet instance has setRetainInstance() set to false and FragmentManager created a new empty instance after rotation.");
            }
        }
    }

    @Override
    public void onResume() {
        logger.debug("onResume() called");

        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause() called");
        super.onPause();
    }


    @Override
    public void onStop() {
        logger.debug("onStop() called");
        super.onStop();
    }


    @Override
    public void onDestroyView() {
        logger.debug("onDestroyView() called");
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        logger.debug("onDetach() called");
        // After detaching, the next attach and start updates the views again, since they may have
        // been rebuilt.
        dontUpdateViewsOnStart = false;
        super.onDetach();
    }



    /**
     * Called when the views of this facet have to be updated for the current facet context.
     *
     */
    protected abstract void updateSubviews(FacetContext facetContext);
}
