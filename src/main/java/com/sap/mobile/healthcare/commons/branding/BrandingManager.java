/*
 * Holds the current Branding and is itself the Branding that UI code reads: each color getter
 * forwards to whichever Branding was last applied, starting with SAPDefaultBranding from the
 * constructor. apply checks for null, swaps in the new Branding and runs the four builders. These
 * turn its colors into an action bar drawable, two ColorStateLists and a StateListDrawable, using
 * drawables from the Context's resources. The public get methods call the same builders, so each
 * call returns a new object reflecting the branding current at that moment, while brandImageView
 * tints icons with the icon color.
 */
package com.sap.mobile.healthcare.commons.branding;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.widget.ImageView;

import com.sap.mobile.healthcare.commons.R;
import com.sap.mobile.healthcare.util.logging.SAPLogManager;
import com.sap.mobile.healthcare.util.logging.SAPLogger;

import java.io.Serializable;

public final class BrandingManager implements Branding, Serializable {

	private static final long serialVersionUID = -4524376343291620509L;
	public static final SAPLogger logger = SAPLogManager.getCategoryLogger(BrandingManager.class);

	/**
	 * Never null once constructed, since the constructor applies a default and apply rejects null.
	 */
	private Branding branding;
	private Context context;
	
	public BrandingManager(Context context) {
		// Must be set before apply runs, because the builders load drawables through this context.
		this.context = context;
		
		//Set default branding
		apply(new SAPDefaultBranding());
	}
	
	/**
	 * Objects already returned by the get methods keep the colors of the previous branding;
	 * callers must fetch them again to see the new ones.
	 */
	public void apply(Branding branding) {
		if(branding == null) {
			throw new IllegalArgumentException("Error! Branding must not be null.");
		}
		
		this.branding = branding;
		
		// Building each object here means a missing drawable resource throws when a branding is
		// applied rather than on first use.
		brandActionBarDrawable();
		brandColorStateListBackground();
		brandColorStateListHighlight();
		brandStateListDrawableBackground();
	}
	
	public void brandImageView(ImageView imageView, boolean active) {
		if(imageView == null) {
			throw new IllegalArgumentException("Error! ImageView must not be null.");
		}
		
		// Transparent means no icon color; the view is then unfiltered and a warning is logged,
		// even when it is merely inactive.
		if(active && branding.getIconColor() != Color.TRANSPARENT) {
			// SRC_IN keeps the icon's alpha but replaces its colors, so the shape stays and the
			// whole visible part takes the icon color.
			imageView.setColorFilter(branding.getIconColor(), PorterDuff.Mode.SRC_IN);
		}else {
			logger.warn("Warning! Could not brand image view, since either it is not active or the branding does not have an icon color set.");
			imageView.setColorFilter(null);
		}
		
	}
	
	/**
	 * Each of these getters builds a new object from the current branding on every call.
	 */
	public ColorStateList getColorStateListHighlight() {
		return brandColorStateListHighlight();
	}
	
	public ColorStateList getColorStateListBackground() {
		return brandColorStateListBackground();
	}
	
	public StateListDrawable getStateListDrawableBackground() {
		return brandStateListDrawableBackground();
	}
	
	public Drawable getActionBarDrawable() {
		return brandActionBarDrawable();
	}
	
	/**
	 * These getters read the current branding on every call, so their results change after apply.
	 */
	@Override
	public int getMainBrandColor() {
		return branding.getMainBrandColor();
	}

	@Override
	public int getHighlightColor() {
		return branding.getHighlightColor();
	}
	
	@Override
	public int getHighlightTextColor() {
		return branding.getHighlightTextColor();
	}
	
	@Override
	public int getHighlightTextColorDisabled() {
		return branding.getHighlightTextColorDisabled();
	}
	
	@Override
	public int getActionBarColor() {
		return branding.getActionBarColor();
	}

	@Override
	public int getListItemSelectedColor() {
		return branding.getListItemSelectedColor();
	}

	@Override
	public int getListSectionHeaderColor() {
		return branding.getListSectionHeaderColor();
	}

	@Override
	public int getListItemSelectedTextColor() {
		return branding.getListItemSelectedTextColor();
	}
	
	@Override
	public int getListSectionHeaderTextColor() {
		return branding.getListSectionHeaderTextColor();
	}

	@Override
	public int getLabResultsSectionHeaderBackgroundColor() {
		return branding.getLabResultsSectionHeaderBackgroundColor();
	}

