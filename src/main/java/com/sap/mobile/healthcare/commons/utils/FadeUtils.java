package com.sap.mobile.healthcare.commons.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Convenience utility class for Android fade in/out animations, which includes
 * the necessary layer type handling
 * 
 *
 */
public class FadeUtils {
  	  
    /**
     * Delegates with no listener; the view is still set to the given visibility when the fade
     * ends.
     */
    public static void hide(final View view, final int visibility) {
    	hide(view, visibility, null);
    }

    /**
     * Hides a view with fade out in/out
     * 
     * @param view target View
     * @param visibility one of (View.GONE | View.INVISIBLE)
     */
	public static void hide(final View view, final int visibility, final Animator.AnimatorListener listener) {
    	// Only a currently visible view is faded out. A visibility value other than GONE or
    	// INVISIBLE does nothing, and no listener callback is ever made.
    	if (view != null && view.getVisibility() == View.VISIBLE) {
    		if (visibility == View.GONE || visibility == View.INVISIBLE) {
	    			// A hardware layer is set for the duration of the alpha animation and removed
	    			// again in onAnimationEnd.
	    			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	    			
	    			// With a single value, the animation starts from the view's current alpha and
	    			// ends at 0.
	    			ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0f);    	
	    			anim.addListener(new Animator.AnimatorListener() {
    	    			@Override
    					public void onAnimationCancel(Animator animation) {
    	    				if (listener != null) listener.onAnimationCancel(animation);
    	    			}
    	
    	    			@Override
    					public void onAnimationEnd(Animator animation) {
    	    				// The visibility is applied only after the fade has finished, so the
    	    				// view stays visible while it fades. The view's alpha is left at 0.
    	    				view.setLayerType(View.LAYER_TYPE_NONE, null);
    	    				view.setVisibility(visibility);
    	    				if (listener != null) listener.onAnimationEnd(animation);
    	    			}
    	
    	    			@Override
    					public void onAnimationRepeat(Animator animation) {
    	    				if (listener != null) listener.onAnimationRepeat(animation);
    	    			}
    	
	    					@Override
	    					public void onAnimationStart(Animator animation) {
	    						if (listener != null) listener.onAnimationStart(animation);
	    					}
	    				});
	    			anim.start();
	    	}
	    }
    }
	
    /**
     * Shows a hidden view with fade out in/out
     * 
     * @param view target View
     */
	public static void show(View view) {
		show(view, null);
	}
    
	/**
	 * Shows a hidden view with fade out in/out
	 * 
	 * @param view target View
     * @param listener listener in fade in animation
	 */
	public static void show(final View view, final Animator.AnimatorListener listener) {
	    // Only a view that is not visible is shown. Its alpha is set to 0 first, because a hide()
	    // leaves it at 0 and it must start transparent.
	    if (view != null && view.getVisibility() != View.VISIBLE) {
	    	
    			view.setAlpha(0f);
    			view.setVisibility(View.VISIBLE);
    			view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    			
    			ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
    			anim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationCancel(Animator animation) {
					if (listener != null) listener.onAnimationCancel(animation);				
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setLayerType(View.LAYER_TYPE_NONE, null);
					
					if (listener != null) listener.onAnimationEnd(animation);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					if (listener != null) listener.onAnimationRepeat(animation);
				}

				@Override
				public void onAnimationStart(Animator animation) {
					if (listener != null) listener.onAnimationStart(animation);		
				}
			});
			anim.start();						
	    }
    }
	  
}
