// Replacement for com.easyandroidanimations (not served by any registry): fades a view in.
package com.easyandroidanimations.library;

import android.view.View;

public class FadeInAnimation extends Animation {
	public FadeInAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		fadeTo(1f);
	}
}
