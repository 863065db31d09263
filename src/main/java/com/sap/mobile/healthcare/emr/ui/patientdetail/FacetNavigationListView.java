/*
 * Extends ListView so that, once drag and drop is switched on, touching a row lifts a translucent
 * bitmap copy of it into a separate window that follows the finger vertically. Drag and drop is
 * off by default, and then every touch goes to the normal ListView handling. While it is on, touch
 * down starts the drag and notifies the DragListener. Each move repositions the copy and reports
 * the finger's y to onDrag. Lifting, or any other action, removes the copy and reports the start
 * and end rows to the DropListener; moving rows is left to the listeners.
 */
package com.sap.mobile.healthcare.emr.ui.patientdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.sap.mobile.healthcare.util.logging.SAPLogger;

/**
 * The ListView contains the list of FacetDescriptors that can be selected and reordered by drag and drop.
 */
public class FacetNavigationListView extends ListView {
   
	private boolean dragDropEnabled = false;
	
	private static SAPLogger logger;
	
    private ImageView mDragView;
        
    private int mDragPointOffset;     
    private boolean mDragMode;        
    private int mStartPosition;        
    private int mEndPosition;        
     
    private DropListener mDropListener;
    private DragListener mDragListener;
          
    /**
     * Constructor of the FacetNavigationListView.
     * @param context The context.
     * @param attrs The attributes.
     */
    public FacetNavigationListView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
        // The logger is static, so each instance reassigns it; it is not created when the view is
        // rendered in a layout editor.
        if (!isInEditMode()) {
            logger = SAPLogger.getCategoryLogger(FacetNavigationListView.class);
        }
        
