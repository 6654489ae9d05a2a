// Replacement for com.easyandroidanimations (not served by any registry): a view animation with a
// duration, an interpolator and an end listener, run on the view's property animator.
package com.easyandroidanimations.library;

import android.animation.TimeInterpolator;
import android.view.View;

public abstract class Animation {
	protected final View view;
	protected long duration = 500;
	protected TimeInterpolator interpolator;
	protected AnimationListener listener;

	protected Animation(View view) {
		this.view = view;
	}

	public Animation setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public Animation setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
		return this;
	}

	public Animation setListener(AnimationListener listener) {
		this.listener = listener;
		return this;
	}

	public abstract void animate();

	protected void fadeTo(float alpha) {
		view.animate().alpha(alpha).setDuration(duration).setInterpolator(interpolator).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onAnimationEnd(Animation.this);
				}
			}
		});
	}
}
