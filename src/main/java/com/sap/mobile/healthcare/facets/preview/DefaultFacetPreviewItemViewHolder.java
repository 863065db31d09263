/*
 * Builds a preview row with a left and right column of two text lines each, plus an icon. The
 * constructor looks up all five child views in baseView once, and the public getters hand them out
 * so subclasses or callers can fill them for each entity.
 */
package com.sap.mobile.healthcare.facets.preview;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.facets.R;
import com.sap.mobile.healthcare.facets.entitydisplay.EntityPreviewViewHolder;

public abstract class DefaultFacetPreviewItemViewHolder<EntityType>
extends EntityPreviewViewHolder<EntityType> {

	private TextView firstLine;
	private TextView secondLine;
	private TextView rightFirstLine;
	private TextView rightSecondLine;
	private ImageView icon;

	public DefaultFacetPreviewItemViewHolder(LayoutInflater inflater, ViewGroup root) {
		super(inflater, root);
		
		// These lookups use baseView, which only exists once super(...) has run. If an id is
		// absent from that view, findViewById returns null and the matching getter passes that
		// null on.
		firstLine = (TextView) baseView.findViewById(R.id.first_line);
		secondLine = (TextView) baseView.findViewById(R.id.second_line);
		rightFirstLine = (TextView) baseView.findViewById(R.id.right_first_line);
		rightSecondLine = (TextView) baseView.findViewById(R.id.right_second_line);
		icon = (ImageView) baseView.findViewById(R.id.icon);

	}


	public TextView getFirstLine() {
		return firstLine;
	}

	public ImageView getIcon() {
		return icon;
	}

	public TextView getSecondLine() {
		return secondLine;
	}

	public TextView getRightFirstLine() {
		return rightFirstLine;
	}

	public TextView getRightSecondLine() {
		return rightSecondLine;
	}

	/**
	 * Only the first line on each side is toggled; the second lines and the icon keep their
	 * current state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		getFirstLine().setEnabled(enabled);
		getRightFirstLine().setEnabled(enabled);
	}
	 
	/**
	 * Final, so every subclass uses the preview_item layout and the ids looked up above.
	 */
	@Override
	protected final int getBaseViewResource() {
		return R.layout.preview_item;
	}

}
