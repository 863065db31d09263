package com.sap.mobile.healthcare.smartkeyboardextension.extender.dragdroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sap.mobile.healthcare.smartkeyboardextension.R;

/**
 * A ListView whose rows can be reordered by dragging them at their grabber (the view with id
 * R.id.grabber, shown only where reordering makes sense). While dragging, an image of the row
 * follows the finger and a line marks where it will land; the list scrolls when the finger nears
 * its top or bottom edge. Releasing reports the move to the DropListener; releasing after pulling
 * the row more than half the list's width sideways reports it to the RemoveListener instead.
 */
public class TouchListView extends ListView {

	public interface DragListener {
		/**
		 * The dragged row, taken from position from, is now over position to.
		 */
		void drag(int from, int to);
	}

	public interface DropListener {
		/**
		 * The row at position from was dropped at position to.
		 */
		void drop(int from, int to);
	}

	public interface RemoveListener {
		/**
		 * The row at the position was pulled out of the list.
		 */
		void remove(int which);
	}

	/**
	 * Scroll distance per move event near an edge, in dp; the constructor turns it into pixels, so
	 * density 2.0 gives 16 px.
	 */
	private static final int SCROLL_STEP_DP = 8;
	private static final int MARKER_DP = 3;

	private DragListener dragListener;
	private DropListener dropListener;
	private RemoveListener removeListener;

	private Bitmap dragBitmap;
	private final Paint dragPaint = new Paint();
	private final Paint markerPaint = new Paint();
	private int sourcePosition = INVALID_POSITION;
	private int targetPosition = INVALID_POSITION;
	private int grabOffsetY;
	private float downX;
	private int dragX;
	private int dragY;
	private final int scrollStep;

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		scrollStep = (int) (SCROLL_STEP_DP * density);
		// Alpha 190 of 255 leaves the floating row image partly see-through, so the rows beneath
		// it show.
		dragPaint.setAlpha(190);
		markerPaint.setColor(context.getResources().getColor(R.color.sap_light_blue));
		markerPaint.setStrokeWidth(MARKER_DP * density);
	}

	public void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}

	public void setDropListener(DropListener listener) {
		this.dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		this.removeListener = listener;
	}

	private boolean isDragging() {
		return dragBitmap != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// A drag starts only when someone listens for a drop or a removal; otherwise every touch
		// goes to the normal list handling.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// pointToPosition gives an adapter position, while child indexes start at the
				// first visible row.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (isOnGrabber(row, x, y)) {
					startDrag(row, position, x, y);
					// Taking the gesture here sends the rest of it to onTouchEvent, so the list
					// neither scrolls nor clicks the row.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	private boolean isOnGrabber(View row, int x, int y) {
		View grabber = row == null ? null : row.findViewById(R.id.grabber);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
			return false;
		}
		// The grabber's bounds relative to the row, moved into list coordinates.
		int left = row.getLeft() + grabber.getLeft();
		int right = row.getLeft() + grabber.getRight();
		// Only the grabber's left and right bounds count; vertically, the whole height of the row
		// is accepted.
		return x >= left && x < right && y >= row.getTop() && y < row.getBottom();
	}

	private void startDrag(View row, int position, int x, int y) {
		// The row is drawn into the bitmap once. A non-null bitmap is what marks a drag in
		// progress.
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragBitmap));
		sourcePosition = position;
		targetPosition = position;
		// Keeps the finger's offset inside the row so the image does not jump. Grabbing at y 120
		// on a row whose top is 100 keeps the image top 20 px above the finger.
		grabOffsetY = y - row.getTop();
		downX = x;
		dragX = 0;
		dragY = row.getTop();
		// The real row is hidden so only the floating image is seen; layoutChildren keeps it
		// hidden while rows are recycled.
		row.setVisibility(View.INVISIBLE);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isDragging()) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveDrag((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			stopDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag(false);
			break;
		default:
			break;
		}
		// While dragging, every event is consumed, including ones that are ignored.
		return true;
	}

	private void moveDrag(int x, int y) {
		// Measured from the touch-down point; this sideways pull decides removal on release.
		dragX = (int) (x - downX);
		dragY = y - grabOffsetY;

		// Probing at the middle of the width makes the target depend only on the finger's vertical
		// position.
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			// Above the first or below the last row: the ends of the list; over the hidden dragged row:
			// its own place; in a gap between rows the target stays.
			int last = getChildCount() - 1;
			if (last >= 0 && y < getChildAt(0).getTop()) {
				position = getFirstVisiblePosition();
			} else if (last < 0 || y >= getChildAt(last).getBottom()) {
				position = getCount() - 1;
			} else {
				View source = getChildAt(sourcePosition - getFirstVisiblePosition());
				position = source != null && y >= source.getTop() && y < source.getBottom() ? sourcePosition : targetPosition;
			}
		}
		// The listener gets the previous target and the new one, so successive calls chain step by
		// step.
		if (position != targetPosition && position != INVALID_POSITION) {
			if (dragListener != null) {
				dragListener.drag(targetPosition, position);
			}
			targetPosition = position;
		}

		// Near the top or bottom edge the list scrolls on.
		int edge = getHeight() / 6;
		if (y < edge) {
			scrollListBy(-scrollStep);
		} else if (y > getHeight() - edge) {
			scrollListBy(scrollStep);
		}
		invalidate();
	}

	private void stopDrag(boolean drop) {
		int from = sourcePosition;
		int to = targetPosition;
		// Decided before the state is cleared. On a 1080 px wide list, a pull of more than 540 px
		// either way removes the row.
		boolean removed = drop && removeListener != null && Math.abs(dragX) > getWidth() / 2;

		// The drag state is cleared before any listener runs, so an adapter change made by the
		// listener lays out rows without a hidden one.
		if (dragBitmap != null) {
			dragBitmap.recycle();
			dragBitmap = null;
		}
		sourcePosition = INVALID_POSITION;
		targetPosition = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
		invalidate();

		if (removed) {
			removeListener.remove(from);
		} else if (drop && dropListener != null && to != INVALID_POSITION) {
			dropListener.drop(from, to);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Rows are recycled while the list scrolls: only the row of the dragged item stays hidden.
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			boolean hidden = isDragging() && first + i == sourcePosition;
			getChildAt(i).setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!isDragging()) {
			return;
		}
		View target = targetPosition == INVALID_POSITION ? null : getChildAt(targetPosition - getFirstVisiblePosition());
		if (target != null && targetPosition != sourcePosition) {
			// The line goes below the target when moving down and above it when moving up, where
			// the row will land. A target scrolled out of view has no child and gets no line.
			float lineY = targetPosition > sourcePosition ? target.getBottom() : target.getTop();
			canvas.drawLine(0, lineY, getWidth(), lineY, markerPaint);
		}
		// Drawn after the rows and the line so the dragged image floats on top.
		canvas.drawBitmap(dragBitmap, dragX, dragY, dragPaint);
	}
}
