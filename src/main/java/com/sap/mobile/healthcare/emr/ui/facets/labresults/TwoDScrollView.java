/*
 * Scrolls its single child horizontally and vertically at once. Measuring gives the child
 * unbounded specs so it takes its full size, and scrollTo clamps every position to between 0 and
 * the child size minus the viewport, so drags, flings and relayouts all stay in range. Touches
 * reach onInterceptTouchEvent first; once a move passes the touch slop, the view takes the gesture
 * from the child. onTouchEvent then scrolls by the finger delta, and on release it starts an
 * OverScroller fling that computeScroll advances frame by frame. One VelocityTracker serves both
 * handlers for a gesture and is recycled when it ends.
 */
package com.sap.mobile.healthcare.emr.ui.facets.labresults;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * A FrameLayout that lets its child be as large as it wants and scrolls it horizontally and
 * vertically at the same time, by dragging and flinging. It is the direct parent of the
 * DataGridView, which reads its size as the visible area. Every scroll is reported to the
 * ScrollViewListener, so headers can follow the grid.
 */
public class TwoDScrollView extends FrameLayout {

	/**
	 * Called after every change of the scroll position, with the new position first and the
	 * previous one after it.
	 */
	public interface ScrollViewListener {
		void onScrollChanged(TwoDScrollView scrollView, int x, int y, int oldX, int oldY);
	}

	private ScrollViewListener scrollViewListener;

	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minimumFlingVelocity;
	private int maximumFlingVelocity;
	/**
	 * downX and downY mark where the gesture began and are used for the slop test; lastX and lastY
	 * are the last point already applied, used for drag deltas.
	 */
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	public TwoDScrollView(Context context) {
		super(context);
		init(context);
	}

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TwoDScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		this.scrollViewListener = listener;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		// An unspecified spec lets the child grow larger than this view in both directions.
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The child may have shrunk, e.g. after new data: keep the scroll position inside it.
		scrollTo(getScrollX(), getScrollY());
	}

	/**
	 * Example: a 2000 px wide child in an 800 px view with 20 px padding on each side gives a 760
	 * px viewport and a maximum of 1240; a child narrower than the viewport gives 0.
	 */
	private int getMaxScrollX() {
		if (getChildCount() == 0) {
			return 0;
		}
		int viewport = getWidth() - getPaddingLeft() - getPaddingRight();
		return Math.max(0, getChildAt(0).getWidth() - viewport);
	}

	private int getMaxScrollY() {
		if (getChildCount() == 0) {
			return 0;
		}
		int viewport = getHeight() - getPaddingTop() - getPaddingBottom();
		return Math.max(0, getChildAt(0).getHeight() - viewport);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Clamps to the scrollable range and skips unchanged positions, so the listener only hears
		// about real moves.
		int clampedX = Math.max(0, Math.min(x, getMaxScrollX()));
		int clampedY = Math.max(0, Math.min(y, getMaxScrollY()));
		if (clampedX != getScrollX() || clampedY != getScrollY()) {
			super.scrollTo(clampedX, clampedY);
		}
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
		}
	}

	@Override
	public void computeScroll() {
		// True while a fling is running; each frame moves to the fling's position and asks for
		// another frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Velocity is tracked here too, so movement before the view takes over counts toward a
		// fling.
		trackVelocity(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			// A touch during a fling stops it and belongs to the scroll view.
			dragging = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && movedBeyondSlop(event)) {
				startDragging(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		default:
			break;
		}
		// Returning true takes the rest of the gesture from the child and routes it to
		// onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		trackVelocity(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached when no child took the down event; returning true keeps the later events of
			// the gesture coming here.
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			scroller.forceFinished(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && movedBeyondSlop(event)) {
				startDragging(event);
			}
			if (dragging) {
				float x = event.getX();
				float y = event.getY();
				// The delta is reversed so the content follows the finger: with lastX 300 and x
				// 320, scrollBy gets -20 and the scroll position moves 20 px toward the start.
				scrollBy((int) (lastX - x), (int) (lastY - y));
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Pixels per second, capped at the platform's maximum fling speed.
				velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
				int velocityX = (int) velocityTracker.getXVelocity();
				int velocityY = (int) velocityTracker.getYVelocity();
				if (Math.abs(velocityX) > minimumFlingVelocity || Math.abs(velocityY) > minimumFlingVelocity) {
					// Velocities are negated because scrolling runs against the finger, and the
					// bounds match the clamp in scrollTo.
					scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, getMaxScrollX(), 0,
							getMaxScrollY());
					postInvalidateOnAnimation();
				}
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			return true;
		default:
			return true;
		}
	}

	private boolean movedBeyondSlop(MotionEvent event) {
		return Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop;
	}

	private void startDragging(MotionEvent event) {
		dragging = true;
		lastX = event.getX();
		lastY = event.getY();
		if (getParent() != null) {
			// Keeps ancestors from taking the gesture once dragging has begun.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackVelocity(MotionEvent event) {
		// Obtained on the first event of a gesture and recycled in endTouch, so each gesture
		// starts with a fresh tracker.
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
