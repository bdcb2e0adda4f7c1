/*
 * Builds a flip transition combined with a zoom. The outgoing view shrinks to zoomScale while
 * turning edge-on. The incoming view then turns face-on while growing back to full size, starting
 * at the halfway point. Zoom and flip phases share one length and one offset derived from duration
 * and timingRatio, so the zoom slightly leads or trails each flip. A self-swap packs all four
 * phases into one set on the same view, plus a helper animation that changes fill flags midway. A
 * static map shared by every instance keeps each view's last flip direction for alternate mode.
 */
package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.util.JSAMapUtil;

public class JSAFlipZoomAnimationController implements JSAAnimationController {

	protected long duration = 1000;
	/**
	 * The scale the view shrinks to at the edge-on point; 0.75 means 75% of its size.
	 */
	protected float zoomScale = 0.75f;
	/**
	 * The share of each quarter of the duration that is added to the zoom and flip length; the
	 * remainder becomes the offset between zoom and flip.
	 */
	protected double timingRatio = 0.75;
	protected boolean alternate;
	
	protected View firstView;
	protected View secondView;
	
	public static class Builder implements JSAAnimationController.Builder {
		@Override
		public JSAAnimationController build(View... views) {
			return new JSAFlipZoomAnimationController(views);
		}
	}
	
	public static class DetailedBuilder implements JSAAnimationController.Builder {

		protected long duration;
		protected float zoomScale;
		protected double timingRatio;
		protected boolean alternate;

		/**
		 * Copies this builder's fields, which start at 0 and false, so unset fields give a
		 * duration of 0 and a zoomScale of 0.
		 */
		@Override
		public JSAAnimationController build(View... views) {
			JSAFlipZoomAnimationController controller = new JSAFlipZoomAnimationController(views);

			controller.duration = this.duration;
			controller.zoomScale = this.zoomScale;
			controller.timingRatio = this.timingRatio;
			controller.alternate = this.alternate;

			return controller;
		}

	}

	
	/**
	 * Requires at least two views, and only the first two are used.
	 */
	public JSAFlipZoomAnimationController(View... views) {
		firstView = views[0];
		secondView = views[1];
	}
	
	// Last flip direction per view, keyed by identity hash code
	protected static Map<Integer, Boolean> flipStates;

	@Override
	public List<JSATargettedAnimation> createAnimations(List<JSATargettedAnimation> executingAnimations) {

		// If we're swapping the same view on itself, we simply flip it over
		if (firstView == secondView) {
			return createSwapAnimations(executingAnimations);
		}
		
		ArrayList<JSATargettedAnimation> animations = new ArrayList<JSATargettedAnimation>();
		
		boolean reversed = isFirstViewBeforeSecond();
		
		// With 1000 ms and a ratio of 0.75: duration / 4 = 250 (integer division), so zoomDuration
		// = 250 + (long) 187.5 = 437 and zoomOffset = (long) 62.5 = 62. Each phase pair then fills
		// about half the duration (62 + 437 = 499).
		long zoomDuration = (duration / 4) + (long) ((duration / 4) * timingRatio);
		long zoomOffset = (long) ((duration / 4) * (1 - timingRatio));
		
		View firstView = this.firstView;
				
		// Zoom first view
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new AccelerateInterpolator());
		
		animations.add(new JSATargettedAnimation(set, firstView));
		
		Animation zoom = new ScaleAnimation(
			1f, zoomScale,
			1f, zoomScale,
			firstView.getWidth() / 2, firstView.getHeight() / 2
		);
		
		zoom.setDuration(zoomDuration);
		
		set.addAnimation(zoom);
				
		// First animation, flip current view on its face (halfway)
		Animation flip = new JSAFlip3d(0, reversed ? -90 : 90, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip.setDuration(zoomDuration);
		flip.setStartOffset(zoomOffset);
		set.addAnimation(flip);
		
		View secondView = this.secondView;
		
		// Second animation, flip new view face to face (remaining half) and zoom it back to full size
		set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());
		// The incoming set starts at duration / 2, e.g. 500; inside it the flip runs 0–437 and the
		// zoom runs 62–499, ending at about 999 overall.
		set.setStartOffset(duration / 2);
		
		animations.add(new JSATargettedAnimation(set, secondView));
		
		flip = new JSAFlip3d(reversed ? 90 : -90, 0, secondView.getWidth() / 2, secondView.getHeight() / 2);
		flip.setDuration(zoomDuration);
		set.addAnimation(flip);
		
		zoom = new ScaleAnimation(
			zoomScale, 1f,
			zoomScale, 1f,
			secondView.getWidth() / 2, secondView.getHeight() / 2
		);
		
		zoom.setDuration(zoomDuration);
		zoom.setStartOffset(zoomOffset);
		set.addAnimation(zoom);
		
