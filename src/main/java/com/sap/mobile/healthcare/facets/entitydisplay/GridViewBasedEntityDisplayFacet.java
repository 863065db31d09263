/*
 * Supplies the grid layout as the content view of an entity display facet, while subclasses still
 * decide how individual entities are filled.
 */
package com.sap.mobile.healthcare.facets.entitydisplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sap.mobile.healthcare.facets.R;

/**
 * Entity display facet that shows its entities in a grid.
 */
public abstract class GridViewBasedEntityDisplayFacet<EntityType> extends EntityDisplayFacet<EntityType> {

	@Override
	protected View getEntityDisplayContentView(LayoutInflater inflater, ViewGroup root) {
		// The view is inflated without being attached, so the caller decides where to add it.
		return inflater.inflate(R.layout.gridview_based_entity_display_facet, root, false);
	}

}
