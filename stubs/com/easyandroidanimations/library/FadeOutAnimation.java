// Replacement for com.easyandroidanimations (not served by any registry): fades a view out.
package com.easyandroidanimations.library;

import android.view.View;

public class FadeOutAnimation extends Animation {
	public FadeOutAnimation(View view) {
		super(view);
	}

	@Override
	public void animate() {
		fadeTo(0f);
	}
}
