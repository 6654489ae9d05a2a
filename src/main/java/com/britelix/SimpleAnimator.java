/*
 * Plays a short entrance animation on a View. animate is the single entry point: it checks the
 * static areSugarAnimationsEnabled flag, then picks a helper by AnimationType and by
 * AnimationDirection. Each of the four helpers makes the view transparent and moves it 25 pixels
 * off along one axis. It then uses the view's ViewPropertyAnimator to fade the view in and slide
 * it back to its resting place over SUGAR_ANIMATIONS_DURATION milliseconds. INTERPOLATES holds
 * shared interpolator instances that callers can pass in.
 */
package com.britelix;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Centralized Animation manager, which has implementation of prebuilt animations
 */
public class SimpleAnimator {
    /**
     * Global switch that animate reads on every call. While it is false, no view is touched and
     * the caller gets false back, so the caller can show the view some other way.
     */
    public static boolean areSugarAnimationsEnabled = false;
    /**
     * Duration in milliseconds passed to setDuration for every entrance animation.
     */
    public static final int SUGAR_ANIMATIONS_DURATION = 300;



    /**
     * Returns false without touching the view when animations are off, and true otherwise, even if
     * the type matched no case. The interpolator and listener may be null; the helpers then leave
     * the animator's current ones in place.
     */
    public static boolean animate(final View view, AnimationType animationType, final AnimationDirection animationDirection, final Interpolator interpolator, final Animator.AnimatorListener animationListener) {
        if (!areSugarAnimationsEnabled) return false;

        switch (animationType) {
            case COME_IN_QUICK:
                doComeInQuickAnimation(view, animationDirection, interpolator, animationListener);
                break;
        }
        return true;
    }

    public enum AnimationDirection {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
    }

    public enum AnimationType {
        COME_IN_QUICK,
    }


    /**
     * Routes by direction. BOTTOM runs its helper and then falls into the default return, which
     * here has the same effect as a break.
     */
    private static void doComeInQuickAnimation(View view, AnimationDirection animationDirection, Interpolator interpolator, Animator.AnimatorListener animationListener) {
        switch (animationDirection) {
            case LEFT:
                doComeInQuickAnimationFromLeft(view, interpolator, animationListener);
                break;
            case RIGHT:
                doComeInQuickAnimationFromRight(view, interpolator, animationListener);
                break;
            case TOP:
                doComeInQuickAnimationFromTop(view,interpolator,animationListener);
                break;
            case BOTTOM:
                doComeInQuickAnimationFromBottom(view,interpolator,animationListener);
            default:
                return;
        }
    }


    /**
     * Starts at alpha 0 and translationX -25, which is 25 pixels left of the layout position, then
     * animates to alpha 1 and translationX 0. The view stays hidden while its properties are
     * reset, and clearAnimation drops any older view Animation, so the first visible frame already
     * shows the transparent, offset state.
     */
    private static void doComeInQuickAnimationFromLeft(View view, Interpolator interpolator, Animator.AnimatorListener animationListener) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.setAlpha(0.0f);
        view.setTranslationX(-25.0f);
        view.setVisibility(View.VISIBLE);

        // view.animate() returns the view's own animator object, so a listener or interpolator set
        // here can still be in place for later animate() calls on the same view unless it is
        // replaced.
        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        if (animationListener != null) {
            viewPropertyAnimator.setListener(animationListener);
        }
        if (interpolator != null) {
            viewPropertyAnimator.setInterpolator(interpolator);
        }
        viewPropertyAnimator
                .setDuration(SUGAR_ANIMATIONS_DURATION)
                .alpha(1.0f)
                .translationX(0f)
        ;
    }

    /**
     * Mirror of the left variant: starts at translationX 25, which is 25 pixels to the right, and
     * slides back to 0 while fading in.
     */
    private static void doComeInQuickAnimationFromRight(View view, Interpolator interpolator, Animator.AnimatorListener animationListener) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.setAlpha(0.0f);
        view.setTranslationX(25.0f);
        view.setVisibility(View.VISIBLE);

        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        if (animationListener != null) {
            viewPropertyAnimator.setListener(animationListener);
        }
        if (interpolator != null) {
            viewPropertyAnimator.setInterpolator(interpolator);
        }
        viewPropertyAnimator
                .setDuration(SUGAR_ANIMATIONS_DURATION)
                .alpha(1.0f)
                .translationX(0);
    }

    /**
     * Starts at translationY -25. Android's Y axis grows downward, so this places the view 25
     * pixels above its position and it slides down to 0.
     */
    private static void doComeInQuickAnimationFromTop(View view, Interpolator interpolator, Animator.AnimatorListener animationListener) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.setAlpha(0.0f);
        view.setTranslationY(-25.0f);
        view.setVisibility(View.VISIBLE);

        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        if (animationListener != null) {
            viewPropertyAnimator.setListener(animationListener);
        }
        if (interpolator != null) {
            viewPropertyAnimator.setInterpolator(interpolator);
        }
        viewPropertyAnimator
                .setDuration(SUGAR_ANIMATIONS_DURATION)
                .alpha(1.0f)
                .translationY(0);
    }

    /**
     * Starts at translationY 25, which is 25 pixels below, and slides up to 0 while fading in.
     */
    private static void doComeInQuickAnimationFromBottom(View view, Interpolator interpolator, Animator.AnimatorListener animationListener) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.setAlpha(0.0f);
        view.setTranslationY(25.0f);
        view.setVisibility(View.VISIBLE);

        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        if (animationListener != null) {
            viewPropertyAnimator.setListener(animationListener);
        }
        if (interpolator != null) {
            viewPropertyAnimator.setInterpolator(interpolator);
        }
        viewPropertyAnimator
                .setDuration(SUGAR_ANIMATIONS_DURATION)
                .alpha(1.0f)
                .translationY(0);
    }


    /**
     * Shared interpolator instances that callers can pass as the interpolator argument of animate.
     */
    public static class INTERPOLATES{
        public static final AccelerateDecelerateInterpolator ACCELERATE_DECELERATE_INTERPOLATOR = new AccelerateDecelerateInterpolator();
        public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
    }
}
