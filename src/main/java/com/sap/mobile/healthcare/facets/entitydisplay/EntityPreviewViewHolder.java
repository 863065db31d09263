package com.sap.mobile.healthcare.facets.entitydisplay;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * View holder for an entity in a preview that can be enabled or disabled.
 */
public abstract class EntityPreviewViewHolder<EntityType> extends EntityViewHolder<EntityType>{

	public EntityPreviewViewHolder(LayoutInflater inflater, ViewGroup parent) {
		super(inflater, parent);
	}
	
	/**
	 * Subclasses decide how the preview view looks when enabled or disabled.
	 */
	abstract public void setEnabled(boolean enabled);

}
