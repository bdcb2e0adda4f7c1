/*
 * Builds a flip controller from the default Builder over two sibling views. It checks the
 * animations the controller creates and how it switches visibility as they run. The outgoing
 * view's animation comes first and lasts 500 ms, the incoming view's is a JSAFlip3d, and the
 * visible views swap when the first animation ends.
 */
package nz.co.meldavia.android.animation.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import java.util.List;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSAFlipAnimationControllerTest {

    @Test
    public void theOutgoingViewShowsForTheFirstHalfAndTheIncomingOneFromItsEnd() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View outgoing = new View(parent.getContext()), incoming = new View(parent.getContext());
        parent.addView(outgoing);
        parent.addView(incoming);

        JSAAnimationController controller = new JSAFlipAnimationController.Builder().build(outgoing, incoming);
        List<JSATargettedAnimation> animations = controller.createAnimations(null);

        assertEquals(2, animations.size());
        JSATargettedAnimation first = animations.get(0);
        assertSame(outgoing, first.getTarget());
        // With nothing set on the Builder, the first animation lasts 500 ms.
        assertEquals(500, first.getAnimation().getDuration());
        assertEquals(JSAFlip3d.class, animations.get(1).getAnimation().getClass());

        // When the first half starts, only the outgoing view shows.
        controller.onAnimationStart(first, animations);
        assertEquals(View.VISIBLE, outgoing.getVisibility());
        assertEquals(View.INVISIBLE, incoming.getVisibility());

        // The end of the outgoing half hides that view and reveals the incoming one.
        controller.onAnimationEnd(first, animations);
        assertEquals(View.INVISIBLE, outgoing.getVisibility());
        assertEquals(View.VISIBLE, incoming.getVisibility());

        // The incoming view's own end changes nothing
        controller.onAnimationEnd(animations.get(1), animations);
        assertEquals(View.VISIBLE, incoming.getVisibility());
    }
}
