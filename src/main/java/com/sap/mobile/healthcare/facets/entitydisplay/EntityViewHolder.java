package com.sap.mobile.healthcare.facets.entitydisplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base view holder that inflates its view resource and fills it with an entity.
 */
public abstract class EntityViewHolder<EntityType> {

    protected View baseView;
	
	public EntityViewHolder(LayoutInflater inflater, ViewGroup parent) {
		// Inflated with attachToRoot false so parent only supplies layout parameters; the caller
		// adds the view.
		this.baseView = inflater.inflate(getBaseViewResource(), parent, false);
	}
	
	/**
	 * Called from the constructor, so subclasses must not depend on their own fields being set
	 * here.
	 */
	abstract protected int getBaseViewResource();
	
	public final View getBaseView(){
		return baseView;
	}
		
	abstract public void fill(EntityType type);

	
}