		return animations;
		
	}

	protected List<JSATargettedAnimation> createSwapAnimations(List<JSATargettedAnimation> executingAnimations) {
		
		ArrayList<JSATargettedAnimation> animations = new ArrayList<JSATargettedAnimation>();
		
		int identity = System.identityHashCode(firstView);
		
		if (flipStates == null) {
			flipStates = new JSAMapUtil.FixedLengthMap<Integer, Boolean>(10);
		}
		
		boolean reversed = flipStates.containsKey(identity) ? flipStates.get(identity) : false;
		
		// Alternate mode toggles the stored direction on each call; otherwise the direction is
		// always true, turning to -90 first.
		if (alternate) {
			reversed = !reversed;
		} else {
			reversed = true;
		}
		
		flipStates.put(System.identityHashCode(firstView), reversed);
		
		long zoomDuration = (duration / 4) + (long) ((duration / 4) * timingRatio);
		long zoomOffset = (long) ((duration / 4) * (1 - timingRatio));

		// Zoom first view
		AnimationSet set = new JSAAnimationSet(false);
		set.setFillBefore(false);
		
		View firstView = this.firstView;
		
		// Timeline at 1000 ms: shrink 0–437, flip out 62–499, flip back 500–937, grow 562–999.
		Animation zoom = new ScaleAnimation(
				1f, zoomScale,
				1f, zoomScale,
				firstView.getWidth() / 2, firstView.getHeight() / 2
			);
		
		zoom.setInterpolator(new AccelerateInterpolator());
		zoom.setDuration(zoomDuration);
		// Holds the shrunk scale after 437 ms so the view stays small until the flip back and the
		// grow begin.
		zoom.setFillAfter(true);
		set.addAnimation(zoom);
		
		// First animation, flip current view on its face (halfway)
		Animation flip = new JSAFlip3d(0, reversed ? -90 : 90, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip.setInterpolator(new AccelerateInterpolator());
		flip.setDuration(zoomDuration);
		flip.setStartOffset(zoomOffset);
		set.addAnimation(flip);
		
		// Second animation, flip current view face to face (remaining half)
		flip = new JSAFlip3d(reversed ? 90 : -90, 0, firstView.getWidth() / 2, firstView.getHeight() / 2);
		flip.setInterpolator(new DecelerateInterpolator());
		flip.setDuration(zoomDuration);
		// Starts exactly at the halfway point, not after zoomOffset, so the flip back follows
		// straight on from the flip out.
		flip.setStartOffset(duration / 2);
		set.addAnimation(flip);
		
		// Zoom the view back to full size
		zoom = new ScaleAnimation(
			zoomScale, 1f,
			zoomScale, 1f,
			firstView.getWidth() / 2, firstView.getHeight() / 2
		);

		zoom.setInterpolator(new DecelerateInterpolator());
		zoom.setDuration(zoomDuration);
		zoom.setStartOffset((duration / 2) + zoomOffset);
		zoom.setFillAfter(true);
		set.addAnimation(zoom);

		// Element 0 of the set is the shrink added first; the finisher spans 0–437 and so fires as
		// that shrink ends.
		FunctionalAnimation finisher = new FunctionalAnimation(set.getAnimations().get(0), zoom);
		finisher.setDuration(zoomDuration);
		
		set.addAnimation(finisher);

		animations.add(new JSATargettedAnimation(set, firstView));
		
		return animations;
		
	}


	/**
	 * Once finished, stops the first animation filling after and lets the second fill before
	 */
	public static class FunctionalAnimation extends Animation {

		protected Animation firstAnimation;
		protected Animation secondAnimation;

		public FunctionalAnimation(Animation first, Animation second) {

			firstAnimation = first;
			secondAnimation = second;

		}

		/**
		 * Acts only on the frame where interpolatedTime is exactly 1. From then on the shrink
		 * stops holding and the grow holds its start scale instead. If both held, their scales
		 * would multiply, and the view would stay at zoomScale after the grow ends.
		 */
		protected void applyTransformation(float interpolatedTime, Transformation t) {

			if (interpolatedTime != 1) {
				return;
			}
			
			firstAnimation.setFillAfter(false);
			secondAnimation.setFillBefore(true);

		}

	}

	/**
	 * This animation controller does not require that animations occur sequentially
	 */
	@Override
	public boolean isSequential() { return false; }

	/**
	 * Determines whether the first view precedes the second view
	 */
	protected boolean isFirstViewBeforeSecond() {
		
		// A detached view, or one whose parent is not a ViewGroup, gives false; indices from
		// different parents are compared directly.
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
		
		// Only for a two-view transition: when the animation on the first view finishes, the
		// second view is hidden and the first is shown.
		if (firstAnimation.getTarget() == firstView && firstView != secondView) {
			
			secondView.setVisibility(View.INVISIBLE);
			firstView.setVisibility(View.VISIBLE);
			
		}
		
	}

	@Override
	public void finishSecondAnimation(JSATargettedAnimation secondAnimation, List<JSATargettedAnimation> executingAnimations) {
		
		// When the animation targeting the first view finishes second, the first view is hidden
		// and the second is made visible.
		if (secondAnimation.getTarget() == firstView && firstView != secondView) {
		
			firstView.setVisibility(View.INVISIBLE);
			secondView.setVisibility(View.VISIBLE);
			
		}
		
	}

	@Override
	public void onAnimationRepeat(JSATargettedAnimation animation, List<JSATargettedAnimation> executingAnimations) {}

}
