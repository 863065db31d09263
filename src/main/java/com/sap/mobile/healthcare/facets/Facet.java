package com.sap.mobile.healthcare.facets;

import android.app.Fragment;
import android.content.Context;
import android.view.Display;

/**
 * Main facet interface. A few important notes:
 * <ul>
 * <li>Do not use Activity.findViewById() in your facet. Use View.findViewById() on the root view of your layout.
 * This is to ensure that your facet does not need to know anything about any activity.</li>
 * <li>During a configuration change (rotation) your facet has to ensure to NOT use references to views created before
 * the config change. The best practice here is to maintain references to your root container view and your subviews
 * separately and not to reference views inside a ViewHolder. When your current facet gets paused and then resumed (the
 * resumed instance is a new instance), simply do an expensive full refresh of your views (call display(...)).</li>
 * <li>Your facet has to be a fragment (or extend BaseFacet which is a fragment). To reliably be able to navigate to
 * and interact with your facet please set setRetainInstance(true);</li>
 * </ul>
 */
public interface Facet {
    /**
     * This method is called by the facet framework after your facet instance has been created.
     * <b>You should not instantiate UI (e.g. ListView adapters) in this method.</b>
     *
     * @param frameworkInterface
     *            Reference to the facet framework.
     */
    public void init(FacetFrameworkContext frameworkInterface);

    /**
     * Instructs your facet to redraw itself. Call this method always when your own data changes (e.g. page references,
     * time interval, results of async loader). Your facet should perform a full refresh on every call to this method,
     * even if it has been called before.
     *
     * @param facetContext
     *            The new FacetContext.
     */
    public void display(FacetContext facetContext);


    /**
     * This method should return a preview of the facet. If you return null, the facet carousel will not
     * add a list view for your facet.
     *
     * @param facetContext
     *            The facet context.
     * @param context
     *            The Android context.
     * @return A preview description
     */
    public FacetPreview getPreview(final FacetContext facetContext, final Context context);

    /**
     * Get the fragment that represents the actual facet view. Normally, this will be the Facet instance itself as
     * Facet extends fragment. In some cases you might want to return another fragment. One example would be if you
     * wanted to use a 3rd party library or generic view only available as a fragment.
     *
     * @return The fragment that represents the facet that is being returned.
     */
    Fragment getFacetView();

    /**
     * This enum defines the different preferred screen orientations of a facet.
     */
    public enum PreferredScreenOrientation {
        /** Either portrait or landscape mode is acceptable to this facet. */
        ANY,
        /** The facet wants to use landscape mode. It will work in portrait mode but should use landscape mode. */
        LANDSCAPE,
        /** The facet wants to use portrait mode. It will work in landscape mode but should use portrait mode. */
        PORTRAIT,
        /** The facet prefers the current mode to be kept as is. */
        LOCK_CURRENT
    }

    /**
     * Impacts the orientation the app will pre-set before creating this facet.
     *
     * @param display
     *            The display used for the facet carousel, may be used to determine the display orientation.
     */
    public PreferredScreenOrientation getPreferredOrientation(Display display);
}
