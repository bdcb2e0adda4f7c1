/*
 * Holds the output at 0 until the input reaches the delay, then rescales the remaining input to
 * 0..1 for the wrapped interpolator.
 */
package nz.co.meldavia.android.animation.interpolator;

import android.view.animation.Interpolator;

public class JSADelayedInterpolator implements Interpolator {

    protected Interpolator interpolator;

    protected float delay;

    public JSADelayedInterpolator(Interpolator interpolator, float delay) {
        if(interpolator == null) {
            throw new IllegalArgumentException("interpolator cannot be null");
        }

        this.interpolator = interpolator;
        this.delay = Math.max(0f, delay);
    }

    @Override
    public float getInterpolation(float input) {
        if(input < delay)
            return 0;
        else {
            // With delay 0.25, input 0.625 maps to 0.375 / 0.75 = 0.5.
            return interpolator.getInterpolation((input - delay) / (1f - delay));
        }
    }

}
