/*
 * Shows one child at a time, the one at index, keeps the rest INVISIBLE, and animates switches
 * between children. setIndex calls animateToIndex, which asks the builder for a controller for the
 * old and new child, starts each animation the controller returns and remembers the longest. When
 * that longest one ends, InternalAnimationListener resets state and notifies the
 * AnimatingFrameListener. resetAnimations is the common settle point: it wraps index into the
 * child count, stops running animations and reapplies visibility, and the add and remove overrides
 * reach it through the children hooks.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.List;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;

public class JSAAnimatingFrameLayout extends FrameLayout {

	public static interface AnimatingFrameListener {

		void onAnimatingStart(JSAAnimatingFrameLayout frameLayout);

		void onAnimatingEnd(JSAAnimatingFrameLayout frameLayout);
	}

	/***
	 * private
	 **/

	private void animateToIndex(int newIndex, boolean showImmediately) {

		int oldIndex = index;
		JSAAnimationController controller = null;

		// The controller is only built on the animated path; setIndex passes true only when a
		// builder exists, so it is not null there.
		if(showImmediately) {
			View oldView = getChildAt(oldIndex);
			View newView = getChildAt(newIndex);

			controller = createAnimationController(oldView, newView);
		}


		// A running switch is cut short unless the new controller allows overlap; on the
		// non-animated path the short-circuit keeps controller from being read.
		if(animating && (!showImmediately || !controller.allowsOverlap())) {
			endAnimation();
			notifyAnimatingEnded();
		}

		// Set before animating or resetting, so resetAnimations shows the new child.
		index = newIndex;

		// The controller receives the current list, which may be null or still running when
		// overlap is allowed, and returns the new set.
		animations = showImmediately ? controller.createAnimations(animations) : null;

		if (showImmediately && animations != null && animations.size() > 0) {

			animating = true;
			notifyAnimatingStarted();

			// Starting at -1 lets the first animation win the comparison when no longest animation
			// is held yet.
			long maxDuration = -1;


			for (final JSATargettedAnimation animation : animations) {
				final JSAAnimationController finalController = controller;

				// Each animation gets its own listener, which forwards callbacks to the controller
				// and ends the switch when the longest one finishes.
				animation.getAnimation().setAnimationListener(new InternalAnimationListener(finalController, animation));

				animation.getTarget().startAnimation(animation.getAnimation());

				// Compares against the longest animation so far, including one kept from an
				// overlapped switch; ties go to the later one. Durations 300, 500 and 200 leave
				// the 500 one as longest.
				if(longestAnimation != null) {
					maxDuration = longestAnimation.getAnimation().getDuration();
				}

				if(animation.getAnimation().getDuration() >= maxDuration) {
					longestAnimation = animation;
				}
			}
		}

		else {
			// Without animations the switch is instant: resetAnimations shows the new child and
			// hides the rest.
			resetAnimations();
		}
	}

	/***
	 * protected
	 **/

	protected JSAAnimationController.Builder animationControllerBuilder;

	protected AnimatingFrameListener animatingFrameListener;

	/**
	 * Position of the visible child, kept within the child count by resetAnimations.
	 */
	protected int index;

	/**
	 * Animations of the current switch, or null when idle.
	 */
	protected List<JSATargettedAnimation> animations;

	/**
	 * Animation whose end marks the end of the whole switch.
	 */
	protected JSATargettedAnimation longestAnimation;

	protected boolean animating;

	/***
	 * Constructors
	 **/

	public JSAAnimatingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/***
	 * Public
	 **/

	public JSAAnimationController createAnimationController(View oldView, View newView) {
		// Returns null when no builder is set.
		return (animationControllerBuilder == null ? null : animationControllerBuilder.build(oldView, newView));
	}

	protected void hideChild(int index) {
		getChildAt(index).setVisibility(INVISIBLE);
	}

	protected void showChild(int index) {
		getChildAt(index).setVisibility(VISIBLE);
	}

	public boolean isAnimating() {
		return animating;
	}

	protected void onChildrenChanged() {
		resetAnimations();
	}

	protected void onChildrenRemoved() {
		resetAnimations();
	}

	protected void resetAnimations() {
		int childCount = getChildCount();
		// Wraps index into range after children change: index 3 with two children becomes 1, and
		// no children gives 0.
		index = childCount > 0 ? index % childCount : 0;

		if(animations != null) {
			for (JSATargettedAnimation animation : animations) {
				// Stops animations still running on their targets before the state is cleared.
				animation.getTarget().clearAnimation();
			}
		}

		animating = false;
		animations = null;
		longestAnimation = null;

		// Hide or show children
		for (int i = 0; i < getChildCount(); i++) {

			if (i == index) {
				showChild(i);
			}
			else {
				hideChild(i);
			}
		}
	}

	protected void notifyAnimatingStarted() {
		if(animatingFrameListener != null) {
			animatingFrameListener.onAnimatingStart(this);
		}
	}

	protected void endAnimation() {
		resetAnimations();
	}

	protected void notifyAnimatingEnded() {
		if(animatingFrameListener != null) {
			animatingFrameListener.onAnimatingEnd(this);
		}
	}

	/***
	 * Getters
	 **/

	public AnimatingFrameListener getAnimatingFrameListener() {
		return animatingFrameListener;
	}

	public JSAAnimationController.Builder getAnimationControllerBuilder() {
		return animationControllerBuilder;
	}

	public int getIndex() {
		return index;
	}

	/***
	 * Setters
	 **/

	public void setAnimatingFrameListener(AnimatingFrameListener animatingFrameListener) {
		this.animatingFrameListener = animatingFrameListener;
	}

	public void setAnimationControllerBuilder(JSAAnimationController.Builder animationControllerBuilder) {
		this.animationControllerBuilder = animationControllerBuilder;
	}

	public void setIndex(int newIndex) {

		// Negative indexes throw, while indexes past the last child are silently ignored below.
		if (newIndex < 0) {
			throw new IllegalArgumentException();
		}

		if(index == newIndex) {
			return;
		}

		if(newIndex >= getChildCount()) {
			return;
		}

		// The switch is animated only when an animation controller builder is set.
		animateToIndex(newIndex, animationControllerBuilder != null);
	}

	/***
	 * Overrides
	 **/

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		// Runs after super, so the hook sees the updated child count.
		onChildrenChanged();
	}

	@Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		boolean retv = super.addViewInLayout(child, index, params, preventRequestLayout);
		onChildrenChanged();
		return retv;
	}

	@Override
	public void removeAllViewsInLayout() {
		super.removeAllViewsInLayout();
		onChildrenRemoved();
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		onChildrenRemoved();
	}

	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		onChildrenRemoved();
	}

	@Override
	public void removeViewInLayout(View view) {
		super.removeViewInLayout(view);
		onChildrenRemoved();
	}

	@Override
	public void removeViews(int start, int count) {
		super.removeViews(start, count);
		onChildrenRemoved();
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		super.removeViewsInLayout(start, count);
		onChildrenRemoved();
	}

	/***
	 * Internal classes
	 **/

	protected class InternalAnimationListener implements Animation.AnimationListener {

		protected JSATargettedAnimation animation;
		protected JSAAnimationController controller;

		public InternalAnimationListener(JSAAnimationController controller, JSATargettedAnimation animation) {
			this.controller  = controller;
			this.animation = animation;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// Every animation's end goes to the controller, but only the longest one also ends the
			// switch. The list passed is the field as it is at callback time, not the list the
			// animation started with.
			controller.onAnimationEnd(animation, animations);

			if(animation != longestAnimation) {
				return;
			}

			// Clears all animations and reapplies visibility before listeners hear of the end.
			endAnimation();
			notifyAnimatingEnded();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			controller.onAnimationRepeat(animation, animations);
		}

		@Override
		public void onAnimationStart(Animation arg0) {
			controller.onAnimationStart(animation, animations);
		}
	}
}
