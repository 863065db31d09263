package com.sap.mobile.healthcare.facets;

import android.widget.BaseAdapter;

import java.io.Serializable;

/**
 * Represents a preview of a facet, e.g. the tiles or thumbnail representation or a preview list.
 *
 * Simply implement a FacetPreviewController and a BaseAdapter that observes the resources needed and pass them to the
 * constructor of FacetPreview.
 */
public final class FacetPreview implements Serializable{
    /**
     * Fixed so that serialized previews keep matching this class after edits that do not change
     * its fields.
     */
    private static final long serialVersionUID = -3200747270472905245L;
    private BaseAdapter previewAdapter;
    private FacetPreviewController previewController;

    /**
     * Default facet preview controller that ignores clicks on elements in the adapter.
     */
    public static final FacetPreviewController DEFAULT_FACET_PREVIEW_CONTROLLER = new DefaultFacetPreviewController();

    /**
     * Creates a new FacetPreview with the specified adapter and controller.
     *
     * @param previewAdapter
     *            The adapter that will be used to display the data in the preview list.
     * @param facetPreviewController
     *            The preview controller that will handled clicks on items of the displayed data.
     */
    public FacetPreview(BaseAdapter previewAdapter, FacetPreviewController facetPreviewController) {
        // Both checks make the getters below never return null, so callers need no null handling.
        if (previewAdapter == null) {
            // A facet with no preview returns null from getPreview() instead of building a
            // FacetPreview.
            throw new IllegalArgumentException("Preview adapter instance must not be null. If this facet does not have a preview, simply return null from Facet.getFacetPreview().");
        }
        if (facetPreviewController == null) {
            // Passing DEFAULT_FACET_PREVIEW_CONTROLLER gives a controller that ignores clicks, so
            // the controller is never null.
            throw new IllegalArgumentException("Preview controller instance must not be null. If this facet does not need a preview controller, consider passing FacetPreview.DEFAULT_FACET_PREVIEW_CONTROLLER.");
        }
        this.previewAdapter = previewAdapter;
        this.previewController = facetPreviewController;
    }

    /**
     * Get the adapter that will be used to display the preview list.
     *
     * @return The adapter instance
     */
    public BaseAdapter getPreviewAdapter() {
        return previewAdapter;
    }

    /**
     * Get the controller instance that will be used by the list view to handle user interaction with the preview list.
     *
     * @return The FacetPreviewController instance.
     */
    public FacetPreviewController getPreviewController() {
        return previewController;
    }

    /**
     * Interface for classes that can react to user interaction with a preview list.
     */
    public interface FacetPreviewController {
        /**
         * Triggered if the user clicks on an item of a preview list.
         *
         * @param position
         *            The position of the clicked item in the preview list.
         */
        public void onPreviewItemClick(int position);
    }

    /**
     * A default implementation of the FacetPreviewController that does nothing.
     */
    private static class DefaultFacetPreviewController implements FacetPreviewController {
        /**
         * The empty body is the intended behaviour, so clicks on preview items have no effect.
         */
        @Override
        public void onPreviewItemClick(int position) {
        }
    }

}