	@Override
	public int getLabResultsSectionHeaderFontColor() {
		return branding.getLabResultsSectionHeaderFontColor();
	}

	@Override
	public int getLoginStripeColor() {
		return branding.getLoginStripeColor();
	}

	@Override
	public int getChartsHighlightColor() {
		return branding.getChartsHighlightColor();
	}
	
	@Override
	public int getHighlightColorLight() {
		return branding.getHighlightColorLight();
	}
	
	@Override
	public int getIconColor() {
		return branding.getIconColor();
	}
	
	@Override
	public int getSidepanelFragmentColor() {
		return branding.getSidepanelFragmentColor();
	}
	
	@Override
	public int getImageSeriesSelectionColor() {
		return branding.getImageSeriesSelectionColor();
	}

	private Drawable brandActionBarDrawable() {
		Drawable actionBarDrawable = context.getResources().getDrawable(R.drawable.actionbar3);
		// SRC_OVER draws the action bar color on top of the drawable: an opaque color covers it
		// fully and a translucent one lets it show through.
		actionBarDrawable.setColorFilter(branding.getActionBarColor(),
				PorterDuff.Mode.SRC_OVER);
		return actionBarDrawable;
	}

	private ColorStateList brandColorStateListHighlight() {

		ColorStateList highlightedColor;
		// A ColorStateList uses the first state spec the view matches, so order sets priority. For
		// example, a row that is both pressed and selected gets the pressed color, and the empty
		// spec catches everything left, such as disabled views.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_activated },
				new int[] { android.R.attr.state_selected },
				new int[] { android.R.attr.state_enabled }, 
				new int[] {}, };
		// Matches the states by index. Pressed and activated get the selected text color, selected
		// gets white, enabled gets the main brand color and anything else gets the disabled text
		// color.
		int[] colors = new int[] { 
				branding.getListItemSelectedTextColor(),
				branding.getListItemSelectedTextColor(), 
				Color.WHITE,
				branding.getMainBrandColor(),
				branding.getHighlightTextColorDisabled()};
		highlightedColor = new ColorStateList(states, colors);
		return highlightedColor;
	}
	
	private ColorStateList brandColorStateListBackground() {
		ColorStateList backgroundColor;
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_activated },
				new int[] {} };
		// A color of 0 is fully transparent, so a row that is neither pressed nor activated shows
		// whatever lies behind it.
		int[] colors = new int[] { 
				branding.getHighlightColorLight(),
				branding.getHighlightColor(),
				0
				};
		backgroundColor = new ColorStateList(states, colors);
		return backgroundColor;
	}
	
	private StateListDrawable brandStateListDrawableBackground() {
		StateListDrawable listBackgroundDrawable;

		Drawable listNormal = context.getResources().getDrawable(R.drawable.list_normal);
		Drawable listSelected = context.getResources().getDrawable(R.drawable.list_selected);
		Drawable listActivated = context.getResources().getDrawable(R.drawable.list_activated);
		Drawable listPressed = context.getResources().getDrawable(R.drawable.list_pressed);

		listSelected.setColorFilter(branding.getHighlightTextColor(), PorterDuff.Mode.SRC_OVER);
		listActivated.setColorFilter(branding.getHighlightTextColor(), PorterDuff.Mode.SRC_OVER);
		listNormal.setColorFilter(branding.getHighlightTextColor(), PorterDuff.Mode.SRC_OVER);

		listPressed.setColorFilter(branding.getHighlightColor(), PorterDuff.Mode.SRC_OVER);

		// sd1 fills selected and activated rows with the highlight text color, and sd2 fills
		// pressed rows with the highlight color.
		ShapeDrawable sd1 = new ShapeDrawable(new RectShape());
		ShapeDrawable sd2 = new ShapeDrawable(new RectShape());

		sd1.getPaint().setColor(branding.getHighlightTextColor());
		sd2.getPaint().setColor(branding.getHighlightColor());

		listBackgroundDrawable = new StateListDrawable();
		// States are matched in the order added, so pressed wins over selected and activated when
		// both apply.
		listBackgroundDrawable.addState(new int[] { android.R.attr.state_pressed },
				sd2);
		listBackgroundDrawable.addState(new int[] { android.R.attr.state_selected },
				sd1);
		listBackgroundDrawable.addState(new int[] { android.R.attr.state_activated },
				sd1);
		// The empty state matches all remaining rows, and its null drawable leaves them without a
		// background.
		listBackgroundDrawable.addState(new int[] {}, null);

		return listBackgroundDrawable;
	}
}
