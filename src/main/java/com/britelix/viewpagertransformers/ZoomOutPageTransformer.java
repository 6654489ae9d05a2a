package com.britelix.viewpagertransformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades pages as they move away from the centre; the centred page is full size and
 * opaque.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;

	@Override
	public void transformPage(View page, float position) {
		if (position < -1 || position > 1) {
			// Off screen to either side.
			page.setAlpha(0);
			return;
		}
		// Scale is 1 at the centre and bottoms out at 0.85 from position 0.15 on. Position 0.1
		// gives 0.9.
		float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
		float verticalMargin = page.getHeight() * (1 - scale) / 2;
		float horizontalMargin = page.getWidth() * (1 - scale) / 2;
		// Scaling leaves a gap beside the page; shifting it back keeps neighbouring pages close.
		page.setTranslationX(position < 0 ? horizontalMargin - verticalMargin / 2 : -horizontalMargin + verticalMargin / 2);
		page.setScaleX(scale);
		page.setScaleY(scale);
		// Maps scale 0.85..1 onto alpha 0.5..1. Scale 0.9 gives 0.5 + (0.05/0.15)*0.5 ≈ 0.67.
		page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
	}
}