        setBackgroundColor(0xf7f7f7);
    } 
    
    /**
     * Sets the drop listener.
     * @param l The drop listener.
     */
    public void setDropListener(DropListener l) {
    	mDropListener = l;
    }
    
    /**
     * Sets the drag listener.
     * @param l The drag listener.
     */
    public void setDragListener(DragListener l) {
    	mDragListener = l;
    }
    
	/**
	 * Removes the drop listener from the FacetNavigationListView.
	 */
    public void removeDropListener() {
    	mDropListener = null;
    }
    
	/**
	 * Removes the drag listener from the FacetNavigationListView.
	 */
    public void removeDragListener() {
    	mDragListener = null;
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the list behaves as a plain ListView, including clicks and long clicks.
		if (!dragDropEnabled) {
			return super.onTouchEvent(ev);
		}
		
		boolean isConsumed = true;   
		
        final int action = ev.getAction(); 
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();        
        
        // Every touch down begins a drag session, and the default branch ends it.
        if (action == MotionEvent.ACTION_DOWN) {
        	mDragMode = true;
        }
         
        if (!mDragMode) { 
        	return super.onTouchEvent(ev);
        }
        
        switch (action) {       
        case MotionEvent.ACTION_DOWN:
        	// mStartPosition is an adapter position, while getChildAt needs the index among
        	// visible children, which is why getFirstVisiblePosition is subtracted.
        	mStartPosition = pointToPosition(x,y);
        	if (mStartPosition != INVALID_POSITION) {
	            int mItemPosition = mStartPosition - getFirstVisiblePosition();  
	            // The offset first holds the finger's distance below the row top, and then has the
	            // list's screen offset (rawY minus y) subtracted, so y minus the offset lands the
	            // copy on the row's top on screen. Example: y 130, row top 100 and rawY 330 give
	            // 30 minus 200, an offset of -170, and a window y of 300, which is row top 100
	            // plus the list's 200.
	            mDragPointOffset = y - getChildAt(mItemPosition).getTop();
	            mDragPointOffset -= ((int)ev.getRawY()) - y;
	            startDrag(mItemPosition, mStartPosition, y);                                  
	            // Positions the copy and sends the first onDrag at once.
	            drag(0, y);
        	}
            break;
        case MotionEvent.ACTION_MOVE:
            // If the start was outside every row there is no overlay, and drag does nothing.
            drag(0, y);
            break;
        case MotionEvent.ACTION_UP:
        // Falling through to default ends the drag on ACTION_UP and also on ACTION_CANCEL or any
        // other action.
        default:
        	mDragMode = false;   
            mEndPosition = pointToPosition(x,y);                      
            stopDrag(mStartPosition - getFirstVisiblePosition());
            if (mDropListener != null) {
            	// A start or a release outside every row counts as an unsuccessful drop.
            	if ((mStartPosition != INVALID_POSITION) &&
            		(mEndPosition != INVALID_POSITION)) {            		
            		mDropListener.onDrop(mStartPosition, mEndPosition);                
            	} else {
            		mDropListener.onDropUnsuccessful();
            	}
            }          
            break;
        }
        // In drag mode every event is consumed, so ListView's own click and scroll handling never
        // sees it.
        return isConsumed;
	}
    
    /**
     * Callers pass x as 0, so the copy moves only vertically and onDrag also receives 0. The
     * window y is shifted by mDragPointOffset, while the listener gets the raw list y.
     */
    private void drag(int x, int y) {
    	logger.debug("drag x: " + x + " y: " + y);
        if (mDragView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)mDragView.getLayoutParams(); 
            layoutParams.x = x;
            layoutParams.y = y - mDragPointOffset;
            WindowManager mWindowManager = (WindowManager)getContext().getSystemService("window");
            mWindowManager.updateViewLayout(mDragView, layoutParams);
            if (mDragListener != null) {
            	mDragListener.onDrag(0, y, this);
            }
        }
    }      
    
    /**
     * Removes any earlier overlay first. It then renders the row through the adapter, reusing the
     * visible child as the convert view, and copies the drawing cache into a new bitmap so the
     * cache can be destroyed right after. onStartDrag is sent before the window is added.
     */
    private void startDrag(int itemIndex, int adapterIndex, int y) {
    	logger.debug("startDrag itemIndex: " + itemIndex + " adapterIndex: " + adapterIndex);
    	stopDrag(itemIndex);

		View item = getChildAt(itemIndex);	
		item = getAdapter().getView(adapterIndex, item, null);		
		if (item == null) {
			return;
		}
		
        item.setDrawingCacheEnabled(true);       
        item.buildDrawingCache();        
        Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
        item.destroyDrawingCache();
        item.setDrawingCacheEnabled(false);
        
        if (mDragListener != null) {
        	mDragListener.onStartDrag(adapterIndex);
        }
        
        WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
        mWindowParams.gravity = Gravity.TOP|Gravity.LEFT;
        mWindowParams.x = 0;
        mWindowParams.y = y - mDragPointOffset;
 
        mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // disallow touches ending up on the layered images
        mWindowParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      //setting the format explicitly to transparent (from opaque (default)) for this window
         mWindowParams.format = PixelFormat.TRANSLUCENT;
         // No window animation, so the copy appears and disappears without a transition.
         mWindowParams.windowAnimations = 0;
         
        Context context = getContext();
        ImageView v = new ImageView(context);     
        v.setBackgroundColor(Color.LTGRAY);
        v.setImageBitmap(bitmap);        
        WindowManager mWindowManager = (WindowManager)context.getSystemService("window");
        mWindowManager.addView(v, mWindowParams);
        // The gray background and 0.7 alpha make the copy translucent over the rows beneath it.
        v.setAlpha(0.7f);
        mDragView = v;
    }
    
    /**
     * Takes a visible child index. It does nothing when there is no overlay, which is the case
     * when startDrag calls it on a fresh drag. Otherwise it notifies onStopDrag with that child,
     * removes the window and drops the image.
     */
    private void stopDrag(int itemIndex) {
    	logger.debug("stopDrag: " + itemIndex);
        if (mDragView != null) {
        	if (mDragListener != null) {
            	View dragItem = getChildAt(itemIndex);
            	mDragListener.onStopDrag(dragItem, itemIndex);
            }
            mDragView.setVisibility(GONE);
            WindowManager wm = (WindowManager)getContext().getSystemService("window");
            wm.removeView(mDragView);
            mDragView.setImageDrawable(null);
            mDragView = null;
        }
    }
    
    /**
     * Enables or disables the drag and drop ability of the FacetNavigationListView.
     * @param dragDrop The ability to enable or disable drag and support.
     */
    public void setDragAndDropEnabled(boolean dragDrop) {
    	this.dragDropEnabled = dragDrop;
    }
    
	
}
