package com.sap.mobile.healthcare.facets.entitydisplay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of entities; each row is built and filled by the view holder that the
 * subclass creates. The holder is kept in the row view's tag so recycled rows reuse it.
 */
public abstract class EntityDisplayAdapter<EntityType> extends BaseAdapter {

	private List<EntityType> entities = new ArrayList<EntityType>();

	private LayoutInflater layoutInflater;

	/**
	 * Replaces the shown entities (a null list shows none) and tells the attached views.
	 */
	public void setEntities(List<EntityType> newEntities) {
		if (newEntities == null) {
			this.entities = new ArrayList<EntityType>();
		} else {
			// The given list is kept, not copied. Later changes to it show after the next
			// notifyDataSetChanged.
			this.entities = newEntities;
		}
		notifyDataSetChanged();
	}

	public List<EntityType> getEntities() {
		return entities;
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across setEntities.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled for each row, which subclasses steer through
		// isItemEnabled.
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isEnabled(int position) {
		// Out-of-range positions count as disabled instead of throwing.
		if (position < 0 || position >= entities.size()) {
			return false;
		}
		return isItemEnabled((EntityType) getItem(position), position);
	}

	/**
	 * Whether the row of the given entity can be selected. Every row is enabled unless a subclass
	 * says otherwise.
	 */
	protected boolean isItemEnabled(EntityType entity, int position) {
		return true;
	}

	/**
	 * Creates the holder that inflates and fills one row.
	 */
	protected abstract EntityViewHolder<EntityType> createViewHolder(LayoutInflater inflater, ViewGroup parent);

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EntityViewHolder<EntityType> viewHolder;

		if (convertView == null) {
			// The inflater is fetched once from the first parent and reused for all later rows.
			if (layoutInflater == null) {
				layoutInflater = (LayoutInflater) parent.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
			}
			viewHolder = createViewHolder(layoutInflater, parent);
			convertView = viewHolder.getBaseView();
			convertView.setTag(viewHolder);
		} else {
			// A recycled row carries the holder that was stored when it was created.
			viewHolder = (EntityViewHolder<EntityType>) convertView.getTag();
		}

		EntityType entity = (EntityType) getItem(position);
		convertView.setEnabled(isEnabled(position));
		// A null entity is not filled; the row keeps whatever it showed before.
		if (entity != null) {
			viewHolder.fill(entity);
		}

		return convertView;
	}

}
