/*
 * When run, starts the held animation on the held view through View.startAnimation.
 */
package nz.co.meldavia.android.runnable;

import android.view.View;
import android.view.animation.Animation;

public class JSAStartAnimationRunnable implements Runnable {

    private View view;
    private Animation animation;

    @Override
    public void run() {
        this.view.startAnimation(this.animation);
    }

}
