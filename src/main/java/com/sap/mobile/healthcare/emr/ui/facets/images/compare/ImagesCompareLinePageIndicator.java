/*
 * Draws one line per page of a bound ViewPager and tracks the current page through the pager's
 * callbacks. setViewPager must be called first, with a pager that already has an adapter, before
 * setCurrentItem works. It installs itself as the pager's page change listener, so other code
 * listens through setOnPageChangeListener instead. The page count is read from the adapter at each
 * draw, so notifyDataSetChanged only has to redraw.
 */
package com.sap.mobile.healthcare.emr.ui.facets.images.compare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.sap.mobile.healthcare.emr.ui.facets.images.R;

/**
 * Page indicator of a compare pager: one short line per page in a centred row, the line of the
 * current page drawn in the highlight colour. It registers itself as the pager's page change
 * listener and forwards every event to the listener set with setOnPageChangeListener.
 */
public class ImagesCompareLinePageIndicator extends View implements ImagesComparePageIndicator {

	private static final int LINE_WIDTH_DP = 24;
	private static final int LINE_GAP_DP = 6;
	private static final int STROKE_WIDTH_DP = 4;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener externalListener;
	private int currentPage;

	private final Paint unselectedPaint;
	private final Paint selectedPaint;
	/**
	 * Lengths are in pixels, converted from dp by the screen density. For example, at density 2 a
	 * line is 48 px and a gap is 12 px.
	 */
	private final float lineWidth;
	private final float gapWidth;

	public ImagesCompareLinePageIndicator(Context context) {
		this(context, null);
	}

	public ImagesCompareLinePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImagesCompareLinePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		lineWidth = LINE_WIDTH_DP * density;
		gapWidth = LINE_GAP_DP * density;

		unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		unselectedPaint.setStrokeWidth(STROKE_WIDTH_DP * density);
		unselectedPaint.setColor(context.getResources().getColor(R.color.images_indicator_line));

		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setStrokeWidth(STROKE_WIDTH_DP * density);
		selectedPaint.setColor(context.getResources().getColor(R.color.images_preview_selection));
	}

	@Override
	public void setViewPager(ViewPager view) {
		// Binding the same pager again does nothing. When switching pagers, this indicator is
		// first removed as the old pager's listener, so the old pager stops driving it.
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		// The current page is read back from the pager so the highlight matches it right away.
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		// The pager's item is read back instead of storing item, because the pager keeps the
		// current item within its page range.
		currentPage = viewPager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		externalListener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (externalListener != null) {
			externalListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a selection changes the highlight; scroll events are passed on without redrawing.
		currentPage = position;
		invalidate();
		if (externalListener != null) {
			externalListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (externalListener != null) {
			externalListener.onPageScrollStateChanged(state);
		}
	}

	private int getPageCount() {
		if (viewPager == null) {
			return 0;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		// Worked example with 48 px lines, 12 px gaps and 300 px of width: 5 pages need 5*48+4*12
		// = 288 px, so lines keep 48 px and the row starts 6 px in; 10 pages get (300-108)/10 =
		// 19.2 px lines that fill the width exactly.
		float available = getWidth() - getPaddingLeft() - getPaddingRight();
		// Lines shrink when the pages do not fit at full length.
		float segment = Math.min(lineWidth, (available - gapWidth * (count - 1)) / count);
		// When the gaps alone are wider than the space, lines fall back to 1 px and the row
		// overflows both edges by the same amount.
		if (segment <= 0) {
			segment = 1;
		}
		float total = count * segment + (count - 1) * gapWidth;
		float x = getPaddingLeft() + (available - total) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int page = 0; page < count; page++) {
			canvas.drawLine(x, y, x + segment, y, page == currentPage ? selectedPaint : unselectedPaint);
			x += segment + gapWidth;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height asks only for the stroke plus vertical padding, for example 8 px for a 4 dp
		// stroke at density 2; the width takes whatever the parent offers.
		int desiredHeight = (int) (selectedPaint.getStrokeWidth() + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec));
	}
}
