/*
 * Supplies list rows for facet descriptors, each showing a recoloured icon, the label in upper
 * case and a reorder knob. The knob is shown only while reordering is enabled. The adapter keeps
 * the caller's list itself, so reorder changes that list in place and getFacets hands back the
 * same object. Row views are built once through an inner view holder kept in the view's tag and
 * refilled on reuse. The holder draws icons with the white and grey paints that the constructor
 * prepares before any row exists.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sap.mobile.healthcare.commons.branding.BrandingManager;
import com.sap.mobile.healthcare.facets.framework.FacetDescriptor;
import com.sap.mobile.healthcare.model.R;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.util.List;
import java.util.logging.Level;

public class FacetNavigationAdapter extends BaseAdapter {
	
	public static final int POSITION_NOT_FOUND = -1;
	
	private static final String EMPTY = "";
	
	private static final SAPLogger logger = SAPLogger
			.getCategoryLogger(FacetNavigationAdapter.class);
	
	private BrandingManager brandingManager;
	
	private List<FacetDescriptor> facets;
	
	private LayoutInflater layoutInflater;
	
	private Paint white;
	private Paint grey;
	
	private boolean reorderingEnabled = false;
	
	public FacetNavigationAdapter(BrandingManager brandingManager, List<FacetDescriptor> facets, LayoutInflater layoutInflater) {
		
		if(brandingManager == null) {
			throw new IllegalArgumentException("Branding manager must not be null.");
		}
		
		if(facets == null) {
			throw new IllegalArgumentException("List of facet descriptors must not be null.");
		}
		
		if(layoutInflater == null) {
			throw new IllegalArgumentException("LayoutInflater instance must not be null.");
		}
		
		this.brandingManager = brandingManager;		
		this.facets = facets;
		this.layoutInflater = layoutInflater;
				
		createPaints();
	}
	
	/**
	 * Reads the adapter's white and grey paints when building icons.
	 */
	private class FacetNavigationItemViewHolder {
		private static final int layout = R.layout.facet_nav_item;
						
		private final View baseView;
		private final ImageView facetIconView;
		private final TextView facetNameView;
		private final View facetReorderKnob;		
	
		private final Resources resources;
		
		private FacetNavigationItemViewHolder(LayoutInflater layoutInflater, ViewGroup container, BrandingManager brandingManager, Resources resources) {
			this.resources = resources;
			baseView = layoutInflater.inflate(layout, container, false);
			baseView.setBackgroundDrawable(brandingManager.getStateListDrawableBackground());
			facetIconView = (ImageView) baseView.findViewById(R.id.icon);
			facetNameView = (TextView) baseView.findViewById(R.id.facet_name);
			facetReorderKnob = baseView.findViewById(R.id.reorder_knob);
		}
		
		/**
		 * Blank or null labels show as empty text, and the upper-casing follows the device's
		 * default locale.
		 */
		private void fill(FacetDescriptor facetDescriptor, boolean animateReorderingKnob) {			
			Bitmap facetIcon = facetDescriptor.getIcon();
			
			this.setIcon(facetIcon);
				
			String facetLabel = facetDescriptor.getLabel();
			if(facetLabel == null || facetLabel.trim().isEmpty()) {				
				facetLabel = EMPTY;
			}
			
			this.facetNameView.setText(facetLabel.toUpperCase());
			
			this.facetReorderKnob.setVisibility((animateReorderingKnob ? View.VISIBLE : View.GONE));
		}		
		
		/**
		 * Both variants are fresh bitmaps the size of the source icon, so the source is left
		 * unchanged.
		 */
		private void setIcon(Bitmap icon) {
			
			Bitmap iconBitmapPressedState = createGreyedBitmap(icon);
			Bitmap iconBitmapNormalState = createWhitenedBitmap(icon);
			
			StateListDrawable stateListDrawable = createStateDrawable(iconBitmapNormalState, iconBitmapPressedState);			
			
			this.facetIconView.setImageDrawable(stateListDrawable);
		}

		private Bitmap createWhitenedBitmap(Bitmap src) {
			Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dest);
			canvas.drawBitmap(src, 0, 0, white);
			return dest;
		}

		private Bitmap createGreyedBitmap(Bitmap icon) {
			Bitmap dest = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dest);
			canvas.drawBitmap(icon, 0, 0, grey);
			return dest;
		}

		/**
		 * The activated state gets the white icon and every other state the grey one. The empty
		 * state set matches anything, so it must be added last or it would hide the activated
		 * entry.
		 */
		private StateListDrawable createStateDrawable(Bitmap iconBitmapNormalState, Bitmap iconBitmapPressedState) {
			BitmapDrawable iconNormal = new BitmapDrawable(this.resources, iconBitmapNormalState);			
			BitmapDrawable iconPressed = new BitmapDrawable(this.resources, iconBitmapPressedState);
		        
		    StateListDrawable stateListDrawable = new StateListDrawable();
		    
		    stateListDrawable.addState(new int[] { android.R.attr.state_activated }, iconNormal);
		    stateListDrawable.addState(new int[] { }, iconPressed);
			return stateListDrawable;
		}			
	}

	private void createPaints() {
		//white is a transformation to any color to pure white
		ColorMatrix whiteMatrix = new ColorMatrix();
		// Each output channel is 1 × source alpha plus an offset of 1 on the 0–255 scale, ignoring
		// the source colour. An opaque pixel (alpha 255) becomes 255 in all channels, which is
		// white, while a transparent one (alpha 0) stays at 1.
		whiteMatrix.set(new float[] { 0, 0, 0, 1, 1, 
									  0, 0, 0, 1, 1, 
									  0, 0, 0, 1, 1, 
									  0, 0, 0, 1, 1 });
		this.white = new Paint();
		this.white.setColorFilter(new ColorMatrixColorFilter(whiteMatrix));
		
		ColorMatrix greyMatrix = new ColorMatrix();
		// Colour channels become 0 and alpha is scaled by 0.7, giving black at 70 percent of the
		// source opacity; alpha 255 becomes about 178.
		greyMatrix.set(new float[] { 0, 0, 0, 0, 0, 
									  0, 0, 0, 0, 0, 
									  0, 0, 0, 0, 0, 
									  0, 0, 0, 0.7f, 0 });
		this.grey = new Paint();
		this.grey.setColorFilter(new ColorMatrixColorFilter(greyMatrix));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FacetNavigationItemViewHolder viewHolder;
		// A fresh row stores its holder in the tag, and a reused row takes the holder back from
		// the tag.
		if (convertView == null) {
			Context context = parent.getContext();
			Resources resources = context.getResources();
			viewHolder = new FacetNavigationItemViewHolder(this.layoutInflater, parent, this.brandingManager, resources);
			convertView = viewHolder.baseView;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FacetNavigationItemViewHolder) convertView.getTag();
		}
		// If the reused view has no holder in its tag, null is returned after the error log.
		if(viewHolder == null) {
			logger.error("Error! FacetNavigationItemViewHolder is null. Cannot fill view.");
			convertView = null;
		} else {
			FacetDescriptor facetDescr = (FacetDescriptor) getItem(position);
			viewHolder.fill(facetDescr, this.reorderingEnabled);
			if(logger.isLoggable(Level.FINE)) {
				logger.debug("Created navigation item entry for facet: " + facetDescr.getName());
			}
				
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return this.facets.size();
	}

	@Override
	public Object getItem(int position) {
		return this.facets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so an item's id changes when reorder moves it.
		return position;
	}
	
	/**
	 * @param facetDescriptor
	 * @return The position of the facet with the same id, or POSITION_NOT_FOUND
	 */
	public int getPosition(FacetDescriptor facetDescriptor) {
		// Compares by getId() and returns the first match in list order.
		int position = 0;
		for(FacetDescriptor fd: this.facets) {
			if(fd.getId().equals(facetDescriptor.getId())) {
				return position;
			}
			position++;			
		}
		//Error position
		return POSITION_NOT_FOUND;
	}
	
	public void reorder(int sourcePosition, int targetPosition) {
		if(logger.isLoggable(Level.FINE)) {
			logger.debug("Reordering facet from positon: " + sourcePosition + " to position: " + targetPosition);
		}
		
		// The target index applies to the list after removal. For [A,B,C,D], reorder(0,2) removes
		// A, giving [B,C,D], and inserts it at 2, giving [B,C,A,D]. Out-of-range positions throw
		// from the list.
		FacetDescriptor movedFacet = facets.remove(sourcePosition);
        facets.add(targetPosition, movedFacet);
		
		notifyDataSetChanged();
	}
	
	public List<FacetDescriptor> getFacets() {
		return this.facets;
	}
	
	/**
	 * Redraws rows so the reorder knob appears or hides at once.
	 */
	public void setReorderingEnabled(boolean reorderingEnabled) {
		this.reorderingEnabled = reorderingEnabled;
		notifyDataSetChanged();
	}
	
	public boolean isReorderingEnabled() {
		return this.reorderingEnabled;
	}
}
