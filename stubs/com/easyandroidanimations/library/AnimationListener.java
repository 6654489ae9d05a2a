// Replacement for com.easyandroidanimations (not served by any registry): called when an animation ends.
package com.easyandroidanimations.library;

public interface AnimationListener {
	void onAnimationEnd(Animation animation);
}
