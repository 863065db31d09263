/*
 * Keeps a scroll offset in pixels and derives from it which adapter positions fall inside the
 * visible width. refill is the one place that attaches, recycles, binds and places child views; it
 * runs after layout, on each scroll step, on data changes and on selection. Item size comes from
 * the laid-out height, so until the first layout nothing is filled and a selection is only
 * remembered. onInterceptTouchEvent and onTouchEvent share one gesture state: a drag moves the
 * offset directly, and a fast release hands it to an OverScroller that computeScroll follows frame
 * by frame.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.helper;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import com.sap.mobile.healthcare.emr.ui.facets.images.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A single row of square adapter views that scrolls horizontally, used as the thumbnail strip of
 * the fullscreen viewer and of the series rows. Only the views of the visible positions are
 * attached; views that scroll out are kept and handed back to the adapter as convert views. A tap
 * selects the item, draws a frame around it and is reported to the OnItemClickListener; a long
 * press goes to the OnItemLongClickListener.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

	/**
	 * Receives scroll state changes and the visible range while the strip scrolls.
	 */
	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(TwoWayGridView view, int scrollState);

		void onScroll(TwoWayGridView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private static final int INVALID_POSITION = -1;

	/** Height used when the layout gives no exact height, in dp. */
	private static final int DEFAULT_HEIGHT_DP = 100;
	private static final int SPACING_DP = 4;
	private static final int SELECTION_STROKE_DP = 3;

	private ListAdapter adapter;
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both a change and an invalidation ask the adapter again for every visible view,
			// since the data of any position may differ.
			refill(true);
		}

		@Override
		public void onInvalidated() {
			refill(true);
		}
	};

	/** Attached views by adapter position. */
	private final SparseArray<View> activeViews = new SparseArray<View>();
	/** Detached views by view type, for reuse as convert views. */
	private final SparseArray<List<View>> scrapViews = new SparseArray<List<View>>();

	/**
	 * This is how many pixels the content is scrolled left. Every scroll path clamps it to the
	 * range from 0 to getMaxScrollOffset.
	 */
	private int scrollOffset = 0;
	/**
	 * This is the side of each square item: the laid-out height less the padding. It stays 0 until
	 * the first layout.
	 */
	private int itemSize = 0;
	private final int spacing;
	/**
	 * The selected position, or INVALID_POSITION. It is framed in dispatchDraw only while its view
	 * is attached.
	 */
	private int selectedPosition = INVALID_POSITION;
	private boolean selectionPending = false;

	private OnScrollListener onScrollListener;
	private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

	private final OverScroller scroller;
	private VelocityTracker velocityTracker;
	private final int touchSlop;
	private final int minimumFlingVelocity;
	private final int maximumFlingVelocity;
	private float downX;
	private float lastX;
	private boolean dragging = false;
	private boolean longPressed = false;
	private long handledDownTime = -1;
	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// The long press is dropped once the touch has turned into a drag. Its result decides
			// whether the release still counts as a tap.
			if (!dragging) {
				int position = positionAt(downX);
				if (position != INVALID_POSITION) {
					longPressed = performItemLongClick(activeViews.get(position), position, adapter.getItemId(position));
				}
			}
		}
	};

	private final Paint selectionPaint;
	private final int defaultHeight;

	public TwoWayGridView(Context context) {
		this(context, null);
	}

	public TwoWayGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoWayGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		this.spacing = (int) (SPACING_DP * density);
		this.defaultHeight = (int) (DEFAULT_HEIGHT_DP * density);
		this.scroller = new OverScroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		this.touchSlop = configuration.getScaledTouchSlop();
		this.minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		this.maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		this.selectionPaint = new Paint();
		this.selectionPaint.setStyle(Paint.Style.STROKE);
		this.selectionPaint.setStrokeWidth(SELECTION_STROKE_DP * density);
		this.selectionPaint.setColor(context.getResources().getColor(R.color.images_preview_selection));
		setWillNotDraw(false);
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered, and all views, scrap views, scroll state and selection
		// state are dropped, because cached views and positions belong to the old data.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		removeAllViewsInLayout();
		activeViews.clear();
		scrapViews.clear();
		scroller.forceFinished(true);
		scrollOffset = 0;
		selectedPosition = INVALID_POSITION;
		selectionPending = false;

		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		requestLayout();
		invalidate();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.onScrollListener = listener;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition = position;
		if (itemSize <= 0) {
			// Not laid out yet: the strip is scrolled to the selection in onLayout.
			selectionPending = true;
			return;
		}
		scrollToPosition(position);
		refill(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		// An exact height is used as it is. Otherwise the 100 dp default applies, capped by an
		// at-most limit: for example, 200 px at density 2 with a 150 px limit gives 150 px.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else {
			height = resolveSize(defaultHeight, heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Items are squares as tall as the content area, so a change in height resizes every item.
		itemSize = (b - t) - getPaddingTop() - getPaddingBottom();
		// A selection made before layout is applied only now, when item positions can be computed.
		if (selectionPending && itemSize > 0) {
			selectionPending = false;
			scrollToPosition(selectedPosition);
		}
		refill(changed);
	}

	private int getItemCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	private int getItemExtent() {
		return itemSize + spacing;
	}

	private int getContentWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int getMaxScrollOffset() {
		int count = getItemCount();
		// The strip's length leaves out the spacing after the last item. For example, 10 items of
		// 80 px with 8 px spacing measure 10*88-8 = 872 px, which allows 472 px of scrolling in a
		// 400 px area.
		int total = count * getItemExtent() - spacing;
		return Math.max(0, total - getContentWidth());
	}

	/**
	 * Scrolls so that the item is centred, as far as the ends allow.
	 */
	private void scrollToPosition(int position) {
		if (position < 0 || position >= getItemCount()) {
			return;
		}
		scroller.forceFinished(true);
		// Centring example: item 5, with an extent of 88, in a 400 px area with 80 px items gives
		// 5*88-(400-80)/2 = 280, which is then clamped to the range 0 to 472.
		int target = position * getItemExtent() - (getContentWidth() - itemSize) / 2;
		scrollOffset = Math.max(0, Math.min(target, getMaxScrollOffset()));
	}

	/**
	 * Attaches the views of the visible positions, detaches the others and places every attached
	 * view at its position.
	 * 
	 * @param rebind
	 *            true to ask the adapter again for every visible view, as after a data change
	 */
	private void refill(boolean rebind) {
		if (itemSize <= 0) {
			return;
		}
		int count = getItemCount();
		// The offset is clamped again because the item count or the width may have shrunk since it
		// was set.
		scrollOffset = Math.max(0, Math.min(scrollOffset, getMaxScrollOffset()));
		int extent = getItemExtent();
		// With offset 280 and extent 88, the visible range runs from 280/88 = 3 to (280+399)/88 =
		// 7. With no items, last is -1 and nothing is attached.
		int first = scrollOffset / extent;
		int last = Math.min(count - 1, (scrollOffset + getContentWidth() - 1) / extent);

		// Detach the views that are out of range, or all of them if the adapter has no items.
		for (int i = activeViews.size() - 1; i >= 0; i--) {
			int position = activeViews.keyAt(i);
			if (position < first || position > last) {
				View view = activeViews.valueAt(i);
				activeViews.removeAt(i);
				recycle(view, position);
			}
		}

		for (int position = first; position <= last; position++) {
			View view = activeViews.get(position);
			// A view is requested only for positions that have none, or for every visible position
			// when rebinding. Otherwise the attached view is just measured again and moved.
			if (view == null || rebind) {
				// When rebinding, the position's current view is offered as the convert view, so
				// the adapter can refill it in place.
				View convertView = view != null ? view : takeScrap(position);
				View newView = adapter.getView(position, convertView, this);
				// If the adapter returned a different view, the old one goes to scrap instead of
				// staying attached.
				if (view != null && newView != view) {
					activeViews.remove(position);
					recycle(view, position);
				}
				if (newView.getParent() != this) {
					LayoutParams params = newView.getLayoutParams();
					if (params == null) {
						params = generateDefaultLayoutParams();
					}
					// Children are attached without requesting another layout, since this code
					// runs inside onLayout and on each scroll step.
					addViewInLayout(newView, -1, params, true);
				}
				activeViews.put(position, newView);
				view = newView;
			}
			int spec = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.EXACTLY);
			view.measure(spec, spec);
			// The left edge is the position times the extent, less the offset. For example,
			// position 4 at offset 280 with extent 88 sits 72 px right of the padding.
			int left = getPaddingLeft() + position * extent - scrollOffset;
			int top = getPaddingTop();
			view.layout(left, top, left + itemSize, top + itemSize);
		}
		invalidate();

		if (onScrollListener != null) {
			int visible = last >= first ? last - first + 1 : 0;
			onScrollListener.onScroll(this, first, visible, count);
		}
	}

	private void recycle(View view, int position) {
		removeViewInLayout(view);
		// The view type is read for the position the view was showing. A position past the end of
		// the adapter, as after the data shrank, uses type 0.
		int type = adapter == null || position >= adapter.getCount() ? 0 : adapter.getItemViewType(position);
		// Views with negative types are only detached and never pooled.
		if (type < 0) {
			return;
		}
		List<View> scrap = scrapViews.get(type);
		if (scrap == null) {
			scrap = new ArrayList<View>();
			scrapViews.put(type, scrap);
		}
		scrap.add(view);
	}

	private View takeScrap(int position) {
		int type = adapter.getItemViewType(position);
		List<View> scrap = type < 0 ? null : scrapViews.get(type);
		if (scrap == null || scrap.isEmpty()) {
			return null;
		}
		return scrap.remove(scrap.size() - 1);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(itemSize, itemSize);
	}

	private void scrollContentBy(int dx) {
		int newOffset = Math.max(0, Math.min(scrollOffset + dx, getMaxScrollOffset()));
		if (newOffset != scrollOffset) {
			scrollOffset = newOffset;
			refill(false);
		}
	}

	private void setScrollState(int newState) {
		if (newState != scrollState) {
			scrollState = newState;
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(this, newState);
			}
		}
	}

	@Override
	public void computeScroll() {
		// While the fling runs, the scroller's position is applied as a clamped delta and another
		// frame is requested. Once it has finished, the FLING state falls back to IDLE.
		if (scroller.computeScrollOffset()) {
			scrollContentBy(scroller.getCurrX() - scrollOffset);
			postInvalidateOnAnimation();
		} else if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		trackVelocity(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			// A down event is intercepted at once only when it stops a running fling, which onDown
			// counts as dragging.
			return dragging;
		case MotionEvent.ACTION_MOVE:
			// Moving past the touch slop takes the gesture away from the children and turns it
			// into a drag.
			if (Math.abs(event.getX() - downX) > touchSlop) {
				startDragging(event.getX());
				return true;
			}
			return false;
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		trackVelocity(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(event);
			return true;
		case MotionEvent.ACTION_MOVE: {
			float x = event.getX();
			if (!dragging && Math.abs(x - downX) > touchSlop) {
				startDragging(x);
			}
			if (dragging) {
				// The content moves opposite to the finger: moving the finger 30 px right lowers
				// the offset by 30.
				scrollContentBy((int) (lastX - x));
				lastX = x;
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// Velocity is measured in pixels per second and capped at the platform maximum. It
				// is negated for the fling, because a leftward finger motion raises the offset.
				velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
				int velocity = (int) velocityTracker.getXVelocity();
				if (Math.abs(velocity) > minimumFlingVelocity) {
					scroller.fling(scrollOffset, 0, -velocity, 0, 0, getMaxScrollOffset(), 0, 0);
					setScrollState(OnScrollListener.SCROLL_STATE_FLING);
					postInvalidateOnAnimation();
				} else {
					setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
				}
			} else if (!longPressed) {
				onTap(event.getX());
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
			}
			endTouch();
			return true;
		default:
			return true;
		}
	}

	/**
	 * Starts a gesture. The same down event comes through onInterceptTouchEvent and then
	 * onTouchEvent; it is handled once.
	 */
	private void onDown(MotionEvent event) {
		if (event.getDownTime() == handledDownTime) {
			return;
		}
		handledDownTime = event.getDownTime();
		downX = lastX = event.getX();
		// A down event during a running fling stops the fling and starts a drag, so it neither
		// posts a long press nor becomes a tap.
		dragging = !scroller.isFinished();
		scroller.forceFinished(true);
		longPressed = false;
		removeCallbacks(longPressRunnable);
		if (!dragging) {
			postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
		}
	}

	private void startDragging(float x) {
		removeCallbacks(longPressRunnable);
		dragging = true;
		lastX = x;
		setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackVelocity(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
	}

	private void endTouch() {
		removeCallbacks(longPressRunnable);
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * @return the position of the item under the x coordinate, or INVALID_POSITION for the gaps
	 *         between items and the space after the last one
	 */
	private int positionAt(float x) {
		int contentX = (int) x - getPaddingLeft() + scrollOffset;
		if (contentX < 0 || itemSize <= 0 || adapter == null) {
			return INVALID_POSITION;
		}
		int extent = getItemExtent();
		int position = contentX / extent;
		// With extent 88 and 80 px items, content x 180 gives position 2, while x 170 falls in the
		// gap after item 1 because 170 % 88 = 82, which is at least 80.
		if (contentX % extent >= itemSize || position >= getItemCount()) {
			return INVALID_POSITION;
		}
		return position;
	}

	private void onTap(float x) {
		int position = positionAt(x);
		if (position == INVALID_POSITION) {
			return;
		}
		View view = activeViews.get(position);
		// A tap moves the frame without scrolling, unlike setSelection.
		selectedPosition = position;
		invalidate();
		performItemClick(view, position, adapter.getItemId(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View selected = selectedPosition == INVALID_POSITION ? null : activeViews.get(selectedPosition);
		if (selected != null) {
			// The frame is inset by half the stroke width so it is drawn fully inside the item's
			// bounds.
			float inset = selectionPaint.getStrokeWidth() / 2;
			canvas.drawRect(selected.getLeft() + inset, selected.getTop() + inset, selected.getRight() - inset,
					selected.getBottom() - inset, selectionPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A pending long press and a running fling are stopped so neither acts once the view has
		// left the window.
		removeCallbacks(longPressRunnable);
		scroller.forceFinished(true);
	}
}
