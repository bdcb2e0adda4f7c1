/*
 * Turns on fill for every child each time the set is initialized, after AnimationSet's own
 * initialization has passed its fill settings down.
 */
package nz.co.meldavia.android.animation.animation;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

/**
 * AnimationSet whose children honour the fill settings: AnimationSet hands fill-before on to its
 * children, but a child ignores its fill flags unless fill is enabled on it, so a child with a
 * start offset would show its starting transform before it begins.
 */
public class JSAAnimationSet extends AnimationSet {

	public JSAAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);

		for (Animation animation : getAnimations()) {
			// Children added after this call stay unchanged until the set is initialized again.
			animation.setFillEnabled(true);
		}
	}

}
