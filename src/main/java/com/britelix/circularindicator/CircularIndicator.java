/*
 * Draws one dot per adapter item of the attached pager, each 4 dp in radius with 8 dp between
 * dots, centred across the view. The current page's dot takes the other colour. setViewPager reads
 * the current item and registers a listener that updates currentPage and redraws on each page
 * selection. Without a pager or adapter the count is 0, so the view measures to its padding and
 * draws nothing.
 */
package com.britelix.circularindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot marked. It follows the
 * pager as the selected page changes.
 */
public class CircularIndicator extends View {

	private static final int CURRENT_DOT_COLOR = 0xFF3F51B5;
	private static final int OTHER_DOT_COLOR = 0xFFBDBDBD;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float gap;
	private ViewPager viewPager;
	private int currentPage = 0;

	public CircularIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = 4 * density;
		gap = 8 * density;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		currentPage = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				invalidate();
			}
		});
		// The page count sets the measured width, so a new pager needs a new measure and not only
		// a redraw.
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		return (viewPager == null || viewPager.getAdapter() == null) ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		// Math.max keeps zero pages from giving a negative gap term. Example at density 2, where
		// the radius is 8 and the gap is 16, with 3 pages: 3·16 + 2·16 = 80 px plus padding.
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * gap);
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getPageCount();
		float step = 2 * radius + gap;
		// The row is count·step − gap wide, since no gap follows the last dot, and x starts at the
		// first dot's centre. With a width of 80 and 3 dots the step is 32, the row is 80, and the
		// centres fall at 8, 40 and 72.
		float x = (getWidth() - (count * step - gap)) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++, x += step) {
			paint.setColor(i == currentPage ? CURRENT_DOT_COLOR : OTHER_DOT_COLOR);
			canvas.drawCircle(x, y, radius, paint);
		}
	}
}
