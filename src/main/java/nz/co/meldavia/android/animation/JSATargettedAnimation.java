/*
 * Pairs an animation with the view it is meant for, so a controller can tell which view each
 * running animation belongs to.
 */
package nz.co.meldavia.android.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * An animation together with the view it runs on.
 */
public class JSATargettedAnimation {

	protected final Animation animation;
	protected final View target;

	public JSATargettedAnimation(Animation animation, View target) {
		this.animation = animation;
		this.target = target;
	}

	public Animation getAnimation() {
		return animation;
	}

	public View getTarget() {
		return target;
	}

}
