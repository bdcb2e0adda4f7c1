/*
 * Splits a view transition into two stages that the host drives through callbacks, each of which
 * also receives the animations still running. By default an animation's start ends the first stage
 * and its end ends the second.
 */
package nz.co.meldavia.android.animation;

import android.view.View;

import java.util.List;

/**
 * Builds the animations of one transition between views and sets the views' visibility as they
 * run. The host starts every animation it returns and reports each start, repeat and end back.
 */
public interface JSAAnimationController {

	/**
	 * Makes a controller for the views of one transition.
	 */
	interface Builder {
		JSAAnimationController build(View... views);
	}

	List<JSATargettedAnimation> createAnimations(List<JSATargettedAnimation> executingAnimations);

	boolean isSequential();

	/**
	 * Whether a new transition may start while this one runs; otherwise the host ends the running
	 * one first.
	 */
	default boolean allowsOverlap() {
		return false;
	}

	/**
	 * The first stage of a transition begins as an animation starts.
	 */
	default void onAnimationStart(JSATargettedAnimation animation, List<JSATargettedAnimation> executingAnimations) {
		// An override that skips finishFirstAnimation leaves the first stage unfinished, since
		// nothing else in the interface calls it.
		finishFirstAnimation(animation, executingAnimations);
	}

	/**
	 * The second stage of a transition begins as an animation ends.
	 */
	default void onAnimationEnd(JSATargettedAnimation animation, List<JSATargettedAnimation> executingAnimations) {
		// Likewise, only this default calls finishSecondAnimation.
		finishSecondAnimation(animation, executingAnimations);
	}

	/**
	 * Has no default, so every controller must decide what a repeat does.
	 */
	void onAnimationRepeat(JSATargettedAnimation animation, List<JSATargettedAnimation> executingAnimations);

	void finishFirstAnimation(JSATargettedAnimation firstAnimation, List<JSATargettedAnimation> executingAnimations);

	void finishSecondAnimation(JSATargettedAnimation secondAnimation, List<JSATargettedAnimation> executingAnimations);

}
