/*
 * Builds a card-flip transition between two views. The first view turns edge-on over the first
 * half of the duration, then the second view turns from edge-on back to face-on. Both halves are
 * returned together as non-sequential targeted animations, and the finish callbacks switch which
 * view is visible. When both views are the same object, one set flips that view out and back, and
 * a static map shared by every instance remembers each view's last direction so alternate mode can
 * reverse it on the next call.
 */
package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.animation.interpolator.JSADelayedInterpolator;
import nz.co.meldavia.android.util.JSAMapUtil;

public class JSAFlipAnimationController implements JSAAnimationController {

	protected long duration = 1000;
	protected boolean alternate;
	
	protected View firstView;
	protected View secondView;
	
	/**
	 * Leaves the field defaults in place: a duration of 1000 ms and alternate off.
	 */
	public static class Builder implements JSAAnimationController.Builder {
		@Override
		public JSAAnimationController build(View... views) {
			return new JSAFlipAnimationController(views);
		}
	}

	public static final class DetailedBuilder implements JSAAnimationController.Builder {

		protected long duration;
		protected boolean alternate;

		/**
		 * Copies this builder's fields over the defaults, and those fields start at 0 and false,
		 * so the controller gets a duration of 0 unless they have been set.
		 */
		@Override
		public JSAAnimationController build(View... views) {
			JSAFlipAnimationController controller = new JSAFlipAnimationController(views);

			controller.duration = this.duration;
			controller.alternate = this.alternate;

			return controller;
			
		}

	}
	
	/**
	 * Needs at least two views, and only the first two are used; with fewer, the array access
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public JSAFlipAnimationController(View... views) {		
		firstView = views[0];
		secondView = views[1];
	}
	
	// Last flip direction per view, keyed by identity hash code
	protected static Map<Integer, Boolean> flipStates;
	
	@Override
	public List<JSATargettedAnimation> createAnimations(List<JSATargettedAnimation> executingAnimations) {

		// If we're swapping the same view on itself, we simply flip it over and back
		if (firstView == secondView) {
			return createSwapAnimations(executingAnimations);
		}
		
		ArrayList<JSATargettedAnimation> animations = new ArrayList<JSATargettedAnimation>();
		
		// With the default 1000 ms, when the first view has the lower child index it turns to -90
		// and the second view starts at 90; otherwise the signs are swapped.
		boolean reversed = isFirstViewBeforeSecond();
		
		View firstView = this.firstView;
		
		// First animation, flip current view on its face (halfway)
		JSAFlip3d flip = new JSAFlip3d(0, reversed ? -90 : 90, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip.setDuration(duration / 2);
		flip.setInterpolator(new AccelerateInterpolator());
		animations.add(new JSATargettedAnimation(flip, firstView));
		
		View secondView = this.secondView;
		
		// Second animation, flip new view face to face (remaining half)
		flip = new JSAFlip3d(reversed ? 90 : -90, 0, secondView.getWidth() / 2, secondView.getHeight() / 2);
		// Runs for the full duration, not half, and the JSADelayedInterpolator at 0.5f shapes its
		// progress, while the first flip ends at duration / 2.
		flip.setDuration(duration);
		flip.setInterpolator(new JSADelayedInterpolator(new DecelerateInterpolator(), 0.5f));
		animations.add(new JSATargettedAnimation(flip, secondView));
		
		return animations;
		
	}
	
	protected List<JSATargettedAnimation> createSwapAnimations(List<JSATargettedAnimation> executingAnimations) {
		
		List<JSATargettedAnimation> animations = new ArrayList<JSATargettedAnimation>();

		int identity = System.identityHashCode(firstView);
		
		if (flipStates == null) {
			flipStates = new JSAMapUtil.FixedLengthMap<Integer, Boolean>(10);
		}
		
		// A view with no entry yet counts as false.
		boolean reversed = flipStates.containsKey(identity) ? flipStates.get(identity) : false;
		
		// In alternate mode the stored direction toggles on each call (false, true, false, and so
		// on); otherwise it is always true, so the view turns to -90 first.
		if (alternate && !reversed) {
			reversed = true;
		} else if (alternate && reversed) {
			reversed = false;
		} else {
			reversed = true;
		}
		
		flipStates.put(identity, reversed);
		
		View firstView = this.firstView;
		
		// With false, each child keeps its own accelerate or decelerate interpolator; with 1000
		// ms, the flip-out runs from 0 to 500 and the flip-back from 500 to 1000.
		AnimationSet set = new JSAAnimationSet(false);
		set.setFillBefore(false);
		
		// First animation, flip current view on its face (halfway)
		JSAFlip3d flip = new JSAFlip3d(0, reversed ? -90 : 90, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip.setDuration(duration / 2);
		flip.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(flip);		
		
		// Second animation, flip current view face to face (remaining half)
		flip = new JSAFlip3d(reversed ? 90 : -90, 0, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip.setDuration(duration / 2);
		flip.setInterpolator(new DecelerateInterpolator());
		flip.setStartOffset(duration / 2);
		set.addAnimation(flip);		

		animations.add(new JSATargettedAnimation(set, firstView));
		
		return animations;
		
	}

	/**
	 * This animation controller does not require that animations occur sequentially
	 */
	@Override
	public boolean isSequential() { return false; }

	protected boolean isFirstViewBeforeSecond() {
		
		// A null parent also fails instanceof, so a detached view gives false. Indices from two
		// different parents are compared directly, and equal indices also give false.
		if (!(firstView.getParent() instanceof ViewGroup) || !(secondView.getParent() instanceof ViewGroup)) {
			return false;
		}
		
		ViewGroup parentOne = (ViewGroup) firstView.getParent();
		ViewGroup parentTwo = (ViewGroup) secondView.getParent();
		
		// Determine whether the first view precedes the second view 
		int indexOne = parentOne.indexOfChild(firstView);
		int indexTwo = parentTwo.indexOfChild(secondView);
		
		if (indexOne < indexTwo) {
			return true;
		}
		
		return false;
						
	}

	@Override
	public void finishFirstAnimation(JSATargettedAnimation firstAnimation, List<JSATargettedAnimation> executingAnimations) {
		
		// Acts only for a two-view transition, and only when the animation that finished targets
		// the first view.
		if (firstAnimation.getTarget() == firstView && firstView != secondView) {
			
			secondView.setVisibility(View.INVISIBLE);
			firstView.setVisibility(View.VISIBLE);
			
		}
		
	}

	@Override
	public void finishSecondAnimation(JSATargettedAnimation secondAnimation, List<JSATargettedAnimation> executingAnimations) {
		
		// Acts only when the animation that finished targets the first view: it hides that view
		// and shows the second.
		if (secondAnimation.getTarget() == firstView && firstView != secondView) {
		
			firstView.setVisibility(View.INVISIBLE);
			secondView.setVisibility(View.VISIBLE);
			
		}
		
	}

	@Override
	public void onAnimationRepeat(JSATargettedAnimation animation, List<JSATargettedAnimation> executingAnimations) {}

}
