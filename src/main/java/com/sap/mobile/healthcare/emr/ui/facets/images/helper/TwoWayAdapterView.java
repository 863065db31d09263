package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the image strips: a ViewGroup whose children come from an Adapter and that reports taps
 * on them to an OnItemClickListener and long presses to an OnItemLongClickListener. Subclasses lay the children out and decide the scrolling
 * direction.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Receives a tap on one of the adapter's views.
	 */
	public interface OnItemClickListener {
		/**
		 * @param parent
		 *            the view that holds the tapped item
		 * @param view
		 *            the tapped item's view
		 * @param position
		 *            the item's position in the adapter
		 * @param id
		 *            the adapter's id for that position
		 */
		void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Receives a long press on one of the adapter's views.
	 */
	public interface OnItemLongClickListener {
		/**
		 * @return true if the long press was consumed
		 */
		boolean onItemLongClick(TwoWayAdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * One listener of each kind; setting another replaces it, and null removes it.
	 */
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	public TwoWayAdapterView(Context context) {
		super(context);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/**
	 * Hands a tap on an item to the listener, if there is one.
	 * 
	 * @return true if a listener was called
	 */
	protected boolean performItemClick(View view, int position, long id) {
		// Without a listener no sound plays and false lets the caller treat the tap as unhandled.
		if (onItemClickListener == null) {
			return false;
		}
		// The click sound plays before the listener runs.
		playSoundEffect(SoundEffectConstants.CLICK);
		onItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.onItemLongClickListener = listener;
	}

	/**
	 * Hands a long press on an item to the listener, if there is one.
	 * 
	 * @return true if the listener consumed the long press
	 */
	protected boolean performItemLongClick(View view, int position, long id) {
		if (onItemLongClickListener == null) {
			return false;
		}
		boolean handled = onItemLongClickListener.onItemLongClick(this, view, position, id);
		if (handled) {
			// Haptic feedback is given only when the listener consumed the long press.
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
		return handled;
	}

	/**
	 * Subclasses own the adapter; this class keeps only the listeners and the click feedback.
	 */
	public abstract T getAdapter();

	/**
	 * @param adapter
	 *            the adapter that supplies the views, or null to empty the view
	 */
	public abstract void setAdapter(T adapter);

	/**
	 * Marks the item at the position as selected and brings it into view.
	 */
	public abstract void setSelection(int position);
}
