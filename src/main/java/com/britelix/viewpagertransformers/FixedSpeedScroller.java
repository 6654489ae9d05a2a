package com.britelix.viewpagertransformers;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls always take the same time, whatever the distance or the duration the
 * ViewPager asks for.
 */
public class FixedSpeedScroller extends Scroller {

	private static final int SCROLL_DURATION_IN_MS = 1000;

	public FixedSpeedScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_IN_MS);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The requested duration is dropped. Every scroll takes 1000 ms, so speed grows with
		// distance.
		super.startScroll(startX, startY, dx, dy, SCROLL_DURATION_IN_MS);
	}
}
